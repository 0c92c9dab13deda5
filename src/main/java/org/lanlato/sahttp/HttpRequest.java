/*
 * Wraps one HTTP request around HttpRequestHandler: the constructor creates the header and an
 * empty body and sets Host, chained setters add headers, Basic credentials and stream listeners,
 * and execute hands the run to the handler with the Promise that gets its outcome. Each header set
 * through this class is also passed to checkHeader.
 */
package org.lanlato.sahttp;

import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.lanlato.utils.Promise;

/**
 * One HTTP request, built with chained setters and run once by execute().
 */
public class HttpRequest extends HttpRequestHandler {

	public interface OnRequestStreamAvailableListener extends _OnRequestStreamAvailableListener {
	}

	public interface OnResponseStreamAvailableListener extends _OnResponseStreamAvailableListener {
	}

	public HttpRequest(Method method, URL url) throws SocketException, UnknownHostException {
		super(method, url);
		mHeader = new HttpHeader();
		mContent = new HttpRequestContent();
		setHeader("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
	}

	/**
	 * Sends Basic authorization from the URL's user info; the password is URL-decoded, as UrlUtil
	 * does.
	 */
	public HttpRequest authenticateFromUrl(boolean authenticate) {
		String userInfo = mUrl.getUserInfo();
		if (authenticate && userInfo != null) {
			// Splitting at the first colon keeps any later colons in the password; user info
			// without a colon sends an empty password.
			String[] split = userInfo.split(":", 2);
			// Decoding undoes StreamController's URLEncoder, so p%40ss%3A+w%2Frd%25 becomes "p@ss:
			// w/rd%" again before Base64.
			String password = split.length > 1 ? URLDecoder.decode(split[1], StandardCharsets.UTF_8) : "";
			String credentials = split[0] + ":" + password;
			setHeader("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return this;
	}

	public HttpRequest setHeader(String name, String value) {
		mHeader.setHeader(name, value);
		checkHeader(name, value, true);
		return this;
	}

	public HttpRequest setOnRequestStreamAvailableListener(OnRequestStreamAvailableListener listener) {
		setOnReqStreamAvailableListener(listener);
		return this;
	}

	public HttpRequest setOnResponseStreamAvailableListener(OnResponseStreamAvailableListener listener) {
		setOnResStreamAvailableListener(listener);
		return this;
	}

	public HttpRequest execute(Promise<HttpResponse> promise) throws IllegalStateException, IOException {
		executeRequest(promise);
		return this;
	}

	public void close() {
		closeRequest();
	}

	public void end() {
		endRequest();
	}
}
