/*
 * Mutable header for one stream packet: common fields, then video-only and audio-only fields, then
 * raw protocol-style fields kept alongside. The type field says which part applies, and nothing is
 * validated. RecordToAVI reads videoFormat, videoFrameType, frameRate and both timestamps.
 */
package com.obnonor.ipcamapplet.stream;

public class StreamHeader {
	// common part
	public enum HeaderType {
		AUDIO_HEADER, VIDEO_HEADER, DGAUDIO_HEADER
	};

	public HeaderType type;
	public int dataLength = 0;
	public long seqNo = 0;
	public long dataCheckSum = 0;
	public long timeStamp = 0;
	public long uTimeStamp = 0;

	// Video part
	public enum VideoFormat {
		MPEG4, H264
	};

	public enum VideoFrameType {
		I_FRAME, P_FRAME
	};

	public VideoFormat videoFormat;
	public VideoFrameType videoFrameType;
	public int frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;

	// Audio part
	public enum AudioFormat {
		MU_LAW
	};

	public AudioFormat audioFormat;
	/**
	 * Defaults to one channel; the other numeric fields start at zero.
	 */
	public int audioChannels = 1;
	public int sampleRate = 0;
	public int bitsPerSample = 0;

	/* DataNStuff */
	public long ulHdrID;
	public long ulHdrLength;
	public long ulDataLength;
	public long ulSequenceNumber;
	public long ulTimeSec;
	public long ulTimeUSec;
	public long ulDataCheckSum;
	public long uControlCode;           

	/* Audio Format */
	public short usFormat;
	public short usChannels;
	public short usSampleRate;
	public short usSampleBits;

	/* Video Format */
	public long ulReserved;
}
