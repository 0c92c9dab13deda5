/*
 * Stand-in for the browser page and its Java plug-in, which no registry serves: it hands
 * IPCamApplet the page's parameters, holds it in a frame, and calls the IPCamApi method named on
 * each line typed on standard input, as the page's script would, printing what it returns.
 *
 *   java -Djava.library.path=target/native -cp target/classes:$(cat target/classpath.txt) \
 *       examples/AppletPage.java CAMERA_URL USER PASSWORD PROFILE_ID CAP_WIDTH CAP_HEIGHT
 *
 * then type, for example: zoom 2 | mute true | showMotionMask | saveMotionMask true 60 30 |
 * restart http://127.0.0.1:8080 admin secret 2 320 240 | setFullscreen true
 */
import com.drarano.ipcamapplet.IPCamApi;
import com.drarano.ipcamapplet.IPCamApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("removal")
public class AppletPage {
	/**
	 * The order matches the command-line arguments: the i-th argument answers the i-th name, and a
	 * name past the last argument gets null.
	 */
	private static final List<String> PARAMETERS = Arrays.asList(
			"cameraUrl", "cameraUsername", "cameraPassword", "profileId", "videoCapWidth", "videoCapHeight");

	public static void main(String[] args) throws Exception {
		IPCamApplet applet = new IPCamApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			// The applet sets its own size; the listener below then resizes the frame to match.
			public void appletResize(int width, int height) { applet.setSize(width, height); }
			public String getParameter(String name) {
				int index = PARAMETERS.indexOf(name);
				return index >= 0 && index < args.length ? args[index] : null;
			}
		});

		Frame frame = new Frame("IPCamApplet");
		frame.add(applet);
		// The frame follows the size that the applet gives itself.
		applet.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// pack() sizes the frame to the preferred size, so that is set to the applet's new
				// size first, or the frame would shrink it back.
				applet.setPreferredSize(applet.getSize());
				frame.pack();
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// A blank line splits into one empty word and is skipped.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			try {
				System.out.println(call(applet, words[0], Arrays.copyOfRange(words, 1, words.length)));
			} catch (Exception e) {
				// A failed call is printed and the loop keeps reading.
				System.out.println("error: " + e);
			}
		}
	}

	/**
	 * Takes the first IPCamApi method with this name and as many parameters as words. int words go
	 * through parseInt, which throws on a non-number. Any boolean word but "true", in any case, is
	 * false. Other parameters get the word as it is.
	 */
	private static Object call(IPCamApi page, String name, String[] words) throws Exception {
		for (Method method : IPCamApi.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(name) && types.length == words.length) {
				Object[] values = new Object[words.length];
				for (int i = 0; i < words.length; i++) {
					if (types[i] == int.class)
						values[i] = Integer.parseInt(words[i]);
					else if (types[i] == boolean.class)
						values[i] = Boolean.parseBoolean(words[i]);
					else
						values[i] = words[i];
				}
				Object result = method.invoke(page, values);
				// A void method would print null, so this reports "zoom: done" instead.
				return method.getReturnType() == void.class ? name + ": done" : result;
			}
		}
		throw new NoSuchMethodException(name + " with " + words.length + " arguments");
	}
}
