/*
 * Runs Grabber against a local server that sends the same page for every path. The status is 200
 * for /article, a 302 to /article for /moved and 404 otherwise. The test checks that the article
 * element's text wins over the nav, that the recorded address is the one after the redirect, and
 * that an error status throws.
 */
package com.caltalio.grab.webcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GrabberTest {

	@Test
	public void extractsTheArticleAfterRedirectsAndFailsOnErrors() throws Exception {
		// Port 0 takes a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body><nav>Menu</nav><article>The article</article></body></html>".getBytes(StandardCharsets.UTF_8);
			int status = exchange.getRequestURI().getPath().equals("/article") ? 200 : 404;
			if (exchange.getRequestURI().getPath().equals("/moved")) {
				exchange.getResponseHeaders().set("Location", "/article");
				status = 302;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			GrabberRecord rec = new Grabber().extractArticle(base + "/moved", true);
			assertEquals("The article", rec.content);
			assertEquals(base + "/article", rec.url.toExternalForm());
			try {
				new Grabber().extractArticle(base + "/missing", true);
				fail("An error status must throw");
			} catch (org.jsoup.HttpStatusException expected) {
			}
		} finally {
			server.stop(0);
		}
	}
}
