/*
 * Builds the viewer's Swing panel, with a video view above rows of buttons for play, mute,
 * recording, talk and zoom, and passes each button press to a single
 * OnAppletControlsActionListener. Each toggle button keeps its state in a field. On a click it
 * flips that state and its label, then passes the new state to the listener. createUI must run
 * before getVideoView returns anything but null. Handlers read mListener only when they fire, so
 * the listener can be set before or after createUI, and with no listener the events are dropped.
 */
package com.obnonor.ipcamapplet.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.lanlato.utils.Logger;

public class ViewerUI {
	
	private static final String TAG = "IPCamUI";
	
	private static final String[] supportedResolutions = new String[] {
		"320x240", "640x480"};
	private  int selectedResolution = 0;
	private static final int TALK = 1;
	private static final int DGTALK = 2;

	private VideoView videoView;
	private JLabel resolutionOptionLabel;
	private JComboBox resolutionOption;
	private JButton playButton;
	private JButton muteButton;
	private JButton setPathButton;
	private JButton recordButton;
	private JButton talkButton;
	private JButton dgtalkButton;
	private JButton zoomOutButton;
	private JButton zoomInButton;
	/**
	 * Starts true to match the Stop label that createUI gives the play button.
	 */
	private boolean isPlaying = true;
	/**
	 * Shared by both talk buttons.
	 */
	private boolean isTalking = false;
	private boolean isMute = false;
	private boolean isRecording = false;
	private JPanel zoomControl;
	private JPanel talkControl;
	private JPanel recordControl;
	private JLabel zoomLabel;
	private JLabel zoomLevelLabel;
	private JLabel talkLabel;
	private JLabel recordLabel;
	/**
	 * Stays 0 until a talk button starts talking, then holds TALK or DGTALK, and keeps that value
	 * after talking stops.
	 */
	private  int wayToTalk = 0;
	/**
	 * The zoom buttons keep this at 1, 2 or 4 by halving or doubling it.
	 */
	private int zoomLevel = 1;
	
	/**
	 * Each callback is made from a Swing action or size handler and receives the state as it is
	 * after the click.
	 */
	public interface OnAppletControlsActionListener {
		public void onVideoViewResolutionChange();
		public void onPlay(boolean isPlaying);
		public void onTalk(boolean isTalking,int wayToTalk);
		public void onMute(boolean isMute);
		public void onSetPath(boolean setPath);
		public void onRecord(boolean isRecord);
		public void onZoomChanged(int zoomLevel);
	}
	
	private OnAppletControlsActionListener mListener;

