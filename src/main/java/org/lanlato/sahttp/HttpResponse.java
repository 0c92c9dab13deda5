/*
 * Holds a parsed HTTP response: the status line split into protocol, code and message, plus a
 * header and content object created with the response.
 */
package org.lanlato.sahttp;

public class HttpResponse {
	@SuppressWarnings("unused")
	private static final String TAG = "HttpResponse";

	private String mStatusLine = null;
	private String mStatusMessage = null;
	private String mStatusProtocol = null;
	private int mStatusCode = 0;

	private HttpHeader mHeader = null;

	private HttpResponseContent mContent = null;

	HttpResponse() {
		mHeader = new HttpHeader();
		mContent = new HttpResponseContent();
	}

	public void setStatusLine(String statusLine) {
		mStatusLine = statusLine;
		// The line is split on runs of spaces or tabs into at most three parts, so "HTTP/1.1 404
		// Not Found" gives "HTTP/1.1", 404 and "Not Found". With fewer parts the fields keep their
		// values, and a non-numeric code throws NumberFormatException.
		String[] parts = mStatusLine.split("[ \t]+", 3);
		if (parts.length == 3) {
			mStatusProtocol = parts[0];
			mStatusCode = Integer.parseInt(parts[1]);
			mStatusMessage = parts[2];
		}
	}

	public HttpHeader getHeader() {
		return mHeader;
	}

	HttpResponseContent getContent() {
		return mContent;
	}

	public String getHeader(String name) {
		return mHeader.getHeader(name);
	}

	public String getStatusLine() {
		return mStatusLine;
	}

	public String getStatusProtocol() {
		return mStatusProtocol;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
