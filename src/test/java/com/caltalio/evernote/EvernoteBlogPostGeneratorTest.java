/*
 * Runs the generator's jobs end to end against an in-process EvernoteStub server and checks the
 * notebooks, notes, tags and post files they leave. The server and the note store client are
 * created once per class and shared by every test, so notes pile up across tests. Each test
 * therefore uses its own blog name, whose notebooks are named blog-NAME-..., and looks only inside
 * those. Constructing a generator creates these notebooks, so the tests build one before adding
 * notes. Files go to a fresh temporary folder per test.
 */
package com.caltalio.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evernotestub.EvernoteStub;

/** The jobs, run against the stand-in for the Evernote service (stubs/). */
public class EvernoteBlogPostGeneratorTest {
	private static EvernoteStub stub;
	private static NoteStoreClient noteStore;
	/**
	 * Posts made from notes created during the run are named after this day in yyyy-MM-dd form, as
	 * in TODAY + "-hello-world.html.slim".
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStub() throws Exception {
		// Makes java.net.URL search the evernotestub package for protocol handlers and passes on
		// the port the server picked. Both are set before the note store client is created.
		System.setProperty("java.protocol.handler.pkgs", "evernotestub");
		stub = new EvernoteStub(0);
		System.setProperty("evernotestub.port", String.valueOf(stub.getPort()));
		noteStore = new ClientFactory(new EvernoteAuth(EvernoteService.SANDBOX, "token")).createNoteStoreClient();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	private EvernoteBlogPostGenerator generator(String blog, boolean move) throws Exception {
		return new EvernoteBlogPostGenerator("token", false, blog, folder.getRoot().getPath(), move, true, true, false);
	}

	private static String notebookGuid(String name) throws Exception {
		for (Notebook notebook : noteStore.listNotebooks()) {
			if (notebook.getName().equals(name)) return notebook.getGuid();
		}
		// Throwing AssertionError fails the calling test with the missing name, instead of passing
		// a null guid on.
		throw new AssertionError("No notebook " + name);
	}

	private static List<Note> notesIn(String notebook) throws Exception {
		NoteFilter filter = new NoteFilter();
		filter.setNotebookGuid(notebookGuid(notebook));
		// Returns at most 100 notes, well above what any test creates.
		return noteStore.findNotes(filter, 0, 100).getNotes();
	}

	private static Note addNote(String notebook, String title, String body, String sourceURL, byte[] image, String... tags) throws Exception {
		Note note = new Note();
		note.setTitle(title);
		note.setNotebookGuid(notebookGuid(notebook));
		if (image != null) {
			// The en-media tag refers to the image by the lowercase hex MD5 of its bytes, the same
			// hash the server computes for the resource, so the image can be looked up by that
			// hash.
			body += "<en-media hash=\"" + md5(image) + "\" type=\"image/png\"/>";
			Resource res = new Resource();
			res.setMime("image/png");
			res.setData(new Data());
			res.getData().setBody(image);
			note.addToResources(res);
		}
		note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>" + body + "</en-note>");
		note.setAttributes(new NoteAttributes());
		note.getAttributes().setSourceURL(sourceURL);
		// Tags are sent by name only; the server turns them into tag guids and creates any missing
		// tags.
		note.setTagNames(new ArrayList<String>(Arrays.asList(tags)));
		return noteStore.createNote(note);
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A TYPE_INT_RGB image starts all black; only its size matters to the tests.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		// Signum 1 keeps the digest positive and %032x pads it, so a digest starting with byte
		// 0x0a gives 0a... rather than a.... This matches the 32-character hash in file names.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static boolean hasTag(Note note, String name) throws Exception {
		for (Tag tag : noteStore.listTags()) {
			// A tag that was never created means the note cannot carry it.
			if (tag.getName().equals(name)) return note.getTagGuids() != null && note.getTagGuids().contains(tag.getGuid());
		}
		return false;
	}

	private String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), fileName).toPath()), StandardCharsets.UTF_8);
	}

	private int width(String image) throws Exception {
		return ImageIO.read(new File(folder.getRoot(), "images/" + image)).getWidth();
	}

	@Test
	public void setUpCreatesHelperTagsAndNotebooks() throws Exception {
		// Building the generator alone must create the five notebooks and the display-option tags.
		generator("setup", true);
		List<String> notebooks = new ArrayList<String>();
		for (Notebook notebook : noteStore.listNotebooks()) notebooks.add(notebook.getName());
		for (String suffix : new String[] { "-A-Fetch", "-B-Prepare", "-D-NewsGen", "-E-CurateGen", "-Z-Archive" })
			assertTrue(notebooks.contains("blog-setup" + suffix));
		List<String> tags = new ArrayList<String>();
		for (Tag tag : noteStore.listTags()) tags.add(tag.getName());
		assertTrue(tags.containsAll(Arrays.asList("clb-image-fixedpos", "clb-image-nopull", "clb-image-pull-right",
				"clb-image-lightbox", "clb-blog-images", "clb-image-noborder")));
	}

	@Test
	public void pageNoteIsCreatedOnceForATagWithoutNote() throws Exception {
		EvernoteBlogPostGenerator generator = generator("pages", true);
		// The second call must find the note made by the first and create nothing.
		generator.checkAndCreateTaggedNotes(new String[] { "clb-menu-contact" }, new String[] { "Contact" });
		generator.checkAndCreateTaggedNotes(new String[] { "clb-menu-contact" }, new String[] { "Contact" });
		List<Note> notes = notesIn("blog-pages-B-Prepare");
		assertEquals(1, notes.size());
		assertEquals("Contact", notes.get(0).getTitle());
		assertTrue(noteStore.getNote(notes.get(0).getGuid(), true, false, false, false).getContent().contains("F\u00fcgen sie"));
	}

	@Test
	public void fetchReplacesContentWithTheArticleAndMovesNotes() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path returns the same page, which has no article element, so its body text is what
		// the fetch should store.
		server.createContext("/", exchange -> {
			byte[] page = "<html><body><p>Fetched words</p></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			EvernoteBlogPostGenerator generator = generator("fetch", true);
			String url = "http://localhost:" + server.getAddress().getPort() + "/page";
			Note fetched = addNote("blog-fetch-A-Fetch", "Fetched", "<div>Link only</div>", url, null);
			Note unchanged = addNote("blog-fetch-A-Fetch", "No link", "<div>Own words</div>", null, null);
			generator.fetchHTMLContent();
			// Both notes leave the fetch notebook, but only the one with a source URL gets new
			// content and keeps its URL.
			assertEquals(2, notesIn("blog-fetch-B-Prepare").size());
			Note note = noteStore.getNote(fetched.getGuid(), true, false, false, false);
			assertTrue(note.getContent().contains("Fetched words"));
			assertEquals(url, note.getAttributes().getSourceURL());
			assertTrue(noteStore.getNote(unchanged.getGuid(), true, false, false, false).getContent().contains("Own words"));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void newsNoteBecomesPostWithImagesAndIsArchived() throws Exception {
		EvernoteBlogPostGenerator generator = generator("news", true);
		// Another blog's generator must not change this one's move setting
		generator("other", false);
		byte[] image = png(1000, 500);
		Note note = addNote("blog-news-D-NewsGen", "Hello World", "<div>Code &lt;code&gt;java</div><div>int a = 1;</div><div>&lt;/code&gt;</div>", null, image);
		Note future = new Note();
		future.setTitle("Later");
		future.setNotebookGuid(notebookGuid("blog-news-D-NewsGen"));
		future.setContent("<en-note>Later</en-note>");
		// Updated one day (86400000 ms) ahead; the test expects such a note to stay in the news
		// notebook and produce no post.
		future.setUpdated(System.currentTimeMillis() + 86400000L);
		future = noteStore.createNote(future);
		generator.generateBlogEntry(false, 10, false);
		String post = read(TODAY + "-hello-world.html.slim");
		assertTrue(post, post.startsWith("---\ntitle: \"Hello World\"\ndate: " + TODAY));
		// With no display tags, the image line is the last line of the front matter, which ends
		// right before markdown:.
		assertTrue(post, post.contains("image: " + md5(image) + ".png\n---\nmarkdown:\n"));
		assertTrue(post, post.contains("``` java") && post.contains("<img src=\"/images/" + md5(image) + ".png\">"));
		// Besides the full image, tb- and tb1- variants are written for the same hash.
		for (String prefix : new String[] { "", "tb-", "tb1-" })
			assertTrue(new File(folder.getRoot(), "images/" + prefix + md5(image) + ".png").exists());
		List<Note> archived = notesIn("blog-news-Z-Archive");
		assertEquals(1, archived.size());
		assertEquals(note.getGuid(), archived.get(0).getGuid());
		assertTrue(hasTag(archived.get(0), "clb-processed"));
		// Only the processed note reaches the archive, tagged clb-processed, while the future note
		// is still the first in the news notebook.
		assertEquals(future.getGuid(), notesIn("blog-news-D-NewsGen").get(0).getGuid());
		assertFalse(new File(folder.getRoot(), TODAY + "-later.html.slim").exists());
	}

	@Test
	public void imagesAreScaledDownOnly() throws Exception {
		EvernoteBlogPostGenerator generator = generator("images", false);
		// The widths probe the scaling. A 1000 px image without tags ends at 400 px. With
		// clb-image-nopull, a 600 px image stays 600 px because nothing is enlarged, and a 1000 px
		// image shrinks to 878 px.
		byte[] plain = png(1000, 500), narrow = png(600, 300), wide = png(1000, 400);
		Note plainNote = addNote("blog-images-D-NewsGen", "Plain", "", null, plain);
		addNote("blog-images-D-NewsGen", "Narrow", "", null, narrow, "clb-image-nopull");
		addNote("blog-images-D-NewsGen", "Wide", "", null, wide, "clb-image-nopull");
		generator.generateBlogEntry(false, 10, false);
		assertEquals(400, width(md5(plain) + ".png"));
		assertEquals(600, width(md5(narrow) + ".png"));
		assertEquals(878, width(md5(wide) + ".png"));
		assertTrue(read(TODAY + "-wide.html.slim").contains("image_pull: none\n"));
		// The tb- copy is 200 px wide and the tb1- copy is an 80 by 80 square.
		assertEquals(200, width("tb-" + md5(plain) + ".png"));
		BufferedImage thumbnail = ImageIO.read(new File(folder.getRoot(), "images/tb1-" + md5(plain) + ".png"));
		assertEquals(80, thumbnail.getWidth());
		assertEquals(80, thumbnail.getHeight());
		// Image links to a resource, as a thumbnail with prefix or without an extension
		String res = "<img src=\"https://www.evernote.com/shard/s1/res/";
		// Both src forms, a tn- thumbnail name with extension and a bare hash, must map to the
		// same img1_ placeholder; doc.text() joins the two with a space.
		Document doc = Jsoup.parse(res + "tn-" + md5(plain) + ".png\">" + res + md5(plain) + "\">");
		new MiddleManBlogGenerator("images", noteStore, folder.getRoot().getPath(), false, false).processExtractImgTag(doc, "", plainNote.getGuid(), plainNote);
		assertEquals("img1_" + md5(plain) + ".png img1_" + md5(plain) + ".png", doc.text());
	}

	@Test
	public void curationPostLinksItsSourceAndPageNoteGetsPageName() throws Exception {
		EvernoteBlogPostGenerator generator = generator("curation", true);
		addNote("blog-curation-E-CurateGen", "Good Read", "<div>Worth it</div>", "http://example.org/read", null);
		addNote("blog-curation-E-CurateGen", "About", "<div>About me</div>", null, null, "clb-menu-about");
		generator.generateBlogEntry(true, 10, false);
		assertTrue(read(TODAY + "-good-read.html.slim").contains("link: http://example.org/read\n"));
		// The menu-tagged note is written under menu-about instead of a dated name.
		assertTrue(read("menu-about.html.slim").contains("About me"));
	}

	@Test
	public void cleanupRegeneratesUnderFirstDateAndDeletesMarkedPosts() throws Exception {
		EvernoteBlogPostGenerator generator = generator("cleanup", false);
		Note old = addNote("blog-cleanup-D-NewsGen", "Old", "<div>Old post</div>", null, null, "clb-processed");
		// The creation date is moved into the past and the note already carries clb-processed, so
		// the cleanup pass must regenerate it under that creation date rather than today.
		old.setCreated(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-05").getTime());
		noteStore.updateNote(old);
		Note gone = addNote("blog-cleanup-D-NewsGen", "Gone", "<div>Mistake</div>", null, null);
		generator.generateBlogEntry(false, 10, false);
		File post = new File(folder.getRoot(), TODAY + "-gone.html.slim");
		assertTrue(post.exists());
		// Reloaded without content, so the note is taken as the first pass left it before
		// clb-delete is added; an update without content leaves the stored content in place.
		gone = noteStore.getNote(gone.getGuid(), false, false, false, false);
		gone.addToTagNames("clb-delete");
		noteStore.updateNote(gone);
		// With true as the third argument, the pass must delete the marked post file and drop
		// clb-delete from its note.
		generator.generateBlogEntry(false, 10, true);
		assertFalse(post.exists());
		assertFalse(hasTag(noteStore.getNote(gone.getGuid(), false, false, false, false), "clb-delete"));
		assertTrue(read("2020-01-05-old.html.slim").contains("Old post"));
	}

	@Test
	public void mainRunsOnePassFromTheSettingsFile() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("token", "token");
		settings.setProperty("production", "false");
		settings.setProperty("blog", "main");
		settings.setProperty("target", folder.getRoot().getPath());
		settings.setProperty("move", "true");
		settings.setProperty("curation", "true");
		settings.setProperty("news", "true");
		settings.setProperty("max", "10");
		settings.setProperty("pageTags", "clb-footer-main");
		settings.setProperty("pageTitles", "Footer");
		// The settings are stored as a properties file, whose path is the only argument main gets.
		File file = folder.newFile("blog.properties");
		FileOutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		// Creates the blog-main notebooks so the notes below have somewhere to go before main
		// runs.
		generator("main", true);
		addNote("blog-main-D-NewsGen", "Main News", "<div>News</div>", null, null);
		addNote("blog-main-E-CurateGen", "Main Pick", "<div>Pick</div>", "http://example.org/pick", null);
		EvernoteBlogPostGenerator.main(new String[] { file.getPath() });
		assertTrue(read(TODAY + "-main-news.html.slim").contains("News"));
		assertTrue(read(TODAY + "-main-pick.html.slim").contains("link: http://example.org/pick"));
		// pageTags and pageTitles make main create a Footer page note in the prepare notebook.
		assertEquals("Footer", notesIn("blog-main-B-Prepare").get(0).getTitle());
	}
}
