/*
 * Stand-in for the Evernote service: with -Djava.protocol.handler.pkgs=evernotestub, requests for
 * the service's fixed hosts go to the stand-in on localhost at the port -Devernotestub.port names.
 */
package evernotestub.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		if (!url.getHost().equals("sandbox.evernote.com") && !url.getHost().equals("www.evernote.com"))
			throw new IOException("Only the Evernote hosts are served by the stand-in, not " + url.getHost());
		// Connects over plain HTTP to localhost, unlike the JDK https handler, which uses TLS to
		// the named host.
		return new URL("http", "localhost", Integer.getInteger("evernotestub.port", 8099), url.getFile()).openConnection();
	}
}
