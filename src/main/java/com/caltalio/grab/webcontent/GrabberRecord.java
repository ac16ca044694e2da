package com.caltalio.grab.webcontent;

import java.net.URL;

/**
 * GrabberRecord - an article fetched by the Grabber
 */
public class GrabberRecord {
	/** The address the article was finally read from */
	public URL url;
	/** The article's text */
	public String content;
}
