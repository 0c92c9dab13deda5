/*
 * Encodes and decodes the fixed-size binary headers that precede each frame in the camera's audio
 * and video streams. All multi-byte fields are little-endian and go through the putU2/putU4 and
 * getU2/getU4 helpers at fixed byte offsets. readHeader fills a caller's StreamHeader from 40
 * bytes: common fields at offsets 0 to 27, then a video or audio section chosen by the ID at
 * offset 0. writeHeader builds one of three outgoing layouts selected by wayToTalk and writes it
 * in one call; both directions return 0 or a negative ERROR_* code.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.ipcamapplet.stream.StreamHeader.AudioFormat;
import com.obnonor.ipcamapplet.stream.StreamHeader.HeaderType;
import com.obnonor.ipcamapplet.stream.StreamHeader.VideoFormat;
import com.obnonor.ipcamapplet.stream.StreamHeader.VideoFrameType;
import com.obnonor.utils.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.lanlato.utils.Logger;

/**
 * This is a utility class for reading and writing headers of NIPCA streams 
 *
 */
public class NIPCAHeaderRW {
	private static final String TAG = "NIPCAHeaderRW"; 
	
	/**
	 * Negative codes let callers treat any value below 0 as failure, as the audio reader does.
	 */
	public static final int ERROR_STREAM_ERROR 					= -1;
	public static final int ERROR_MALFORMED_HEADER 				= -2;
	public static final int ERROR_WRONG_HEADER_TYPE 			= -3;
	public static final int ERROR_WRONG_DATA_LENGTH 			= -4;
	public static final int ERROR_UNSUPPORTED_VIDEO_FORMAT 		= -5;
	public static final int ERROR_UNSUPPORTED_AUDIO_FORMAT 		= -6;
	public static final int ERROR_UNSUPPORTED_CHANNELS_NUM 		= -7;

	/**
	 * These hex literals have the top bit set, so as ints they are negative; getU4 yields the same
	 * negative values, which is what lets readHeader's comparisons and switch match.
	 */
	private static final int VIDEO_HEADER_ID 		= 0xf5010000;
	static final int AUDIO_HEADER_ID 				= 0xf6010000;
	static final int DGAUDIO_HEADER_ID 				= 0xf7010000;
	/**
	 * Values of writeHeader's wayToTalk argument, selecting the 40-byte audio, 32-byte control or
	 * 40-byte caller-filled layout.
	 */
	static final int TALK 							= 1;
	static final int DGCONTROL 						= 2;
	static final int DGTALK 						= 3;

