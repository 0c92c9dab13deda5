/*
 * Reports a failure either to send a request or to receive a response, its message prefixed with
 * which one.
 */
package org.lanlato.sahttp;

public class HttpException extends Exception {

	private static final long serialVersionUID = 3315960735286208432L;

	public enum HttpError {
		ERROR_SEND_REQUEST,
		ERROR_RECEIVE_RESPONSE
	}

	public HttpException(HttpError error, String message) {
		super(error + ": " + message);
	}
}
