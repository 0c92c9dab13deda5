package org.lanlato.utils;

/**
 * Prints one line a message to standard error: level, tag and text.
 */
public class Logger {

	private static void print(String level, String tag, String msg) {
		// Logger.w("Stream", "lost") prints "W/Stream: lost".
		System.err.println(level + "/" + tag + ": " + msg);
	}

	public static void d(String tag, String msg) {
		print("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		print("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		print("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		print("E", tag, msg);
	}
}