	public Container createUI() {

		final JPanel contentPane = new JPanel();
		// PAGE_AXIS stacks the children top to bottom in the order they are added; BoxLayout
		// ignores the "Center" and "South" strings passed to add below.
		contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));

		videoView = new VideoView(320, 240);
		// The size-change callback passes on no dimensions, only the fact that the view's size
		// changed.
		videoView.setOnSizeChangedListener(new VideoView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int width, int height) {
				if (mListener != null) {
					mListener.onVideoViewResolutionChange();
				}
			}
		});
		
		contentPane.add(videoView, "Center");
		playButton = new JButton();
		playButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The label names the next action, so stopping shows Play and starting shows Stop.
				if (isPlaying) {
					playButton.setText("Play");
					isPlaying = false;
				} else {
					playButton.setText("Stop");
					isPlaying = true;
				}
				if(mListener!= null){
					mListener.onPlay(isPlaying);
				}
			}
		});
		contentPane.add(playButton, "South");
		playButton.setText("Stop");
		
		muteButton = new JButton();
		muteButton.setText("Mute");
		muteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(isMute){
					muteButton.setText("Mute");
					isMute = false;
				}else{
					muteButton.setText("Unmute");
					isMute = true;
				}
				if(mListener !=null){
					mListener.onMute(isMute);
				}
			}
		});
		contentPane.add(muteButton);
		recordControl = new JPanel();
		recordControl.setLayout(new BoxLayout(recordControl,BoxLayout.LINE_AXIS));
		recordLabel = new JLabel("Record function : ");
		recordControl.add(recordLabel);
		setPathButton = new JButton();
		setPathButton.setText("Set Save MP4 path");
		setPathButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (mListener != null) {
					// Always passes true, so the call only signals that the button was pressed.
					mListener.onSetPath(true);
				}
			}
		});
		recordControl.add(setPathButton, "South");
		recordButton = new JButton();
		recordButton.setText("Start Record");
		recordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(isRecording){
					recordButton.setText("Start Record");
					isRecording = false;
				}else{
					recordButton.setText("Stop Recording");
					isRecording = true;
				}
				if(mListener !=null){
					mListener.onRecord(isRecording);
				}
			}
		});

		recordControl.add(recordButton, "South");
		contentPane.add(recordControl);
		talkControl = new JPanel();
		talkControl.setLayout(new BoxLayout(talkControl,BoxLayout.LINE_AXIS));
		
		talkLabel = new JLabel("Talk By : ");
		talkControl.add(talkLabel);
		dgtalkButton = new JButton();
		dgtalkButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Both talk buttons toggle the one isTalking flag, so either button stops a talk
				// the other started, and only the pressed button's label changes.
				if (isTalking) {
					dgtalkButton.setText("Click to dgTalk");
					isTalking = false;
				} else {
					dgtalkButton.setText("Stop dgtalk");
					isTalking = true;
					// Set only when talking starts, so a stop reports the way used by the last
					// start.
					wayToTalk = DGTALK;
				}
				if (mListener != null) {
					mListener.onTalk(isTalking,wayToTalk);
				}
			}
		});
		dgtalkButton.setText("Click to dgtalk");

		talkControl.add(dgtalkButton, "South");
		talkButton = new JButton();
		talkButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (isTalking) {
					talkButton.setText("Click to Talk");
					isTalking = false;
				} else {
					talkButton.setText("Stop talk");
					isTalking = true;
					wayToTalk = TALK;
				}
				if (mListener != null) {
					mListener.onTalk(isTalking,wayToTalk);
				}
			}
		});
		talkButton.setText("Click to talk");

		talkControl.add(talkButton, "South");
		contentPane.add(talkControl);
		zoomControl = new JPanel();
		zoomControl.setLayout(new BoxLayout(zoomControl,BoxLayout.LINE_AXIS));

		zoomLabel = new JLabel("Zoom: ");
		zoomControl.add(zoomLabel);
		
		zoomOutButton = new JButton();
		// Disabled at first because zoomLevel starts at 1, the lowest level.
		zoomOutButton.setEnabled(false);
		zoomOutButton.setText("-");
		zoomOutButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Halves the level down to 1: from 4, a click gives 2 and enables +, and a second
				// click gives 1 and disables -.
				if (zoomLevel == 1) {
					return;
				}
				zoomLevel = zoomLevel / 2;
				if (zoomLevel == 1) {
					zoomOutButton.setEnabled(false);
				}
				zoomInButton.setEnabled(true);
				zoomLevelLabel.setText("x" + zoomLevel);
				if (mListener != null) {
					mListener.onZoomChanged(zoomLevel);
				}
			}
		});
		zoomControl.add(zoomOutButton);

		zoomLevelLabel = new JLabel("x1");
		zoomControl.add(zoomLevelLabel);

		zoomInButton = new JButton();
		zoomInButton.setText("+");
		zoomInButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Doubles the level up to 4: from 1, a click gives 2 and enables -, and a second
				// click gives 4 and disables +.
				if (zoomLevel == 4) {
					return;
				}
				zoomLevel = zoomLevel * 2;
				if (zoomLevel == 4) {
					zoomInButton.setEnabled(false);
				}
				zoomOutButton.setEnabled(true);
				zoomLevelLabel.setText("x" + zoomLevel);
				if (mListener != null) {
					mListener.onZoomChanged(zoomLevel);
				}
			}
		});
		zoomControl.add(zoomInButton);
		
		contentPane.add(zoomControl);

		Logger.d(TAG, "Showing the window");
		return contentPane;
	}

	/**
	 * Replaces any earlier listener; passing null turns off all callbacks.
	 */
	public void setOnAppletControlsActionListener(
			OnAppletControlsActionListener listener) {
		this.mListener = listener;
	}
	
	public VideoView getVideoView() {
		return videoView;
	}

}
