/*
 * Plain data holder for one stream's connection target, credentials and profile.
 */
package com.obnonor.ipcamapplet.stream;

public class StreamInfo {
	public boolean isHttps;
	public String address;
	public int port;
	public String username;
	public String password;
	public int profileId;
}
