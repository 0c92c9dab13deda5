package org.lanlato.sahttp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request: empty, as a GET's is. A request that streams a body writes it itself
 * through its OnRequestStreamAvailableListener.
 */
public class HttpRequestContent extends HttpContent {

	/**
	 * @return 0 once the body is sent, or -1 on failure
	 */
	public int writeContent(OutputStream out) {
		try {
			// The body is empty, so only a flush is needed. An IOException from it gives -1.
			out.flush();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
