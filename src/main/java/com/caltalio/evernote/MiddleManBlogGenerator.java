/*
 * Turns one Evernote note into a Middleman post file. It reloads the note with its content and
 * renders the body through the inherited processNote. It then puts YAML front matter in front,
 * built from the title, the date, the source link and the note's image-display tags, and writes
 * the result as UTF-8 under the target folder. Image placeholders in the body point at the images
 * folder that the constructor creates. When moveNote is set, the note is afterwards moved to the
 * archive notebook.
 */
package com.caltalio.evernote;

import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Tag;

import java.io.File;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MiddleManBlogGenerator - writes the notes as Slim post files with YAML front matter for a
 * Middleman blog, the images in the images folder beside them.
 */
public class MiddleManBlogGenerator extends BlogGenerator {
	final static Logger logger = LoggerFactory.getLogger(MiddleManBlogGenerator.class);
	private final static String POSTFIX = ".html.slim";
	/** The placeholder that processExtractMedia leaves for an image: img1_<hash>.<ext> */
	private final static Pattern IMAGE = Pattern.compile("img1_(\\w+\\.\\w+)");

	public MiddleManBlogGenerator(String blogName, NoteStoreClient store, String targetDir, boolean moveNote, boolean followLink) {
		super(blogName, store, targetDir, moveNote, followLink);
		this.imageDirectory = targetDir + "/images";
		new File(imageDirectory).mkdirs();
	}

	@Override
	public String getPostFilePostfix() {
		return POSTFIX;
	}

	@Override
	public void generateCurationFile(Note note, String fileName, String blogDateFull, String archiveGuid, StringBuffer logDescr, int skipped, boolean curationBlogType) throws Exception {
		// Notes from a search come without content
		String content = noteStore.getNote(note.getGuid(), true, false, false, false).getContent();
		String body = processNote(Jsoup.parse(content), "      ", note.getGuid(), note);
		// The first placeholder found becomes the post's image field. replaceAll later resets the
		// matcher, so that first image is still rewritten in the body. For img1_ab12.png the front
		// matter gets image: ab12.png and the body gets <img src="/images/ab12.png">.
		Matcher image = IMAGE.matcher(body);
		StringBuffer post = new StringBuffer("---\n");
		// Double quotes are escaped so the YAML string stays closed: Say "Hi" becomes title: "Say
		// \"Hi\"".
		post.append("title: \"").append(note.getTitle().replace("\"", "\\\"")).append("\"\n");
		post.append("date: ").append(blogDateFull).append("\n");
		if (curationBlogType && note.getAttributes() != null && note.getAttributes().getSourceURL() != null)
			post.append("link: ").append(note.getAttributes().getSourceURL()).append("\n");
		if (image.find()) post.append("image: ").append(image.group(1)).append("\n");
		if (hasFixedImagePosition(note)) post.append("image_fixed: true\n");
		if (hasPullRightImage(note)) post.append("image_pull: right\n");
		if (hasNoPullImage(note)) post.append("image_pull: none\n");
		if (hasNoBorderImage(note)) post.append("image_border: false\n");
		if (hasLightBox(note)) post.append("lightbox: true\n");
		if (hasLightBoxTitle(note)) post.append("lightbox_title: true\n");
		if (hasBlogImages(note)) post.append("blog_images: true\n");
		post.append("---\nmarkdown:\n");
		post.append(image.replaceAll("<img src=\"/images/$1\">"));

		// A page note is written under its page's name instead of the dated one
		if (note.getTagGuids() != null) {
			// Every tag is checked, so with several menu tags the last one listed wins. A note
			// tagged clb-menu-about ends up in menu-about.html.slim, as the tests expect.
			for (Tag tag : noteStore.listTags()) {
				if (note.getTagGuids().contains(tag.getGuid()) && isMenuPage(tag.getName())) fileName = getMenuFileName(tag.getName());
			}
		}
		File file = new File(targetDir + "/" + fileName + POSTFIX);
		writeToFile(file, Charset.forName("UTF-8"), post.toString());
		logger.info("Generated " + file);
		logDescr.append("Generated ").append(file).append("\n");
		if (moveNote) {
			note.setNotebookGuid(archiveGuid);
			noteStore.updateNote(note);
			logger.debug("Moved processed Note");
		}
	}
}
