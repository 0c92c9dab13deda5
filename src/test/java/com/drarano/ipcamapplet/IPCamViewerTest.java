package com.drarano.ipcamapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnonor.ipcamapplet.ui.VideoView;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IPCamViewerTest {
	private static CameraStub camera;
	private static IPCamViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		camera = new CameraStub();
		IPCamViewer.main("127.0.0.1", Integer.toString(camera.port), CameraStub.USER, CameraStub.PASSWORD);
		viewer = (IPCamViewer) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof IPCamViewer).findFirst().get();
		// Without a window manager, AWT at times keeps the window's first place, (0, 0), while the
		// window shows at (200, 200). Placing it there again once its first events are in makes the
		// two agree, so that the screen is read where the window is.
		TestSupport.sleep(1000);
		SwingUtilities.invokeAndWait(() -> viewer.setLocation(200, 200));
	}

	@AfterAll
	static void stop() throws Exception {
		viewer.dispose();
		camera.close();
	}

	private static void press(String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(label).doClick());
	}

	private static AbstractButton button(String label) {
		return TestSupport.find(viewer.getContentPane(), AbstractButton.class, button -> label.equals(button.getText()));
	}

	@Test
	void startsOnlyWithAnAddress() {
		assertThrows(IllegalArgumentException.class, () -> IPCamViewer.main());
	}

	@Test
	void showsTheCamerasLiveVideoCappedTo240Lines() {
		// The window's layout stretches the view across its width; the picture is capped to 320x240.
		VideoView view = TestSupport.find(viewer.getContentPane(), VideoView.class);
		TestSupport.waitUntil("the video shows", 30, () -> view.getHeight() == 240 && TestSupport.showsLiveVideo(view));
		assertEquals(320, view.getPreferredSize().width);
	}

	@Test
	void startRecordRecordsToTheChosenFolder() throws Exception {
		File folder = Files.createTempDirectory("viewer").toFile();
		SwingUtilities.invokeLater(() -> button("Set Save MP4 path").doClick());
		TestSupport.chooseFolder(folder);

		press("Start Record");
		TestSupport.sleep(3000);
		press("Stop Recording");

		String streams = TestSupport.recording(folder);
		assertTrue(streams.contains("codec_name=h264"), streams);
		assertTrue(streams.contains("codec_name=pcm_mulaw"), streams);
	}
}
