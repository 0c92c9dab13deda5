/*
 * Declares the controls a camera viewer exposes to its host page: restarting the stream with new
 * connection settings, playback, zoom, two kinds of talk, mute, motion and privacy mask editing,
 * fullscreen, a recording path and recording to AVI.
 */
package com.drarano.ipcamapplet;

public interface IPCamApi {
	public boolean restart(String cameraAddress, String cameraUsername, String cameraPassword, int profileId, int videoCapWidth, int videoCapHeight);
	public void    play(boolean play);
	public void    zoom(int zoomLevel);
	public void    talk(boolean talk);	
	/**
	 * Unlike talk, this returns an int status; the applet implementation starts capture only when
	 * that status is 0.
	 */
	public int   setDgtalk(boolean talk);
	public void    mute(boolean mute);
	public void    showMotionMask();
	public void    saveMotionMask(boolean enable, int sensitivity, int percentage);
	public void    hideMotionMask();
	public void    showPrivacyMask();
	public void    savePrivacyMask();
	public void    enablePrivacyMask(boolean enabled);
	public boolean isPrivacyMaskEnabled();
	public void    resetPrivacyMask();
	public void    hidePrivacyMask();
	public void	   restorePrivacyMask();
	public void    setFullscreen(boolean fullscreen);
	public void	   setPath();
	public String  getPath();
	public void    recordToAVI(boolean start);
}
