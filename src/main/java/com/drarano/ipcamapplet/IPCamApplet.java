/*
 * Embeds a camera stream in a browser applet and exposes the IPCamApi controls to the page. init
 * runs createUI on the Swing event thread, which builds the view, turns applet parameters into a
 * StreamInfo for a StreamController, wires the mask controllers and size and talk callbacks into
 * the view, then starts playback. The public controls all call through controller, which stays
 * null until createUI constructs it. Resizing first tries the page's JavaScript element and falls
 * back to the component's own setSize. Fullscreen moves the applet into an undecorated frame on
 * the first screen device and later adds it back to its saved parent.
 */
package com.drarano.ipcamapplet;

import com.obnonor.ipcamapplet.stream.StreamController;
import com.obnonor.ipcamapplet.stream.StreamInfo;
import com.obnonor.ipcamapplet.ui.ViewerUIApplet;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class IPCamApplet extends JApplet implements IPCamApi{

	private static final long serialVersionUID = 2684315611250246836L;
	private final static String TAG = "IPCamApplet";
	/**
	 * Capture mode codes handed to startAudioCapture and stopAudioCapture; talk uses TALK and
	 * setDgtalk uses DGTALK.
	 */
	private final static int TALK = 1;
	private final static int DGTALK = 2;
	private final static Logger log = Logger.getLogger("Hello");
	
	/**
	 * Last level sent to the controller; starting at 1 means an initial zoom(1) sends nothing.
	 */
	private int mZoomLevel = 1;
    private StreamController controller = null; 
    private ViewerUIApplet ui = null;
		
	/**
	 * Fullscreen host frame, created on entering fullscreen and disposed and nulled on leaving.
	 */
	private Frame frame ;
	/**
	 * Container the applet is added back to when fullscreen ends; captured only the first time
	 * fullscreen is entered.
	 */
	private Container parent ;
	/**
	 * Guards against repeated transitions and gates the Escape key handler.
	 */
	private boolean mIsFullscreen = false;
	public void init()
    {
		log.addHandler( new ConsoleHandler() );		
		log.info("CREATE UI BUFFERS CHECKPOINT 1");
    	
        try {
        	// Blocks init until createUI has run on the event dispatch thread; the three exception
        	// types it declares are logged inside and do not reach the outer catch.
        	SwingUtilities.invokeAndWait (
                new Runnable() {
                    public void run() {            
                        try {
							createUI();
						} catch (NumberFormatException e) {
							log.severe("Failed to parse port number");
							e.printStackTrace();
						} catch (MalformedURLException e) {
							log.severe("Failed to process camera info");
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							// NumberFormatException extends IllegalArgumentException and is caught
							// by the first clause, so only other IllegalArgumentExceptions arrive
							// here.
							log.severe("Malformed camera address");
							e.printStackTrace();
						}
                    }
                }
            );
        } catch (Exception e) {
        	e.printStackTrace();
        	System.err.println("createUI didn't successfully complete");
        }
    }
	
	private void createUI() throws NumberFormatException, MalformedURLException, IllegalArgumentException {
		log.info("CREATE UI CHECKPOINT 1");
		ui = new ViewerUIApplet();		
        setContentPane(ui.createUI());         
        log.info("CREATE UI CHECKPOINT 2");
        controller = new StreamController();
        // getPort returns -1 when the URL has no explicit port, and that -1 is passed on as
        // info.port.
        URL url = new URL(getParameter("cameraUrl"));
        StreamInfo info = new StreamInfo();
        info.isHttps = url.getProtocol().equalsIgnoreCase("https");
        info.address = url.getHost();
        info.port = url.getPort();
        info.username = getParameter("cameraUsername");
        info.password = getParameter("cameraPassword");
        // A non-numeric profileId throws before the range check; a numeric value outside 1 to 4,
        // such as 0 or 5, becomes 3.
        info.profileId = Integer.parseInt(getParameter("profileId"));
        if (info.profileId < 1 || info.profileId > 4)
        	info.profileId = 3; 
        
        // These parses run before setStreamInfo, so a bad cap value aborts createUI with no stream
        // info set and play never called.
        int videoCapWidth = Integer.parseInt(getParameter("videoCapWidth"));
        int videoCapHeight = Integer.parseInt(getParameter("videoCapHeight"));
        controller.setStreamInfo(info);
        controller.setVideoSizeCap(videoCapWidth,videoCapHeight);
        log.info("CREATE UI CHECKPOINT 2");
        // The view's mask editors and click menu all drive the same controller that plays the
        // stream.
        ui.getVideoView().setMotionMaskController(controller.getMotionMask());
        ui.getVideoView().setPrivacyMaskController(controller.getPrivacyMask());
        ui.getVideoView().setClickMenu(controller);
        ui.setOnSizeChangeListener(new ViewerUIApplet.OnSizeChangeListener()
        {

			@Override
			public void onSizeChanged() {
				pack();
			}

			@Override
			public void onTalk(boolean talk, int wayToTalk) {
				// Showing the mask lets the user edit it while talking; stopping calls
				// restorePrivacyMask, which disables and saves rather than returning to an earlier
				// stored state.
				if(talk) {
					controller.getPrivacyMask().showPrivacyMask();
			        //As user would be able to change mask area, render privacy mask over the video when talking.
				} else { //When user stops talking, restore previous state
					restorePrivacyMask();
				}				
			}        	
        });
                
        // The video target is set, then the applet is sized to the content's preferred layout,
        // then the stream starts.
        controller.setVideoTarget(ui.getVideoView());
        
        pack();

        controller.play();
	}	
	
	/**
	 * Sizes the applet to the content pane's preferred layout size; the call goes through the
	 * overridden setSize, so the page element is resized too when reachable.
	 */
	private void pack() {
		Container cp = getContentPane();    
		Dimension d = cp.getLayout().preferredLayoutSize(cp);	
		setSize((int)d.getWidth(),(int)d.getHeight());
	}
	
	/**
	 * Returns the page's applet element via the page function findIPCamApplet, but only when a
	 * name parameter is set; any exception or error yields null.
	 */
	private JSObject getAppletAsJSObject() {
		JSObject jsoApplet = null;
		// Try Applet reference
		try {
			String name = getParameter("name");
			log.info("APPLET NAME: " + name);

			if (name != null) {
				JSObject win = JSObject.getWindow(this);
				jsoApplet = (JSObject) win.eval("findIPCamApplet()");
			}
		} catch (Exception e) {
			jsoApplet = null;
		} catch (Throwable t) {
			jsoApplet = null;
		}
		
		return jsoApplet;
	}
	
	/**
	 * Width and height are set as string attributes on the page element; if there is no element or
	 * JavaScript throws JSException, the component is resized directly.
	 */
	@Override
	public void setSize(int width, int height) {
		JSObject jsoApplet = getAppletAsJSObject();
		boolean resized = false;
		if (jsoApplet != null) {
			try {
				jsoApplet.setMember("width", Integer.toString(width));
				jsoApplet.setMember("height", Integer.toString(height));
				resized = true;
			} catch (JSException jse) {
				resized = false;
			}
		}

		if (!resized) {
			super.setSize(width, height);
		}
	}
	
	public void play(boolean play) {
		if(play) 
			controller.play();
		else
			controller.stop();
	}
	public void zoom(int level) {
		// Levels outside 1 to 4 and repeats are ignored; zoom(2) twice in a row reaches the
		// controller once, zoom(5) never.
		if(level >=1 && level <= 4 && mZoomLevel != level)
		{
			mZoomLevel = level;
			controller.setVideoZoomLevel(level);			
		}
	}
	public void talk(boolean talk) {
		if(talk) 
			controller.startAudioCapture(TALK);
		else
			controller.stopAudioCapture(TALK);
	}
	/**
	 * Returns the controller's connection status and starts capture only when it is 0; stopping
	 * always returns 0.
	 */
	public int setDgtalk(boolean talk) {
		if(talk) { 
			int statement = controller.isDgtalkConnect();
			if(statement == 0) //connect talk
				controller.startAudioCapture(DGTALK);
			return statement;
		} else {
			controller.stopAudioCapture(DGTALK);
			return 0;
		}
	}
	public void mute(boolean mute) {
		if(mute)
			controller.disableAudio();
		else
			controller.enableAudio();			
	}
	@Override
	public void showMotionMask() {
		controller.getMotionMask().showMotionMask();
	}
	@Override
	public void saveMotionMask(boolean enable, int sensitivity, int percentage) {
		controller.getMotionMask().saveMotionMask(enable, sensitivity, percentage);
	}
	@Override
	public void hideMotionMask() {
		controller.getMotionMask().hideMotionMask();
	}
	/**
	 * The current stream is stopped before the URL is parsed, so on a malformed URL the stream
	 * stays stopped and false is returned.
	 */
	@Override
	public boolean restart(String cameraUrl, String cameraUsername, String cameraPassword, int profileId,
			int videoCapWidth, int videoCapHeight) {
		try {
			log.info("RESTARTING");
			controller.stop();
			URL url = new URL(cameraUrl);
	        StreamInfo info = new StreamInfo();
	        info.isHttps = url.getProtocol().equalsIgnoreCase("https");
	        info.address = url.getHost();
	        info.port = url.getPort();
	        info.username = cameraUsername;
	        info.password = cameraPassword;
	        info.profileId = profileId;
	        // Same range rule as createUI: a profileId outside 1 to 4 becomes 3.
	        if (info.profileId < 1 || info.profileId > 4)
	        	info.profileId = 3; 
	        
	        controller.setStreamInfo(info);
	        controller.setVideoSizeCap(videoCapWidth, videoCapHeight);
	        
	        controller.play();
	        return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void showPrivacyMask() {
		controller.getPrivacyMask().showPrivacyMask();
	}
	public void savePrivacyMask() {
		controller.getPrivacyMask().savePrivacyMask();		
	}
	public void hidePrivacyMask() {
		controller.getPrivacyMask().hidePrivacyMask();
	}
	public void resetPrivacyMask() {
		controller.getPrivacyMask().resetPrivacyMask();
	}
	/**
	 * Saving after disabling makes the stored mask state disabled.
	 */
	public void restorePrivacyMask() {
		//Disable the mask, then save that state
		controller.getPrivacyMask().enablePrivacyMask(false);
		controller.getPrivacyMask().savePrivacyMask();
	}
	public void enablePrivacyMask(boolean enabled) {
		controller.getPrivacyMask().enablePrivacyMask(enabled);
	}
	public boolean isPrivacyMaskEnabled() {
		return controller.getPrivacyMask().isEnabled();
	}
	
	public void setFullscreen(boolean fullscreen) {
		// Calls that ask for the current mode do nothing, so the frame is never built twice.
		if(mIsFullscreen == fullscreen) return;
		log.info("SETTING FULLSCREEN");
		if(fullscreen) {
			log.info("Full Screen");
			if(parent == null)
				parent = getParent();		
			
			if(frame == null)
				frame = new Frame(); 
			frame.setUndecorated(true);
			// Adding the applet to the frame removes it from its current container.
			frame.add(this);
			frame.setVisible(true);  
			 
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] devices = ge.getScreenDevices();
			// Fullscreen always uses the first screen device returned by the environment.
			devices[0].setFullScreenWindow(frame);
			
			mIsFullscreen = true;
			// The Escape listener is attached only while fullscreen and removed on leaving.
			addKeyListener(exitFullscreenListener);
		} else {
			log.info("Normal scale");
			if(parent != null) {
				// Adding the applet back to its parent takes it out of the fullscreen frame; the
				// frame is then released and rebuilt on the next switch.
				parent.add(this);
			}
			frame.removeAll();
			frame.setVisible(false); 
			// Clears the fullscreen window on the same first device used when entering.
			GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].setFullScreenWindow(null);
			frame.dispose();
			frame = null;

			mIsFullscreen = false;
			removeKeyListener(exitFullscreenListener);
			// After reparenting, the stream is restarted through the controller.
			controller.restart();
		}
		// Focus is needed for the applet to receive the key events the Escape listener handles.
		requestFocus();
	}
	public void recordToAVI(boolean start) {
		if(start)
			controller.startRecording();
		else
			controller.stopRecording();
	}
	public void setPath() {
		controller.setPath();
	}
	//Only when in full screen mode
	private KeyListener exitFullscreenListener = new KeyListener() {
		@Override
		public void keyPressed(KeyEvent e) { }
		@Override
		public void keyReleased(KeyEvent e) { }
		@Override
		public void keyTyped(KeyEvent e) {
			// The typed Escape character and KeyEvent.VK_ESCAPE share code 27, so the char
			// comparison matches.
			char c = e.getKeyChar();
			//ESCape to leave full view mode 
			if(c == KeyEvent.VK_ESCAPE && mIsFullscreen) {
				log.info("Stop full screen.");
				setFullscreen(false);
			}
		}
	};
	public String getPath() {
		return controller.getPath();
	}

}
