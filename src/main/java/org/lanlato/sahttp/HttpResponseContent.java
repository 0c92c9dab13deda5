/*
 * Response-side HttpContent, given a Content-Length by ResponseThread through setContentLength.
 */
package org.lanlato.sahttp;

public class HttpResponseContent extends HttpContent {
	@SuppressWarnings("unused")
	private static final String TAG = "HttpResponseContent";

	private int mTotalReadBytes = 0;

	HttpResponseContent() {		
	}
}
