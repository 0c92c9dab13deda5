package org.lanlato.sahttp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Header fields of a request or response; names are matched without regard to case.
 */
public class HttpHeader {

	/**
	 * ISO-8859-1 maps every byte to exactly one char.
	 */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

	/**
	 * "host" and "Host" are one field. Setting it again replaces only the value and keeps the
	 * first spelling. Fields are written in sorted order.
	 */
	private final Map<String, String> mFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public String getHeader(String name) {
		return mFields.get(name);
	}

	public void setHeader(String name, String value) {
		mFields.put(name, value);
	}

	/**
	 * Writes "Name: value" lines; the blank line that ends the header is the caller's.
	 */
	public void writeHeader(BufferedWriter writer) throws IOException {
		for (Map.Entry<String, String> field : mFields.entrySet()) {
			writer.write(field.getKey() + ": " + field.getValue() + "\r\n");
		}
	}

	/**
	 * Reads "Name: value" lines up to the blank line (or the end of the stream).
	 */
	public void readHeader(BufferedReader reader) throws IOException {
		String line;
		// A null from readLine, at the end of the stream, also ends the header.
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			// Lines with no colon, or starting with one, are skipped. The value keeps later
			// colons: "Host: cam:8080" gives "cam:8080". A repeated name keeps its last value.
			if (colon > 0) {
				setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
	}
}
