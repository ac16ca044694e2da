/*
 * Feeds small note bodies straight to processNote and checks the markup it yields. Escaped code,
 * YouTube, video and HTML-embed markers become code fences, iframes and raw script tags. Links get
 * rel=nofollow unless links are followed, and inline styles keep color but lose position.
 */
package com.caltalio.evernote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evernote.edam.type.Note;

import org.jsoup.Jsoup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlogGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String process(boolean followLink, String body) throws Exception {
		// No note store is passed, so these bodies must be handled without any service call;
		// moveNote is off.
		BlogGenerator generator = new MiddleManBlogGenerator("test", null, folder.getRoot().getPath(), false, followLink);
		return generator.processNote(Jsoup.parse("<en-note>" + body + "</en-note>"), "      ", "guid", new Note());
	}

	@Test
	public void noteMarkersBecomePostMarkup() throws Exception {
		String post = process(false, "<div>Intro &lt;code&gt;java</div><div>int a = 1;</div><div>&lt;/code&gt;</div>"
				+ "<div>&lt;video-youtube&gt;abc&lt;/video-youtube&gt;</div>"
				+ "<div>&lt;video&gt;https://video.example/1&lt;/video&gt;</div>"
				+ "<div>&lt;htmlembed&gt;&lt;script src=\"x.js\"&gt;&lt;/script&gt;&lt;/htmlembed&gt;</div>"
				+ "<div><a href=\"http://example.org\">link</a><span style=\"color:red;position:absolute\">styled</span></div>");
		assertTrue(post, post.contains("``` java\n") && post.contains("int a = 1;"));
		assertTrue(post, post.contains("<iframe src=\"https://www.youtube.com/embed/abc?rel=0\""));
		assertTrue(post, post.contains("<iframe class=\"embed-responsive-item\" src=\"https://video.example/1\""));
		assertTrue(post, post.contains("<script src=\"x.js\"></script>"));
		assertTrue(post, post.contains("rel=\"nofollow\""));
		assertTrue(post, post.contains("style=\"color:red;\""));
		assertFalse(post, post.contains("position"));
		// With followLink set, the same kind of link stays without nofollow.
		assertFalse(process(true, "<a href=\"http://example.org\">link</a>").contains("nofollow"));
	}
}