	/**
	 * @return 0 on success or ERROR_STREAM_ERROR
	 */
	public static int writeHeader(OutputStream os, StreamHeader header, int wayToTalk) {
		byte[] headerBuffer = null;
		if (os == null) {
			Logger.w(TAG, "Failed to write header: stream is null");
			return ERROR_STREAM_ERROR;
		}
		
		// One time reading feeds both time fields: whole seconds since the epoch and the
		// millisecond part in microseconds, so 250 ms becomes 250000.
		Calendar now=Calendar.getInstance();
		if(wayToTalk==TALK){
			// ID, length 40, data length, sequence number, seconds, microseconds and a zero
			// checksum fill offsets 0 to 27; for non-audio types bytes 28 to 39 stay zero from
			// array creation.
			headerBuffer = new byte[40];
			//ulHdr
			putU4(headerBuffer, AUDIO_HEADER_ID, 0);
			//ulHdrLength
			putU4(headerBuffer, 40, 4);
			//ulDataLength
			putU4(headerBuffer, header.dataLength, 8);
			//ulSequenceNumber
			putU4(headerBuffer, header.seqNo, 12);
			//tv_sec
			putU4(headerBuffer, now.getTimeInMillis() / 1000, 16);
			//tv_usec
			putU4(headerBuffer,now.get(Calendar.MILLISECOND) * 1000, 20);
			//ulCheckSum = 0  
			putU4(headerBuffer, 0, 24);
			// audio fields are only written for audio headers
			if ((header.type == HeaderType.AUDIO_HEADER) || (header.type == HeaderType.DGAUDIO_HEADER)) {
				// Format code 1 is the value readAudioHeader maps back to MU_LAW; any other format
				// is written as 0.
				int format=0;
				switch(header.audioFormat){
				case MU_LAW : format=1;break;
				}
				putU2(headerBuffer, format, 28); // audio format 音频格式
				
				putU2(headerBuffer, header.audioChannels, 30); // audio channels
				
				putU2(headerBuffer, header.sampleRate, 32); // sample rate
				
				putU2(headerBuffer, header.bitsPerSample, 34); // bits per sample
				
				putU4(headerBuffer, 0, 36); // reserved
			}
		}else if (wayToTalk==DGCONTROL) {
		// The control layout is 32 bytes: data length is always 1024 and sequence number 0, and
		// header.uControlCode fills the last four bytes at offset 28.
		headerBuffer = new byte[32];	
		//ulHdr
		putU4(headerBuffer, DGAUDIO_HEADER_ID, 0);
		//ulHdrLength
		putU4(headerBuffer, 32, 4);
		//ulDataLength
		putU4(headerBuffer, 1024, 8);
		//ulSequenceNumber
		putU4(headerBuffer, 0, 12);
		//tv_sec
		putU4(headerBuffer, now.getTimeInMillis() / 1000, 16);
		//tv_usec
		putU4(headerBuffer,now.get(Calendar.MILLISECOND) * 1000, 20);
		//ulCheckSum = 0  
		putU4(headerBuffer, 0, 24);
		//uControlCode
		putU4(headerBuffer, header.uControlCode, 28);
		}else if(wayToTalk==DGTALK){
		// Every field except the time stamps and checksum is copied from the header's ul and us
		// fields as given, with no type check.
		headerBuffer = new byte[40];
			//ulHdrID
			putU4(headerBuffer, header.ulHdrID, 0);
			//ulHdrLength
			putU4(headerBuffer, header.ulHdrLength, 4);
			//ulDataLength
			putU4(headerBuffer, header.ulDataLength, 8);
			//ulSequenceNumber
			putU4(headerBuffer, header.ulSequenceNumber, 12);
			//tv_sec
			putU4(headerBuffer, now.getTimeInMillis() / 1000, 16);
			//tv_usec
			putU4(headerBuffer,now.get(Calendar.MILLISECOND) * 1000, 20);
			//ulCheckSum = 0  
			putU4(headerBuffer, 0, 24);
			//usFormat;
			putU2(headerBuffer, header.usFormat, 28); 
			//usChannels
			putU2(headerBuffer, header.usChannels, 30); 
			//usSampleRate
			putU2(headerBuffer, header.usSampleRate, 32);
			//usSampleBits
			putU2(headerBuffer, header.usSampleBits, 34);
			//保留参数
			putU4(headerBuffer, 0, 36); 
				
		}
		
		// Returns 0 only when StreamUtil reports the whole buffer written.
		if(!StreamUtil.writeStream(os, headerBuffer, headerBuffer.length)) {
			Logger.d(TAG, "Failed to write to stream");
			return ERROR_STREAM_ERROR;
		}
		
		return 0; // all correct
	}
	
	/**
	 * @return 0 on success or one of the ERROR_* codes
	 */
	public static int readHeader(InputStream stream, StreamHeader header,byte[] headerBuffer) {
		if(stream == null) {
			Logger.w(TAG, "Failed to read header: stream is null");
			return ERROR_STREAM_ERROR;
		}
		
		// Always consumes exactly 40 bytes, so headerBuffer must hold at least 40; it keeps the
		// raw bytes for the caller afterwards.
		if(!StreamUtil.readStream(stream, headerBuffer, 40, true)) {
			Logger.w(TAG, "Failed to read header: stream error");
			return ERROR_STREAM_ERROR;
		}
		long headerId = getU4(headerBuffer, 0);

		if(headerId != VIDEO_HEADER_ID && headerId != AUDIO_HEADER_ID && StreamUtil.readStream(stream, headerBuffer, 40, false)) {
			Logger.w(TAG, "Malformed Header id");
			return ERROR_MALFORMED_HEADER;
		}
		
		// Header length is only checked to be positive; the 40-byte read is fixed regardless of
		// its value.
		int length = (int)getU4(headerBuffer, 4);
		if(length <= 0) {
			Logger.w(TAG, "Wrong header length");
			return ERROR_MALFORMED_HEADER;
		}
		
		// Zero is rejected along with negatives; values of 2^31 or more turn negative under the
		// int cast and are rejected too.
		header.dataLength = (int)getU4(headerBuffer, 8);
		if(header.dataLength <= 0) {
			Logger.w(TAG, "Wrong data length");
			return ERROR_WRONG_DATA_LENGTH ;
		}
		
		header.seqNo = getU4(headerBuffer, 12);
		header.timeStamp = getU4(headerBuffer, 16);
		header.uTimeStamp = getU4(headerBuffer, 20);
		header.dataCheckSum = getU4(headerBuffer, 24);
		
		int ret = 0;
		// Any other ID leaves header.type unchanged and returns 0.
		switch((int)headerId) {
		case VIDEO_HEADER_ID: 
			ret = readVideoHeader(headerBuffer, 28, header);
			break;
		case AUDIO_HEADER_ID: 
			ret = readAudioHeader(headerBuffer, 28, header);
			break;
		default: break;
		}
		
		return ret;
	}

