/*
 * Builds a panel that holds only the video view and forwards the view's size changes to an
 * optional listener, without the new width and height. createUI must run before getVideoView
 * returns anything but null.
 */
package com.obnonor.ipcamapplet.ui;

import java.awt.Container;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.lanlato.utils.Logger;

public class ViewerUIApplet {
	
	private static final String TAG = "IPCamUI";
	private static final int TALK = 1;
	private static final int DGTALK = 2;

	private VideoView videoView;

	private JButton talkButton;

	private boolean isTalking = false;
	private  int wayToTalk = 0;
	
	public interface OnSizeChangeListener {
		public void onSizeChanged();
		public void onTalk(boolean isTalking,int way);
	}
	
	private OnSizeChangeListener mListener;

	public Container createUI() {
		final JPanel contentPane = new JPanel();

		contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));

		videoView = new VideoView(320, 240);
		videoView.setOnSizeChangedListener(new VideoView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int width, int height) {
				// mListener is read at each change, so setOnSizeChangeListener may be called
				// before or after createUI.
				if (mListener != null) {
					mListener.onSizeChanged();
				}
			}
		});
		contentPane.add(videoView, "Center");

		Logger.d(TAG, "Showing the window");
		return contentPane;
	}

	public void setOnSizeChangeListener(
			OnSizeChangeListener listener) {
		this.mListener = listener;
	}
	
	public VideoView getVideoView() {
		return videoView;
	}

}
