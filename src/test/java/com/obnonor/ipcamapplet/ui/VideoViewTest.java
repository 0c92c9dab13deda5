package com.obnonor.ipcamapplet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class VideoViewTest {

	private static int whitePixels(boolean decoded) {
		VideoView view = new VideoView(320, 240);
		view.setFrameBuffer(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), 1, decoded);
		BufferedImage shown = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		view.paint(shown.createGraphics());
		int white = 0;
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				if (shown.getRGB(x, y) == Color.WHITE.getRGB())
					white++;
		return white;
	}

	@Test
	void aFrameThatFailedToDecodeShowsTheErrorMessage() {
		assertTrue(whitePixels(false) > 20);
		assertEquals(0, whitePixels(true));
	}
}
