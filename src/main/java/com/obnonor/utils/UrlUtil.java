/*
 * Sends an HTTP GET to a URL and returns the response body as a buffered stream, or null on a
 * status other than 200 or a caught error. getInputStream gets credentials from
 * getCredentialsFromUrl, which builds them from the URL's user info, and puts them in a context
 * used for this one request. It then sends the request to the URL with the user info removed. Each
 * call builds a new HttpClient, which is closed together with the returned stream. maskUserInfo
 * keeps the user info out of the log lines.
 */
package com.obnonor.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.lanlato.utils.Logger;

public class UrlUtil {
	private static final String TAG = "UrlUtil";
	private static final int DEFAULT_BUFFER_SIZE = 2048;
	
	// URL text for logging, with any user info hidden
	private static String maskUserInfo(URL url) {
		String text = url.toString();
		String info = url.getUserInfo();
		if (info == null) {
			return text;
		}
		return text.replace(info + "@", "***@");
	}
	
	/**
	 * Builds credentials for the URL's host and port from the URL's user info. With no user info it
	 * falls back to admin/admin.
	 */
	private static CredentialsProvider getCredentialsFromUrl(URL url) throws UnsupportedEncodingException {
		String userInfoStr = url.getUserInfo();
		Logger.d(TAG,maskUserInfo(url));
		String userInfo[] = null;
		Credentials loginCredentials = null;
		AuthScope authScope = null;
		Logger.d(TAG,"Get credentials");
		if (userInfoStr != null) {
			if(userInfoStr.contains(":")) {
				// Logs only the name, the part before the first colon.
				Logger.w(TAG,"userInfoStr   " + userInfoStr.substring(0, userInfoStr.indexOf(':')) + ":***");
				// Only the first colon separates name and password; "user:" gives an empty password.
				userInfo = userInfoStr.split(":", 2);

				String encodedPassword = userInfo[1];
				// The password is percent-decoded as UTF-8, so p%40ss becomes p@ss; URLDecoder
				// also turns "+" into a space.
				String decodedPassword = URLDecoder.decode(encodedPassword, "UTF-8");

				String userPwd = userInfo.length > 1 ? decodedPassword : "";
				loginCredentials = new UsernamePasswordCredentials(userInfo[0], userPwd);
			}else {
				// A user name with no colon gets an empty password.
				loginCredentials = new UsernamePasswordCredentials(userInfoStr, "");
			}
		} else {
			loginCredentials = new UsernamePasswordCredentials("admin", "admin");
		}
		// The credentials are offered only to the URL's host and port (any port when it names none).
		authScope = new AuthScope(url.getHost(), url.getPort());
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(authScope, loginCredentials);
		
		return credsProvider;
	}
	
	public static InputStream getInputStream(URL url) {

		Logger.d(TAG,"Getting input stream");
		try {
			HttpClientContext context = HttpClientContext.create();
			
			CloseableHttpClient client = HttpClientBuilder.create().build();

			Logger.i(TAG, "Getting input stream :" + maskUserInfo(url));

			CredentialsProvider credsProvider = getCredentialsFromUrl(url);
			if (credsProvider != null) {
				context.setCredentialsProvider(credsProvider);
			}

			// request URL without the user info part
			String command = "";
			if (url.getPort() > 0) {
				command = url.getProtocol() + "://" + url.getHost()+ ":" + url.getPort()+ url.getFile();
			}else {
				command = url.getProtocol() + "://" + url.getHost() + url.getFile();
			}
			Logger.d(TAG, "getInputStream: "+command);
			HttpGet connectHttpGet = new HttpGet(command);
			HttpResponse connectResponse = client.execute(connectHttpGet, context);

			int connectionStatus = connectResponse.getStatusLine().getStatusCode();
			
			// Any other status, including other 2xx codes and a 401 left after authentication,
			// closes the client and returns null.
			if (connectionStatus != 200) {
				Logger.w(TAG, "Get Status Error: " + connectionStatus);
				client.close();
				return null;
			}
			
			HttpEntity connectionEntity = connectResponse.getEntity();
			// These checks only log which stream type the content is.
			if (connectionEntity.getContent() instanceof InputStream) {
				Logger.i(TAG, "CONTENT is InputStream");
			}
			if (connectionEntity.getContent() instanceof DataInputStream) {
				Logger.i(TAG, "CONTENT is DataInputStream");
			}
			if (connectionEntity.getContent() instanceof BufferedInputStream) {
				Logger.i(TAG, "CONTENT is BufferdInputStream");
			}
			
			// The response is not closed here; whoever reads the stream must close it, which also
			// closes the client.
			return new BufferedInputStream(connectionEntity.getContent(), DEFAULT_BUFFER_SIZE) {
				@Override
				public void close() throws IOException {
					// Closes the entity stream first, then the client that owns the connection.
					super.close();
					client.close();
				}
			};
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
