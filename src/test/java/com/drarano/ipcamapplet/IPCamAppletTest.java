/*
 * Drives one applet against one camera stub through IPCamApi as a page would, checking the picture
 * by captures of its VideoView, sound by a speaker file, and camera settings by the stub's /config
 * pages. The parameters reach the applet from a map through an AppletStub, and a Frame holds the
 * applet and follows its size. Tests run by their @Order numbers, so the dgtalk test runs last,
 * and each leaves state for the next: video playing, zoom back at 1, sound unmuted.
 */
package com.drarano.ipcamapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnonor.ipcamapplet.stream.RecordToAVI;
import com.obnonor.ipcamapplet.stream.StreamController;
import com.obnonor.ipcamapplet.stream.StreamInfo;
import com.obnonor.ipcamapplet.ui.VideoView;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The applet as its page uses it: the host hands in the parameters, the page's script calls
 * IPCamApi. One camera and one applet for the class; the jobs run in order.
 */
@SuppressWarnings("removal")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IPCamAppletTest {
	/**
	 * The tests expect the applet's played sound to be appended to this file, which grows and
	 * toneFrequency read.
	 */
	private static final File SPEAKER = new File("/tmp/ipcam-speaker.raw");
	private static CameraStub camera;
	private static IPCamApplet applet;
	private static Frame page;
	private static VideoView view;

	@BeforeAll
	static void start() throws Exception {
		camera = new CameraStub();
		// Exactly six parameters; any other name returns null to the applet.
		Map<String, String> parameters = Map.of("cameraUrl", camera.url(), "cameraUsername", CameraStub.USER,
				"cameraPassword", CameraStub.PASSWORD, "profileId", "1", "videoCapWidth", "320", "videoCapHeight", "240");
		applet = new IPCamApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			// Ignored here: the component listener below makes the frame follow the applet's size
			// instead.
			public void appletResize(int width, int height) { }
			public String getParameter(String name) { return parameters.get(name); }
		});
		page = new Frame();
		page.add(applet);
		// as a page does, the frame follows the size that the applet gives itself
		applet.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				applet.setPreferredSize(applet.getSize());
				page.pack();
			}
		});
		page.setVisible(true);
		applet.init();
		applet.start();
		// Found once and used by every test for captures and mouse events.
		view = TestSupport.find(applet.getContentPane(), VideoView.class);
	}

	@AfterAll
	static void stop() throws Exception {
		page.dispose();
		camera.close();
	}

	private static void waitForLiveVideo() {
		TestSupport.waitUntil("live video shows", 30, () -> TestSupport.showsLiveVideo(view));
	}

	private static boolean grows(File file) {
		// True only when the file is longer after TestSupport.sleep(1500) than before it.
		long before = file.length();
		TestSupport.sleep(1500);
		return file.length() > before;
	}

	private static void mouse(int id, int x, int y, int modifiers) throws Exception {
		// invokeAndWait runs the synthetic event on the event thread and returns only once the
		// view has handled it; click count 1, not a popup trigger.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(
				new MouseEvent(view, id, System.currentTimeMillis(), modifiers, x, y, 1, false)));
	}

	private static void waitForConfig(String path, String key, String value) {
		// A failed config fetch counts as not yet, so the wait keeps retrying until its limit.
		TestSupport.waitUntil(path + " has " + key + "=" + value, 10, () -> {
			try {
				return value.equals(camera.config(path).get(key));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	@Order(1)
	void showsLiveVideoAtTheCappedSize() {
		waitForLiveVideo();
		// 320 by 240 are the videoCapWidth and videoCapHeight parameters.
		assertEquals(320, view.getWidth());
		assertEquals(240, view.getHeight());
	}

	@Test
	@Order(2)
	void playStopsAndRestartsTheVideo() {
		// After play(false) two captures taken apart must match exactly, showing the picture has
		// frozen.
		applet.play(false);
		TestSupport.sleep(1000);
		BufferedImage stopped = TestSupport.capture(view);
		TestSupport.sleep(1500);
		assertTrue(TestSupport.sameImage(stopped, TestSupport.capture(view)));

		applet.play(true);
		waitForLiveVideo();
	}

	@Test
	@Order(3)
	void zoomMagnifiesOnlyLevelsOneToFour() {
		BufferedImage normal = TestSupport.capture(view);
		// Level 5 must leave the pixel at (2,120), left edge at half height, unchanged, while
		// level 4 must change it; zoom(1) restores the picture for later tests.
		applet.zoom(5);
		TestSupport.sleep(500);
		int left = TestSupport.capture(view).getRGB(2, 120);
		assertEquals(normal.getRGB(2, 120), left);

		applet.zoom(4);
		TestSupport.waitUntil("the picture is magnified", 5,
				() -> TestSupport.capture(view).getRGB(2, 120) != normal.getRGB(2, 120));
		applet.zoom(1);
	}

	@Test
	@Order(4)
	void playsTheCamerasSoundUntilMuted() throws Exception {
		TestSupport.waitUntil("the camera's sound plays", 20, () -> grows(SPEAKER));
		// The played sound must be a tone of 440, within 20.
		assertEquals(440, TestSupport.toneFrequency(SPEAKER), 20);

		applet.mute(true);
		// Waiting first means grows measures only time after muting has taken effect.
		TestSupport.sleep(1500);
		assertFalse(grows(SPEAKER));

		applet.mute(false);
		TestSupport.waitUntil("the sound plays again", 20, () -> grows(SPEAKER));
	}

	@Test
	@Order(5)
	void talkSendsTheMicrophoneToTheCamera() throws Exception {
		applet.talk(true);
		// More than 16000 bytes must reach the talk file; the log line "talk: " marks the
		// session's end, after which the file must hold a tone of 1000, within 50.
		TestSupport.waitUntil("the talk arrives", 20, () -> camera.talkFile.length() > 16000);
		applet.talk(false);
		TestSupport.waitUntil("the talk ends", 20, () -> camera.logged("talk: "));
		assertEquals(1000, TestSupport.toneFrequency(camera.talkFile), 50);
	}

	// Last: the second controller that finds the camera busy answers the same events as the applet's.
	@Test
	@Order(12)
	void dgtalkStreamsPcmTwiceAndReportsABusyCamera() throws Exception {
		// Two sessions in a row, each setDgtalk(true) returning 0; deleting the file after the
		// first means the second's audio is checked on its own.
		for (int session = 1; session <= 2; session++) {
			assertEquals(0, applet.setDgtalk(true), "session " + session);
			TestSupport.waitUntil("the two-way talk arrives", 20, () -> camera.dgtalkFile.length() > 16000);
			assertEquals(1000, TestSupport.toneFrequency(camera.dgtalkFile), 50);
			if (session == 1) {
				assertEquals(0, applet.setDgtalk(false));
				TestSupport.waitUntil("the first two-way talk ends", 20, () -> camera.logged("dgtalk: "));
				// the second session answers its own challenge and writes the file anew
				assertTrue(camera.dgtalkFile.delete());
			}
		}

		// A second controller built straight from a StreamInfo for the same camera gets 1 from
		// isDgtalkConnect while the applet's session is still open.
		StreamController other = new StreamController();
		StreamInfo info = new StreamInfo();
		info.address = "127.0.0.1";
		info.port = camera.port;
		info.username = CameraStub.USER;
		info.password = CameraStub.PASSWORD;
		info.profileId = 1;
		other.setStreamInfo(info);
		assertEquals(1, other.isDgtalkConnect());

		// Closing the applet's session afterwards must also return 0 and show "dgtalk: " in the
		// log.
		assertEquals(0, applet.setDgtalk(false));
		TestSupport.waitUntil("the two-way talk ends", 20, () -> camera.logged("dgtalk: "));
	}

	@Test
	@Order(7)
	void motionMaskCellsAreClickedSavedAndDroppedUnsaved() throws Exception {
		// The check passes when every column is blue 0x0000ff at row 60 or row 59, around a
		// quarter of the 240-pixel height.
		applet.showMotionMask();
		// the 4x4 grid's line at a quarter of the height crosses the whole picture
		TestSupport.waitUntil("the grid shows", 10, () -> {
			BufferedImage shown = TestSupport.capture(view);
			for (int x = 0; x < shown.getWidth(); x++)
				if ((shown.getRGB(x, 60) & 0xffffff) != 0x0000ff && (shown.getRGB(x, 59) & 0xffffff) != 0x0000ff)
					return false;
			return true;
		});
		// A click at (10,10) falls in the top-left cell; the save must give winseq 1, enable yes,
		// sensitivity 60 and percentage 30.
		mouse(MouseEvent.MOUSE_CLICKED, 10, 10, 0);
		applet.saveMotionMask(true, 60, 30);
		waitForConfig("/config/motion.cgi", "winseq", "1");
		Map<String, String> saved = camera.config("/config/motion.cgi");
		assertEquals("yes", saved.get("enable"));
		assertEquals("60", saved.get("sensitivity"));
		assertEquals("30", saved.get("percentage"));

		// A second cell clicked, then the grid hidden before saving: winseq must stay 1 and
		// sensitivity 60 although the save asks for sensitivity 0.
		mouse(MouseEvent.MOUSE_CLICKED, 100, 10, 0);
		applet.hideMotionMask();
		applet.saveMotionMask(true, 0, 30);
		waitForConfig("/config/motion.cgi", "enable", "yes");
		// The pause gives any later write time to arrive before winseq and sensitivity are read.
		TestSupport.sleep(1000);
		assertEquals("1", camera.config("/config/motion.cgi").get("winseq"));
		assertEquals("60", camera.config("/config/motion.cgi").get("sensitivity"));
	}

	@Test
	@Order(8)
	void privacyMasksAreDrawnEnabledSavedResetAndRestored() throws Exception {
		applet.showPrivacyMask();
		// Drawing starts only after the applet has fetched the camera's masks.
		TestSupport.waitUntil("the masks are fetched", 10, () -> camera.logged("GET /config/privacymask.cgi HTTP"));
		TestSupport.sleep(500);
		// Dragging from (150,100) to (250,180) with button 1 draws a mask; a right press at
		// (50,50) opens a menu whose "Enable all" item is clicked on the event thread.
		mouse(MouseEvent.MOUSE_DRAGGED, 150, 100, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 250, 180, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 250, 180, 0);
		mouse(MouseEvent.MOUSE_PRESSED, 50, 50, InputEvent.BUTTON3_MASK);
		SwingUtilities.invokeAndWait(() -> {
			for (MenuElement item : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements())
				if (((JMenuItem) item).getText().equals("Enable all"))
					((JMenuItem) item).doClick();
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertTrue(applet.isPrivacyMaskEnabled());

		applet.savePrivacyMask();
		waitForConfig("/config/privacymask.cgi", "enable", "yes");
		Map<String, String> saved = camera.config("/config/privacymask.cgi");
		assertEquals("40,40,160,120", saved.get("area1"));
		assertEquals("name2", saved.get("name2"));
		// The drag in the 320 by 240 view is saved doubled: x 150, y 100, width 100 and height 80
		// become 300,200,200,160.
		assertEquals("300,200,200,160", saved.get("area2"));

		// A mask drawn after hiding is not saved, so name3 stays empty.
		applet.hidePrivacyMask();
		mouse(MouseEvent.MOUSE_DRAGGED, 10, 150, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 60, 200, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 60, 200, 0);
		applet.enablePrivacyMask(false);
		assertFalse(applet.isPrivacyMaskEnabled());
		applet.savePrivacyMask();
		waitForConfig("/config/privacymask.cgi", "enable", "no");
		assertEquals("", camera.config("/config/privacymask.cgi").get("name3"));

		// Reset must clear name1; restore then brings back settings whose enable is no and turns
		// the applet's flag off too.
		applet.resetPrivacyMask();
		applet.enablePrivacyMask(true);
		applet.savePrivacyMask();
		waitForConfig("/config/privacymask.cgi", "enable", "yes");
		assertEquals("", camera.config("/config/privacymask.cgi").get("name1"));

		applet.restorePrivacyMask();
		waitForConfig("/config/privacymask.cgi", "enable", "no");
		assertFalse(applet.isPrivacyMaskEnabled());
	}

	@Test
	@Order(9)
	void recordsVideoAndSoundToAviInTheChosenFolder() throws Exception {
		File folder = Files.createTempDirectory("applet").toFile();
		// setPath waits on a modal dialog, so it runs on its own thread while
		// TestSupport.chooseFolder picks the folder.
		Thread chooser = new Thread(applet::setPath);
		chooser.start();
		TestSupport.chooseFolder(folder);
		chooser.join();
		assertEquals(folder.getPath(), applet.getPath());

		// a second start while recording records nothing more
		applet.recordToAVI(true);
		applet.recordToAVI(true);
		TestSupport.sleep(5000);
		applet.recordToAVI(false);
		// Waits until no thread of class RecordThread is left, so the file is complete before it
		// is inspected.
		TestSupport.waitUntil("no recording runs", 10, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getSimpleName().equals("RecordThread")));
		String streams = TestSupport.recording(folder);
		assertTrue(streams.contains("codec_name=h264"), streams);
		assertTrue(streams.contains("codec_name=pcm_mulaw\nsample_rate=8000"), streams);
		// The regular expression pulls the first duration; recording over a 5000 sleep must give
		// about 4.5, within 1.0.
		double duration = Double.parseDouble(streams.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
		assertEquals(4.5, duration, 1.0, streams);

		// Opening a recorder in a folder that does not exist must return 3.
		assertEquals(3, RecordToAVI.openRecorder(new File(folder, "missing/clip.avi").getPath()));
	}

	@Test
	@Order(10)
	void fullscreenFillsTheScreenUntilEscape() throws Exception {
		applet.setFullscreen(true);
		Component window = SwingUtilities.getWindowAncestor(applet);
		// Fullscreen moves the applet into another window, whose view must then match the screen
		// size.
		assertNotEquals(page, window);
		TestSupport.waitUntil("the view fills the screen", 10,
				() -> view.getSize().equals(Toolkit.getDefaultToolkit().getScreenSize()));

		// A typed character 27 (Escape) must put the applet back in the page, with live video
		// again.
		SwingUtilities.invokeAndWait(() -> applet.dispatchEvent(new KeyEvent(applet, KeyEvent.KEY_TYPED,
				System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, (char) 27)));
		assertEquals(page, SwingUtilities.getWindowAncestor(applet));
		waitForLiveVideo();
	}

	@Test
	@Order(11)
	void restartSwitchesProfileAndRefusesAMalformedAddress() throws Exception {
		// Profile 2 must make the applet ask for /video/ACVS.cgi?profileid=2.
		assertTrue(applet.restart(camera.url(), CameraStub.USER, CameraStub.PASSWORD, 2, 320, 240));
		TestSupport.waitUntil("the MPEG-4 stream is asked for", 20, () -> camera.logged("GET /video/ACVS.cgi?profileid=2"));
		waitForLiveVideo();

		// profile 4's codec can't be shown: the stream switches to profile 3
		assertTrue(applet.restart(camera.url(), CameraStub.USER, CameraStub.PASSWORD, 4, 320, 240));
		TestSupport.waitUntil("profile 3 is asked for", 20, () -> camera.logged("GET /video/ACVS-H264.cgi?profileid=3"));
		waitForLiveVideo();

		// An address without a scheme must make restart return false.
		assertFalse(applet.restart("camera", CameraStub.USER, CameraStub.PASSWORD, 1, 320, 240));
	}
}
