/*
 * Starts a camera script with python3 on a port found free, passing the user, password and two
 * temporary files that receive talk audio, and gathers the script's merged output in a log filled
 * by a daemon thread. The constructor returns once TestSupport.waitUntil sees "listening" in that
 * log. Tests then check logged text and read settings through config, and close stops the process
 * and deletes both files.
 */
package com.drarano.ipcamapplet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs stubs/camera.py on a free port of this machine for one test class, and keeps its log.
 */
class CameraStub implements AutoCloseable {
	static final String USER = "admin";
	/** Characters that the URLs' user info must carry encoded. */
	static final String PASSWORD = "p@ss: w/rd%";

	final int port;
	final File talkFile;
	final File dgtalkFile;
	private final Process process;
	/**
	 * A StringBuffer, since the reader thread appends while test threads search it.
	 */
	private final StringBuffer log = new StringBuffer();

	CameraStub() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the script can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		talkFile = File.createTempFile("talk", ".raw");
		dgtalkFile = File.createTempFile("dgtalk", ".raw");
		process = new ProcessBuilder("python3", "stubs/camera.py", Integer.toString(port), USER, PASSWORD,
				"--talk-file", talkFile.getPath(), "--dgtalk-file", dgtalkFile.getPath())
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null)
					log.append(line).append('\n');
			} catch (IOException e) {
				// the camera has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		TestSupport.waitUntil("the camera listens", 60, () -> log.indexOf("listening") >= 0);
	}

	String url() {
		return "http://127.0.0.1:" + port;
	}

	boolean logged(String text) {
		return log.indexOf(text) >= 0;
	}

	/** The camera's key=value settings at a /config path. */
	Map<String, String> config(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
		// The raw password goes into Basic credentials here, because no URL user info is involved.
		String credentials = USER + ":" + PASSWORD;
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		Map<String, String> settings = new HashMap<>();
		try (InputStream in = connection.getInputStream()) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				// Lines without '=' are skipped; splitting in two keeps any later '=' inside the
				// value.
				String[] split = line.split("=", 2);
				if (split.length == 2)
					settings.put(split[0], split[1]);
			}
		}
		return settings;
	}

	@Override
	public void close() throws IOException {
		process.destroy();
		Files.deleteIfExists(talkFile.toPath());
		Files.deleteIfExists(dgtalkFile.toPath());
	}
}
