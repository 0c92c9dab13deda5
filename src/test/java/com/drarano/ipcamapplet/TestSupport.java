package com.drarano.ipcamapplet;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * What the tests look at as a user would: the screen, the stand-ins' sound files, ffprobe.
 */
class TestSupport {

	static void waitUntil(String what, int seconds, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("Timed out waiting until " + what);
			sleep(100);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The pixels that a component shows on the screen. */
	static BufferedImage capture(Component component) {
		try {
			return new Robot().createScreenCapture(new Rectangle(component.getLocationOnScreen(), component.getSize()));
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean sameImage(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return false;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	/** Live video: a colored picture that changes within two seconds. */
	static boolean showsLiveVideo(Component view) {
		if (!view.isShowing() || view.getWidth() == 0 || view.getHeight() == 0)
			return false;
		BufferedImage first = capture(view);
		int colored = 0;
		for (int y = 0; y < first.getHeight(); y += 4)
			for (int x = 0; x < first.getWidth(); x += 4)
				if ((first.getRGB(x, y) & 0xffffff) != 0)
					colored++;
		if (colored < first.getWidth() * first.getHeight() / 32)
			return false;
		for (int i = 0; i < 20; i++) {
			sleep(100);
			if (!sameImage(first, capture(view)))
				return true;
		}
		return false;
	}

	static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, component -> true);
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> wanted) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && wanted.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, wanted);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Chooses a folder in the JFileChooser dialog that is open, as a user would. */
	static void chooseFolder(File folder) throws Exception {
		JFileChooser[] chooser = new JFileChooser[1];
		waitUntil("the folder chooser opens", 10, () -> {
			for (Window window : Window.getWindows())
				if (window.isShowing() && (chooser[0] = find(window, JFileChooser.class)) != null)
					return true;
			return false;
		});
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setSelectedFile(folder);
			chooser[0].approveSelection();
		});
	}

	/** The frequency of the 8 kHz, 16-bit little-endian tone in a sound file's last second. */
	static double toneFrequency(File file) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			int length = 16000;
			if (in.length() < length)
				return 0;
			byte[] bytes = new byte[length];
			in.seek(in.length() / 2 * 2 - length);
			in.readFully(bytes);
			ByteBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			int crossings = 0;
			short last = samples.getShort();
			while (samples.hasRemaining()) {
				short sample = samples.getShort();
				if ((last < 0) != (sample < 0))
					crossings++;
				last = sample;
			}
			return crossings / 2.0;
		}
	}

	/** ffprobe's account of the one recording in a folder, once it is closed. */
	static String recording(File folder) throws Exception {
		waitUntil("the recording is closed", 20, () -> {
			File[] clips = folder.listFiles();
			try {
				return clips.length == 1 && probe(clips[0]).matches("(?s).*duration=[0-9].*");
			} catch (Exception e) {
				return false;
			}
		});
		return probe(folder.listFiles()[0]);
	}

	private static String probe(File file) throws Exception {
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name,sample_rate:format=duration", "-of", "default=nw=1", file.getPath())
				.redirectErrorStream(true).start();
		String out = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		ffprobe.waitFor();
		return out;
	}
}
