package com.caltalio.grab.webcontent;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grabber - fetches a web page and extracts its article
 */
public class Grabber {
	final static Logger logger = LoggerFactory.getLogger(Grabber.class);

	/**
	 * Returns the text of the page's article element, or of its body where it has none, with the
	 * address it was read from. Throws on a bad address, an HTTP error status or an unreachable
	 * host.
	 */
	public GrabberRecord extractArticle(String url, boolean followRedirects) throws Exception {
		logger.debug("Fetching article "+url);
		Connection.Response response = Jsoup.connect(url).followRedirects(followRedirects).execute();
		Document doc = response.parse();
		// Only the first article element counts; text() drops all markup.
		Element article = doc.selectFirst("article");
		GrabberRecord rec = new GrabberRecord();
		// response.url() is the address after any redirects, so it can differ from url.
		rec.url = response.url();
		rec.content = (article != null ? article : doc.body()).text();
		return rec;
	}
}
