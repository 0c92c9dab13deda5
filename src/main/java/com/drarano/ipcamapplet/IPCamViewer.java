/*
 * Runs the camera stream in a standalone window. main takes the camera address plus optional port,
 * username and password from the arguments and builds the frame. The constructor fills a
 * StreamInfo with profile 1, routes each view control callback to one StreamController, sets the
 * video target, packs and shows the window at a fixed position, then starts playback. Closing the
 * window exits the JVM.
 */
package com.drarano.ipcamapplet;

import com.obnonor.ipcamapplet.stream.StreamController;
import com.obnonor.ipcamapplet.stream.StreamInfo;
import com.obnonor.ipcamapplet.ui.ViewerUI;

import java.net.MalformedURLException;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.lanlato.utils.Logger;

public class IPCamViewer extends JFrame{
	private static final long serialVersionUID = -4581779261766996534L;
	
	private final static String TAG = "IPCamApplet";
	private final static int TALK = 1;
	private final static int DGTALK = 2;
	
	IPCamViewer(String cameraAddress, int cameraPort, String cameraUsername, String cameraPassword ) throws MalformedURLException, IllegalArgumentException{
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		ViewerUI ui = new ViewerUI();
		setContentPane(ui.createUI());	
		
		int a = 0x02;
		int b = 0b11;
		
		Logger.d(TAG, "a + b ="+a+""+b);
		
		final StreamController controller = new StreamController();
        StreamInfo info = new StreamInfo();
        info.address = cameraAddress;
        info.port = cameraPort;
        info.username = cameraUsername;
        info.password = cameraPassword;
        // Profile is fixed at 1 here, with no range fallback like the applet's.
        info.profileId = 1;
        controller.setStreamInfo(info);

        ui.setOnAppletControlsActionListener(new ViewerUI.OnAppletControlsActionListener() {
			@Override
			public void onVideoViewResolutionChange() {
				pack();
			}
			@Override
			public void onZoomChanged(int zoomLevel) {
				controller.setVideoZoomLevel(zoomLevel); 
			}
			@Override
			public void onPlay(boolean play) {
				if(play) 
					controller.play();
				else
					controller.stop();
			}
			@Override
			public void onTalk(boolean talk, int wayToTalk) {
				if(talk) {
					// TALK starts capture directly; DGTALK starts it only when isDgtalkConnect
					// returns 0; any other mode starts nothing, while stopping passes any mode
					// through.
					switch(wayToTalk) {
					case TALK:
						controller.startAudioCapture(wayToTalk);
						break;
					case DGTALK:
						int statement = controller.isDgtalkConnect();
						if(statement == 0) //connect talk
							controller.startAudioCapture(DGTALK);
						break;
					}					
				} else
					controller.stopAudioCapture(wayToTalk);
			}
			@Override
			public void onMute(boolean mute) {
				if(mute)
					controller.disableAudio();
				else
					controller.enableAudio();			
			}
			@Override
			public void onRecord(boolean record) {
				// Record starts and stops recording to AVI, as the applet's recordToAVI does.
				if(record) {
					controller.startRecording();
				} else {
					controller.stopRecording();
				}				
			}
			@Override
			public void onSetPath(boolean setPath) {
				// A false argument does nothing; only true asks the controller to set the path.
				if(setPath)
					controller.setPath();
			}
		});
        
        controller.setVideoTarget(ui.getVideoView());
        pack();
        
        // Placed at 200, 200 after pack has given the window its preferred size.
        setLocation(200, 200);
        setVisible(true);
        
        controller.play();
	}			
	
	/**
	 * Only the address is required; a missing port stays 0, missing credentials stay null, and a
	 * non-numeric port throws NumberFormatException from Integer.valueOf.
	 */
	public static void main(String ...args) throws Exception {
		String cameraAddress = null;
		int cameraPort = 0;
		String cameraUsername = null;
		String cameraPassword = null;
		
        int len = args.length;

        if (len==0) {
            throw new IllegalArgumentException("Wrong number of arguments. Should be at least one."); 
        }
        if (len>0)
        	cameraAddress = args[0];
        if (len>1)
        	cameraPort = Integer.valueOf(args[1]);
        if (len>2)
        	cameraUsername = args[2];
        if (len>3)
        	cameraPassword = args[3];
        
        new IPCamViewer(cameraAddress, cameraPort, cameraUsername, cameraPassword);
	}
}
