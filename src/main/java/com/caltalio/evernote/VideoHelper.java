package com.caltalio.evernote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VideoHelper - turns the video markers typed in a note into embeddable frames
 */
public class VideoHelper {
	final static Logger logger = LoggerFactory.getLogger(VideoHelper.class);

	/*
	 * The note's HTML arrives escaped, so a typed marker reads &lt;video&gt;ADDRESS&lt;/video&gt;.
	 * It becomes the same responsive frame that the YouTube marker gives.
	 */
	public static String processVideoTags(String html) {
		logger.debug("Process video tags");
		// (?s) lets the address run over line breaks, the lazy group keeps two markers in one note
		// apart, and the \s* parts trim spaces around the address.
		return html.replaceAll("(?s)&lt;video&gt;\\s*(.*?)\\s*&lt;/video&gt;",
				"<div class=\"responsive-video\"><iframe class=\"embed-responsive-item\" src=\"$1\" frameborder=\"0\" allowfullscreen></iframe></div>");
	}
}