	private static int readVideoHeader(byte[] buffer, int index, StreamHeader header) {
		header.type = HeaderType.VIDEO_HEADER;
		int codingType = getU2(buffer, index);
		switch(codingType) {
		case 0: 
		case 1: 
			header.videoFormat = VideoFormat.MPEG4;
			header.videoFrameType = VideoFrameType.I_FRAME;
			break;
		case 10:
			header.videoFormat = VideoFormat.H264;
			header.videoFrameType = VideoFrameType.I_FRAME;
			break;
		case 11:
			header.videoFormat = VideoFormat.H264;
			header.videoFrameType = VideoFrameType.P_FRAME;
			break;
		default:
		{
			Logger.w(TAG, "Video is of unsupported format");
			return ERROR_UNSUPPORTED_VIDEO_FORMAT;
		}	
		} 
		
		// Frame rate, width and height follow at 2-byte steps after the coding type; bytes 0x80
		// 0x02 at offset 32 give a width of 640.
		header.frameRate = getU2(buffer, index + 2);
		header.frameWidth = getU2(buffer, index + 4);
		header.frameHeight = getU2(buffer, index + 6);
		
		return 0; // ok
	}

	private static int readAudioHeader(byte[] buffer, int index, StreamHeader header) {
		// The type is set before validation, so an error return still leaves it AUDIO_HEADER.
		header.type = HeaderType.AUDIO_HEADER;
		int format = getU2(buffer, index);
		switch(format) {
		case 1: header.audioFormat = AudioFormat.MU_LAW; break;
		default:
		{
			Logger.w(TAG, "Audio is of unsupported format");
			return ERROR_UNSUPPORTED_AUDIO_FORMAT;
		}
		}
		
		header.audioChannels = getU2(buffer, index + 2);
		// Only mono or stereo passes; any other count returns an error before sample rate and bits
		// are read.
		if(header.audioChannels != 1 && header.audioChannels != 2) {
			Logger.w(TAG, "Audio is of unsupported number of channels");
			return ERROR_UNSUPPORTED_CHANNELS_NUM;
		}
		
		header.sampleRate = getU2(buffer, index + 4);
		header.bitsPerSample = getU2(buffer, index + 6);
		
		return 0; // ok
	}
	
	// little-endian read/write helpers
	static void putU4(byte[] buffer, long value,int index) {
		buffer[index]=(byte) (value & 0xff);
		buffer[index+1]=(byte) ((value >> 8) & 0xff);
		buffer[index+2]=(byte) ((value >>16) & 0xff);
		buffer[index+3]=(byte) ((value >>24) & 0xff);
	}
	static void putU2(byte[] buffer, int value,int index) {
		buffer[index]=(byte) (value & 0xff);
		buffer[index+1]=(byte) ((value >> 8) & 0xff);
	}
	/**
	 * Each byte is masked into its position; because the last term is an int, a top byte of 0x80
	 * or more makes the long result negative.
	 */
	static long getU4(byte[] buffer, int index) {
		long val = 0;
		val |= (buffer[index] & 0xff);
		val |= ((buffer[index + 1]<<8) & 0xff00);
		val |= ((buffer[index + 2]<<16) & 0xff0000);
		val |= ((buffer[index + 3]<<24) & 0xff000000);
		return val;
	}
	
	/**
	 * Bytes 0x40 0x01 read as 0x0140, which is 320.
	 */
	static int getU2(byte[] buffer, int index) {
		int val = 0;
		val |= (buffer[index] & 0xff);
		val |= ((buffer[index + 1]<<8) & 0xff00);
		return val;
	}
	
}
