/*
 * Turns the content of an Evernote note into indented blog-post markup and writes its images to
 * disk; subclasses provide the actual post output. processNote is the main path. It saves each
 * image resource through processExtractMedia, leaving an img1_ marker in the text, then cleans the
 * en-note body with a jsoup whitelist and a style filter and indents each line. Finally it
 * rewrites escaped code, YouTube and htmlembed markers in that order. Per-note flags such as
 * lightbox or no-pull-image come from a Utility built over the same NoteStoreClient.
 */
package com.caltalio.evernote;

import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.TException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlogGenerator {
	static final Logger logger = LoggerFactory.getLogger(BlogGenerator.class);
	
	/**
	 * Tag names with these prefixes mark menu, index or footer pages; T_MENU_PREFIX is what
	 * getMenuFileName strips off.
	 */
	private final static String T_MENU = "clb-menu";
	private final static String T_FOOTER = "clb-footer";
	private final static String T_INDEX = "clb-index";
	private final static String T_MENU_PREFIX = "clb-";

	/**
	 * The constructor leaves this null. extractMediaResource uses it as the folder in every image
	 * path it builds.
	 */
	protected  String imageDirectory;
	protected String blogName;
	protected String targetDir;
	protected NoteStoreClient noteStore;
	protected Utility utility;
	protected boolean moveNote;
	/**
	 * When false, cleanupHTML forces rel="nofollow" onto every kept link.
	 */
	protected boolean followLink;
	
	public BlogGenerator(String blogName, NoteStoreClient store, String targetDir, boolean moveNote, boolean followLink) {
		this.blogName = blogName;
		this.noteStore = store;
		this.targetDir = targetDir;
		this.moveNote = moveNote;
		this.followLink = followLink;
		this.utility = new Utility(store);
	}

	public abstract void generateCurationFile(Note note, String fileOutputName, String noteUrl, String title, StringBuffer content, int words, boolean showPullImage) throws Exception;
	
	public abstract String getPostFilePostfix();
	
	/**
	 * Prefix test only, so "clb-menu-about" and "clb-index" both count, while "clb-other" does
	 * not.
	 */
	public boolean isMenuPage(String tagName) {
		return (tagName.startsWith(T_MENU) || tagName.startsWith(T_INDEX) || tagName.startsWith(T_FOOTER));
	}

	public String getMenuFileName(String tagName) {
		// Drops the four-character "clb-" from the front of any tag, e.g. "clb-menu-about" becomes
		// "menu-about". It does not check that the prefix is there.
		return tagName.substring(T_MENU_PREFIX.length());
	}

	protected static void writeToFile(File file, Charset charset, String data)
			throws IOException {
		// stream is switched to the writer once that exists, so closing it flushes the encoded
		// characters. If creating the writer fails, the raw file stream is still closed.
		OutputStream out = new FileOutputStream(file);
		Closeable stream = out;
		try {
			Writer writer = new OutputStreamWriter(out, charset);
			stream = writer;
			writer.write(data);
		} finally {
			stream.close();
		}

	}

	protected int countWords(String input) {
		// Splits on single spaces only, so "a  b" counts 3, an empty string counts 1, and line
		// breaks do not separate words.
		String[] words = input.split(" ");
		return words.length;
	}

	protected String cleanupStyleAttribute(Element doc) {
    	// Each element with a style attribute keeps only the declarations that contain one of the
    	// listed substrings. For example "color:red; width:10px;font-size:12px" becomes
    	// "color:red;font-size:12px;".
    	Iterator<Element> it = doc.select("[style]").iterator();
		while (it.hasNext()) {
			Element e = it.next();
			Attributes styleAtt =  e.attributes();
			// The Attribute is built with the element's Attributes as its parent, so setValue
			// writes the filtered value back onto the element.
			Attribute attribute = new Attribute("style", styleAtt.get("style"), styleAtt);
			if (attribute.getKey().equals("style")) {
				String[] items = attribute.getValue().trim().split(";");
				// We select the following list of style items, which are
				// relevant for formatting/design
				String newValue = "";
				for (String item : items) {
					// This is a substring test, so "background-color:" passes via "color:" and
					// "border-radius" via "border". Items keep their leading spaces.
					if (item.contains("font-size:") ||
							item.contains("text-decoration:") ||
							item.contains("color:")	||
							item.contains("font-weight:") ||
							item.contains("font-style:") ||
							item.contains("text-align") ||
							item.contains("border") ||
							item.contains("padding") ||
							item.contains("margin") ||
							item.contains("table-layout") || // Layout for tables
							item.contains("font-family") ||
							item.contains("border-collapse") ||
							item.contains("min-width"))
					{
						logger.debug("Style Item takeover: "+item);
						newValue=newValue.concat(item).concat(";");
					}
				}
				attribute.setValue(newValue);
			}
		}
		return doc.html();
	}
	
	protected String cleanupHTML(String elem) {
		// Starts from jsoup's simpleText list and widens it to structural, table, image, div and
		// iframe tags. Links, quotes and images are limited to the listed URL schemes.
		Whitelist list = Whitelist.simpleText();
		list.addTags("a", "b", "blockquote", "br", "cite", "code", "dd", "dl",
				"dt", "em", "i", "li", "ol", "p", "pre", "q", "small",
				"span", "strike", "strong", "sub", "sup", "u", "ul", "table", "td", "tr","iframe","font");

		list.addAttributes("a", "href");
		list.addAttributes("blockquote", "cite");
		list.addAttributes("q", "cite");
		list.addAttributes("div", "class");
		list.addAttributes("iframe","class","frameborder","allowfullscreen","src");
		list.addAttributes("font","face");
		list.addProtocols("a", "href", "ftp", "http", "https", "mailto");
		list.addProtocols("blockquote", "cite", "http", "https");
		list.addProtocols("cite", "cite", "http", "https");

		list.addTags("div");
		list.addTags("img");
		
		list.addAttributes("img", "align", "alt", "height", "src", "title", "width", "text-align");
		list.addProtocols("img", "src", "http", "https");
		
		if (this.followLink == false)
			list.addEnforcedAttribute("a", "rel", "nofollow");
		// Every tag may keep its style here. cleanupStyleAttribute then cuts the style down to the
		// allowed declarations.
		list.addAttributes(":all", "style");

		// Video tags are rewritten before cleaning, so their output must pass the same whitelist.
		elem = VideoHelper.processVideoTags(elem);
		logger.debug("Jsoup.before: "+elem.toString());
		String doc = Jsoup.clean(elem, list);

		logger.debug("Jsoup.clean 2: "+doc.toString());
		// The cleaned string is parsed again so that the style filter works on whitelisted markup
		// only.
		Document xmlDoc = Jsoup.parse(doc);
		doc = cleanupStyleAttribute(xmlDoc);
		
		doc = doc.replaceAll(" \n", "\n");
		logger.debug("Jsoup.clean 1: "+doc.toString());
        return doc;
	}
	
	protected String processNote (Document doc, String prependSpaces, String noteGuid, Note note) throws Exception {
		StringBuffer fullNote = new StringBuffer("");
		logger.debug("Process and extract en-media elements");
		// Runs once per image type. Each pass picks en-media elements whose type attribute ends in
		// that suffix, so "jpeg" and "jpg" are separate matches.
		processExtractMedia(doc,prependSpaces,"jpeg",noteGuid,note);
		processExtractMedia(doc,prependSpaces,"jpg",noteGuid,note);
		processExtractMedia(doc,prependSpaces,"png",noteGuid,note);
		processExtractMedia(doc,prependSpaces,"gif",noteGuid,note);
		
		// We need to make a compound from the <en-note> tab i.e. leave out
		// the <xml> header and footer
		Iterator<Element> nodesIt = doc.select("en-note").iterator();
		// Only the first en-note element is used.
		if (nodesIt.hasNext()) {
			// Clean the extraction on the fly
			String html = cleanupHTML(nodesIt.next().html());
			doc = Jsoup.parse(html);
			// Turning off pretty printing keeps the original line breaks, so the per-line
			// indentation follows the content rather than jsoup's layout.
			Document.OutputSettings settings = new Document.OutputSettings();
			settings.prettyPrint(false);
			doc.outputSettings(settings);
			Elements body = doc.select("body");
			String fullDoc = body.toString();
			// de-select the body node
			fullDoc=fullDoc.replaceAll("<body>", " ");
			fullDoc=fullDoc.replaceAll("</body>", " ");
            BufferedReader bufReader = new BufferedReader(new StringReader(fullDoc));
            String line=null;
            try {
				while( (line=bufReader.readLine()) != null )
				{       
				    // Prefix every line with the given indentation
	                fullNote.append(prependSpaces).append(line).append("\n");
				}
            } catch (IOException ex) {
            	logger.error("Reading en-note resulted in an IO Exception, skip...");
            	// On a read failure the partial text is dropped, and the marker rewriting below
            	// then runs on an empty buffer.
            	fullNote = new StringBuffer("");
            }
			
            // htmlEmbedFetcher runs last and still sees its markers in escaped form, because the
            // earlier steps leave them untouched.
            String output = youTubeFetcher(codeFetcher(fullNote));
            output = htmlEmbedFetcher(output, prependSpaces);
			return output.replaceAll("&nbsp;"," ");
		} else {
 			// With no en-note the method falls through and returns an empty string.
 			logger.error("Document: "+doc.toString()+" has no 'en-note' element");
		}
		return fullNote.toString();
	}
		
	private String codeFetcher(StringBuffer fullNote) {
		// Identify if we have a code sections in the note and if yes eventually some comments
		/* Structure is:
		 * 	 Comment? {div}
		 *   Start marker: {div&lt;code&gt;lang&lt;/code&gt;}
		 *   Content until | End indicator: {&lt;/code&gt;}
		 */
		Pattern codeStartPattern = Pattern.compile("(?s)<div>(.*?)&lt;code&gt;(.*?)</div>(.*?)<div>(.*?)&lt;/code&gt;"); // Dot matches line breaks
		// Group 1 is the comment before the opening marker, group 2 the language, group 3 the
		// ignored text between divs, and group 4 the code up to the closing marker. For
		// "<div>Intro &lt;code&gt;java</div><div>x=1;</div><div>&lt;/code&gt;", group 1 is "Intro
		// " and group 2 is "java".
		Matcher matcher = codeStartPattern.matcher(fullNote); 
		String prepend = "      ";
		StringBuffer output = new StringBuffer(""); 
		int lastEndPos = 0;
		while (matcher.find()) {
			// Copies the text between the previous match and this one unchanged. lastEndPos then
			// moves past the whole code block.
			output.append(fullNote.substring(lastEndPos, matcher.start()));
			lastEndPos = matcher.end();
			String lang = matcher.group(2).trim();
			String codePart = matcher.group(4);
			logger.debug("Code Language '"+lang+"'");
			logger.debug("Code Part Uncleaned: "+ codePart);
			// Cleaning below removes the divs, so each div end first gets a LINESEP marker that
			// later becomes a real line break.
			codePart=codePart.replaceAll("</div>","</div>LINESEP");
			Document codeDoc = Jsoup.parse(codePart);
			Whitelist wl = new Whitelist();
			wl.addTags("br","p");
			codePart = codeDoc.html();
			String cleanDoc = Jsoup.clean(codePart,wl);
			logger.debug(" Jsoup Clean; \n"+cleanDoc);
			codeDoc = Jsoup.parse(cleanDoc);
			codeDoc.outputSettings().prettyPrint(false);
			logger.debug("CodeDoc Clean Parsed: \n"+codeDoc.html());
			// Concatenates the remaining text nodes in document order, so the code becomes plain
			// text without tags.
			String codeFull = analyzeElement(codeDoc, prepend);
			codeFull=codeFull.replaceAll("LINESEP", "\n");
			String[] lineSplit = codeFull.split("\n");
			codeFull = "";
			// Each code line gets the six-space indent, e.g. "x=1;" becomes "      x=1;".
			for (int i = 0; i<lineSplit.length; i++) {
				codeFull+=prepend+lineSplit[i]+"\n";
			}
			// Non-breaking spaces, as raw characters or as entities, become normal spaces so that
			// code indentation copies as plain spaces.
			codeFull=codeFull.replace("\u00A0", " ");
			codeFull=codeFull.replaceAll("&nbsp;"," ");
			logger.debug("Code Part Ready: \n"+ codeFull.toString());
			// Emits the comment div, then a ``` fence carrying the untrimmed language text, the
			// indented code, and a closing fence.
			output.append(prepend+"<div>"+matcher.group(1)+"\n"+prepend+"``` "+matcher.group(2)+"\n  "+ codeFull +"\n"+prepend+"```\n");
		}
		// The rest after the last match is appended behind a newline and the indent, even when
		// there was no match.
		output.append("\n"+prepend+fullNote.substring(lastEndPos));
		return output.toString();
	}
	
	private String youTubeFetcher(String fullNote) {
		// Identify if we have YouTube video sections in the note
		/* Structure is:
		 * 	 Comment? {div}
		 *   Start marker: {div&lt;video-youtube&gt;ID&lt;/video-youtube&gt;}
		 */
		String regPattern = "(?s)(.*?)&lt;video-youtube&gt;(.*?)&lt;/video-youtube&gt;(.*?)";
		String replacementStr="$1<div class=\"responsive-video\"><iframe src=\"https://www.youtube.com/embed/$2?rel=0\" frameborder=\"0\" allowfullscreen></iframe></div>$3";
		// Each escaped marker pair becomes a responsive embed iframe, e.g.
		// "&lt;video-youtube&gt;abc&lt;/video-youtube&gt;" turns into an iframe with src
		// ".../embed/abc?rel=0".
		return fullNote.replaceAll(regPattern, replacementStr);
	}
	
	private String htmlEmbedFetcher(String fullNote, String prependSpaces) {
		// Identify if we have an html embed sections
		String startTag = "&lt;htmlembed&gt;";
		String stopTag = "&lt;/htmlembed&gt;";
/*		 * 	 Comment? {div}
		 *   Start marker: {&lt;htmlembed&gt;]
		 *   Content until | End indicator: {&lt;/htmlembed&gt;}
		 */
		String patterTxt = "(?s)(.*?)"+startTag+"(.*?)"+stopTag+"(.*?)";
		// The contains check skips regex work for notes that have no embed.
		if (fullNote.contains("&lt;htmlembed&gt;")) {
			Pattern embedPattern = Pattern.compile(patterTxt); // Dot matches line breaks
			Matcher matcher = embedPattern.matcher(fullNote); 
			while (matcher.find()) {
				// Strip the markers and unescape the embedded html so it is kept in raw form
				String txt2 = matcher.group(2);
				txt2 = txt2.replace("<br>", "");
				txt2 = txt2.replace("&lt;", "<");
				txt2 = txt2.replace("&gt;", ">");
				// Replaces the opening marker, the content and the closing marker with the
				// unescaped content. For example
				// "&lt;htmlembed&gt;&lt;b&gt;x&lt;/b&gt;&lt;/htmlembed&gt;" becomes "<b>x</b>".
				fullNote = fullNote.substring(0, matcher.start(2)-startTag.length()) + txt2 + fullNote.substring(matcher.end(2)+stopTag.length());
				// The string has changed length, so matching restarts on the new text. The loop
				// ends once no marker pair is left.
				matcher = embedPattern.matcher(fullNote);
			}
		}
		return fullNote;
	}
	
	
	private String analyzeElement(Element cell, String prepend) {
		String text = "";
		// Depth-first walk. getWholeText keeps whitespace unchanged, and elements add only their
		// descendants' text, so a br adds nothing.
		List<Node> childNodes = cell.childNodes();
		for (int i = 0; i < childNodes.size(); i++) {
			Node childNode = childNodes.get(i);
			if (childNode instanceof TextNode) {
				text= text + ((TextNode)childNode).getWholeText();
			} else if (childNode instanceof Element) {
				text = text+analyzeElement((Element)childNode,prepend);
			}
		}
		return text;
	}

	
	protected void processExtractMedia(Document doc, String prependSpaces, String mime, String noteGuid, Note note) throws Exception  {
		Elements elems = doc.select("en-media[type$="+mime+"]");
		Iterator<Element> it = elems.iterator();
		while (it.hasNext()) {
			Element elem = it.next();
			String hash = elem.attr("hash");
			// The marker is put inside the en-media element as text. jsoup's cleaner keeps that
			// text after it drops the en-media tag, which lets later output refer to
			// "img1_<hash>.<type>".
			String img =" img1_"+hash+"."+mime+" ";
			logger.debug("Extend en-note with image tag "+img);
			elem.prepend(img);
			// The hash attribute is hex, so it is turned into the raw bytes that getResourceByHash
			// takes.
			Resource res = noteStore.getResourceByHash(noteGuid, hexStringToByteArray(hash), true, false, false);
			extractMediaResource(res,this.imageDirectory,hash,note);
		}
	}
	
	
	/*
	 * We have identified a <img tag in the note content. We need to do the following:
	 * 1. Get the link from the src. It looks e.g. like this: https://www.evernote.com/shard/s12/res/<hex-num>
	 * 2. The file name is <hex-num>.<mime>. We need to load this dynamically.
	 * 3. In case of a jpeg file it looks like this: 7bf87c68978a2350500d52f636c7ad8d.jpeg. We do get more links which look like this:
	 *    tn-7bf87c68978a2350500d52f636c7ad8d.jpeg.
	 */

	protected void processExtractImgTag(Document doc, String prependSpaces, String noteGuid, Note note) throws Exception  {
		Elements elems = doc.select("img");
		Iterator<Element> it = elems.iterator();
		while (it.hasNext()) {
			Element elem = it.next();
			String link = elem.attr("src");
			// Now get the file name from the link
			String fileName = link.substring(link.lastIndexOf('/')+1, link.length());
			// Extract the hash code which ideally aligns with the file name, without a prefix such as tn- or an extension
			String hash = fileName.substring(fileName.lastIndexOf('-')+1).split("\\.")[0];
			Resource res = noteStore.getResourceByHash(noteGuid, hexStringToByteArray(hash), true, false, false);
			// The file extension comes from the resource's MIME subtype, e.g. "image/png" gives
			// "png", not from the link.
			String img =" img1_"+hash+"."+res.getMime().split("/")[1]+" ";
			logger.debug("Extend en-note with image1 tag "+img);
			elem.prepend(img);
			extractMediaResource(res,this.imageDirectory,hash,note);
		}
	}

	protected void extractMediaResource(Resource res, String imageDir, String hashCode, Note note) throws Exception {
		// Widths in pixels. The body image uses 400, or up to 878 (1520 with lightbox) when the
		// note has no pull image. Thumbnails are 200 and 80.
		int imgSize = 400;
		int imgSizeFull = 878;
		int tbimgSize = 200;
		int tb1imgSize = 80;
		if (hasLightBox(note)) {
			imgSizeFull = 1520;
		}
		String mime = res.getMime().split("/")[1]; // get the type from the mime information
		// The resource is fetched again with its data, because the body bytes are what get written
		// below.
		Resource resource = noteStore.getResource(res.getGuid(), true, false, true, false);
		// Create a file name for the image including a short name
		String fullFiName = imageDir+"/"+hashCode+"."+mime;
		String tbFiName = imageDir+"/tb-"+hashCode+"."+mime;
		String tb1FiName = imageDir+"/tb1-"+hashCode+"."+mime;
		// The raw bytes are written first so that ImageIO can decode them from the file.
		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(fullFiName))) {
			os.write(resource.getData().getBody());
		}
		BufferedImage img = ImageIO.read(new File(fullFiName));
		logger.debug("Got image with width "+img.getWidth()+"/ height "+img.getHeight());
		BufferedImage renderedImg;
		
		// Images are scaled down only: to the standard size, or to the full size when no pull image is set
		if (!hasNoPullImage(note)) {
			if (img.getWidth()> imgSize) {
				logger.debug("Resize the image");
				// Scale the image  for the stand alone version
				renderedImg = Scalr.resize(img, imgSize);
			} else {
				renderedImg = img;
			}
		} else {
			if (img.getWidth()> imgSizeFull) {
				logger.debug("Resize the image - no pull");
				renderedImg = Scalr.resize(img, imgSizeFull);
			} else {
				renderedImg = img;
			}
		}
		// Overwrites the raw file at the same path, re-encoded in the MIME subtype's format.
		ImageIO.write(renderedImg, mime, new File(fullFiName));	
		
		//Write the Thumbnail version of the image
		renderedImg = Scalr.resize(img, tbimgSize);
		ImageIO.write(renderedImg, mime, new File(tbFiName));	
		//Write the Thumbnail version of the image but scaled down
		renderedImg = Scalr.resize(img, Scalr.Method.SPEED, Scalr.Mode.FIT_EXACT, tb1imgSize, tb1imgSize,
		            Scalr.OP_ANTIALIAS, Scalr.OP_BRIGHTER);
		ImageIO.write(renderedImg, mime, new File(tb1FiName));	
	}

	
	/*
	 * Utility functions extracting the tag bits
	 */
	protected boolean hasBlogImages(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		// These wrappers pass each flag question straight to Utility, so subclasses can read note
		// flags through the generator.
		return utility.hasBlogImages(note);
	}
	protected boolean hasFixedImagePosition(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		return utility.hasFixedImagePosition(note);
	}
	protected boolean hasNoPullImage(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		return utility.hasNoPullImage(note);
	}
	protected boolean hasPullRightImage(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		return utility.hasPullRight(note);
	}
	protected boolean hasLightBox(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		return utility.hasLightbox(note);
	}
	protected boolean hasNoBorderImage(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		return utility.hasNoBorder(note);
	}
	protected boolean hasLightBoxTitle(Note note) throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
		return utility.hasLightboxTitle(note);
	}
	
	// Converts a hex string into the corresponding byte array
	private static byte[] hexStringToByteArray(String s) {
	    // Each pair of hex digits becomes one byte, high digit first, e.g. "7b" gives 0x7b. The
	    // input needs an even number of digits, or the last charAt(i+1) goes past the end.
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}
