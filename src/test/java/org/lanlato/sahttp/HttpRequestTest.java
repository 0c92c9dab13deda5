package org.lanlato.sahttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lanlato.utils.Promise;

class HttpRequestTest {

	@Test
	void aHeaderIsReadToItsBlankLineAndFoundWhateverTheCase() throws Exception {
		BufferedReader in = new BufferedReader(new StringReader("Content-Length: 12\r\nX-Name:a: b\r\n\r\nbody"));
		HttpHeader header = new HttpHeader();
		header.readHeader(in);
		assertEquals("12", header.getHeader("content-length"));
		assertEquals("a: b", header.getHeader("X-NAME"));
		assertNull(header.getHeader("body"));
		assertEquals("body", in.readLine());

		StringWriter written = new StringWriter();
		BufferedWriter out = new BufferedWriter(written);
		header.writeHeader(out);
		out.flush();
		assertEquals("Content-Length: 12\r\nX-Name: a: b\r\n", written.toString());
	}

	@Test
	void aGetCarriesItsHostAndTheUrlsDecodedCredentials() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			URL url = new URL("http://admin:p%40ss%3A+w%2Frd%25@127.0.0.1:" + server.getLocalPort() + "/config/a.cgi?b=1");
			CompletableFuture<Integer> status = new CompletableFuture<>();
			HttpRequest request = new HttpRequest(HttpRequestHandler.Method.GET, url).authenticateFromUrl(true)
					.execute(new Promise<HttpResponse>() {
						public void done(HttpResponse result) {
							status.complete(result.getStatusCode());
						}

						public void fail(Exception err) {
							status.completeExceptionally(err);
						}
					});
			try (Socket camera = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream(), StandardCharsets.ISO_8859_1));
				assertEquals("GET /config/a.cgi?b=1 HTTP/1.1", in.readLine());
				HttpHeader header = new HttpHeader();
				header.readHeader(in);
				assertEquals("127.0.0.1:" + server.getLocalPort(), header.getHeader("Host"));
				assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:p@ss: w/rd%".getBytes(StandardCharsets.UTF_8)),
						header.getHeader("Authorization"));

				OutputStream out = camera.getOutputStream();
				// the response completes when its body comes, after the header that is read alone
				out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 2\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(300);
				out.write("no".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				assertEquals(401, status.get(10, TimeUnit.SECONDS));
			}
			request.close();
		}
	}

	@Test
	void aResponseWithoutBodyCompletesAndCloseEndsTheConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			CompletableFuture<Integer> status = new CompletableFuture<>();
			HttpRequest request = new HttpRequest(HttpRequestHandler.Method.GET,
					new URL("http://127.0.0.1:" + server.getLocalPort() + "/video/ACVS.cgi")).execute(new Promise<HttpResponse>() {
						public void done(HttpResponse result) {
							status.complete(result.getStatusCode());
						}

						public void fail(Exception err) {
							status.completeExceptionally(err);
						}
					});
			try (Socket camera = server.accept()) {
				camera.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream(), StandardCharsets.ISO_8859_1));
				new HttpHeader().readHeader(in);
				camera.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				assertEquals(204, status.get(10, TimeUnit.SECONDS));

				request.close();
				assertEquals(-1, in.read());
			}
		}
	}
}
