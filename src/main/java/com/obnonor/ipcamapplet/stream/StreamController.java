/*
 * Builds one base address for a camera from a StreamInfo and hands addresses derived from it to a
 * video stream, an audio stream, two talk senders and two mask controllers, all created along with
 * the controller. setStreamInfo gives each of these its address, so it comes before play, talk or
 * the mask controllers are used. play and stop drive video and audio together, with mAudioEnabled
 * deciding whether play starts the audio. Recording sets a flag on both streams and then starts
 * the shared RecordToAVI instance, whose save folder setPath asks the user for.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.ipcamapplet.ui.VideoView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;

/**
 * Owns the streams and mask controllers of one camera and hands them its addresses.
 */
public class StreamController {
	/**
	 * Values of wayToTalk for startAudioCapture and stopAudioCapture; any other value does
	 * nothing.
	 */
	private static final int TALK = 1;
	private static final int DGTALK = 2;
	private static final String AUDIO_API = "/audio/ACAS.cgi";
	private static final String TALK_API = "/dev/speaker.cgi";
	private static final String DGTALK_API = "/dev2/dgtalkie.cgi";
	private static final String MOTION_MASK_API = "/config/motion.cgi";
	private static final String PRIVACY_MASK_API = "/config/privacymask.cgi";

	private VideoStream mVideoStream = new VideoStream();
	private AudioStream mAudioStream = new AudioStream();
	private AudioCapture mAudioCapture = new AudioCapture();
	private AudioDgtalk mAudioDgtalk = new AudioDgtalk();
	private MotionMaskController mMotionMask = new MotionMaskController();
	private PrivacyMaskController mPrivacyMask = new PrivacyMaskController();
	private RecordToAVI mRecorder = RecordToAVI.getInstance();

	/**
	 * Remembered so that play, and so restart, leave the audio off after disableAudio.
	 */
	private boolean mAudioEnabled = true;
	private String mPath = null;

	/**
	 * The password goes into the URLs' user info URL-encoded; UrlUtil and HttpRequest decode it.
	 * The port is named only when it is above 0.
	 */
	public void setStreamInfo(StreamInfo info) throws MalformedURLException {
		StringBuilder base = new StringBuilder(info.isHttps ? "https://" : "http://");
		// A null username leaves out the user info and so the password too; a username with a null
		// password gives "admin@".
		if (info.username != null) {
			base.append(info.username);
			if (info.password != null)
				base.append(":").append(URLEncoder.encode(info.password, StandardCharsets.UTF_8));
			base.append("@");
		}
		base.append(info.address);
		if (info.port > 0)
			base.append(":").append(info.port);

		String baseUrl = base.toString();
		// Only the video stream gets the bare base and the profile id; every other part gets the
		// base with its own fixed path appended.
		mVideoStream.setStreamUrl(baseUrl, info.profileId);
		mAudioStream.setStreamUrl(new URL(baseUrl + AUDIO_API));
		mAudioCapture.setSendAudioUrl(new URL(baseUrl + TALK_API));
		mAudioDgtalk.setSendAudioUrl(new URL(baseUrl + DGTALK_API));
		mMotionMask.setUrl(new URL(baseUrl + MOTION_MASK_API));
		mPrivacyMask.setUrl(new URL(baseUrl + PRIVACY_MASK_API));
	}

	public void setVideoSizeCap(int width, int height) {
		mVideoStream.setVideoSizeCap(width, height);
	}

	public void setVideoTarget(VideoView view) {
		mVideoStream.setVideoTarget(view);
	}

	public void setVideoZoomLevel(int zoomLevel) {
		mVideoStream.setZoomLevel(zoomLevel);
	}

	public void play() {
		mVideoStream.start();
		if (mAudioEnabled)
			mAudioStream.start();
	}

	public void stop() {
		mVideoStream.stop();
		mAudioStream.stop();
	}

	/**
	 * Audio comes back only if it is still enabled, since play checks mAudioEnabled.
	 */
	public void restart() {
		stop();
		play();
	}

	public void enableAudio() {
		mAudioEnabled = true;
		mAudioStream.start();
	}

	public void disableAudio() {
		mAudioEnabled = false;
		mAudioStream.stop();
	}

	public void startAudioCapture(int wayToTalk) {
		if (wayToTalk == TALK)
			mAudioCapture.start();
		else if (wayToTalk == DGTALK)
			mAudioDgtalk.start();
	}

	public void stopAudioCapture(int wayToTalk) {
		if (wayToTalk == TALK)
			mAudioCapture.stop();
		else if (wayToTalk == DGTALK)
			mAudioDgtalk.stop();
	}

	public int isDgtalkConnect() {
		return mAudioDgtalk.isDgtalkConnect();
	}

	public void startRecording() {
		mVideoStream.setRecordState(true);
		mAudioStream.setRecordState(true);
		mRecorder.start();
	}

	public void stopRecording() {
		mVideoStream.setRecordState(false);
		mAudioStream.setRecordState(false);
		mRecorder.stop();
	}

	/**
	 * Asks for the folder that recordings are saved in.
	 */
	public void setPath() {
		JFileChooser chooser = new JFileChooser(mPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Cancelling keeps the previous folder for both mPath and the recorder; until a folder is
		// chosen mPath is null, and the chooser opens in its default folder.
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File folder = chooser.getSelectedFile();
			mPath = folder.getPath();
			mRecorder.setSavePath(mPath);
		}
	}

	public String getPath() {
		return mPath;
	}

	public MotionMaskController getMotionMask() {
		return mMotionMask;
	}

	public PrivacyMaskController getPrivacyMask() {
		return mPrivacyMask;
	}
}
