package org.lanlato.sahttp;

/**
 * The body of a request or response.
 */
public class HttpContent {

	/**
	 * 0 until set; any value is taken as given.
	 */
	protected int mContentLength = 0;

	public void setContentLength(int contentLength) {
		mContentLength = contentLength;
	}
}
