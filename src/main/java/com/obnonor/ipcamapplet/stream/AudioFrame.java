/*
 * Carries one audio frame as raw bytes or 16-bit samples with its stream header; the unused form
 * stays null.
 */
package com.obnonor.ipcamapplet.stream;

public class AudioFrame {
	public byte[] data = null;
	public short[] frame = null;
	public StreamHeader header = null;
	public AudioFrame(StreamHeader header, byte[] data) {
		this.header = header;
		this.data = data;
	}
	public AudioFrame(StreamHeader header, short[] frame) {
		this.header = header;
		this.frame = frame;
	}
}
