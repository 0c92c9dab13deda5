package com.obnonor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A camera whose settings need Basic authentication as admin with the password "secret", or
 * none: /config answers them, /moved sends the client to the same camera under the name localhost.
 */
class UrlUtilTest {
	private HttpServer camera;
	private String password;

	@BeforeEach
	void start() throws IOException {
		camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		camera.createContext("/", this::answer);
		camera.start();
	}

	@AfterEach
	void stop() {
		camera.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
			exchange.sendResponseHeaders(401, -1);
		} else if (exchange.getRequestURI().getPath().equals("/moved")) {
			exchange.getResponseHeaders().set("Location", "http://localhost:" + camera.getAddress().getPort() + "/config");
			exchange.sendResponseHeaders(302, -1);
		} else {
			byte[] body = "enable=yes\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private String get(String userInfo, String path) throws IOException {
		InputStream in = UrlUtil.getInputStream(new URL("http://" + userInfo + "@127.0.0.1:" + camera.getAddress().getPort() + path));
		if (in == null)
			return null;
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void theCredentialsGoToTheUrlsHostAndNoOther() throws IOException {
		password = "secret";
		assertEquals("enable=yes\n", get("admin:secret", "/config"));
		assertNull(get("admin:secret", "/moved"));
	}

	@Test
	void aNameWithAnEmptyPasswordLogsIn() throws IOException {
		password = "";
		assertEquals("enable=yes\n", get("admin:", "/config"));
	}
}
