/*
 * Pairs a StreamHeader with a payload: each constructor sets either the encoded bytes or a decoded
 * bitmap and leaves the other fields null.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.ipcamapplet.ui.BufferedBitmap;

public class VideoFrame {

	public byte[] data = null;
	public StreamHeader header = null;
	/**
	 * Neither constructor sets this field.
	 */
	public byte[] h264Data = null;
	public BufferedBitmap frame = null;

	public VideoFrame(StreamHeader header, byte[] data) {
		this.header = header;
		this.data = data;
	}

	public VideoFrame(StreamHeader header, BufferedBitmap frame) {
		this.header = header;
		this.frame = frame;
	}

}
