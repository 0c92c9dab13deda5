/*
 * Plays a network audio stream with two worker tasks joined by a 64-frame circular buffer. A
 * reader task opens the URL, reads each 40-byte header and its encoded payload, queues the frame
 * and, when recording is on, hands it to the recorder. A decode task takes frames from the buffer,
 * decodes them and plays the result. start and stop only fire events; the handlers create or stop
 * both tasks, and each task's postTask stops the other. setStreamUrl must be called before start,
 * because the start handler does nothing while the URL is null.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.ipcamapplet.codec.AudioCodec;
import com.obnonor.utils.StreamUtil;
import com.obnonor.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.lanlato.utils.CircularBuffer;
import org.lanlato.utils.Logger;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

/**
 * General frame-based audio stream.
 */
public class AudioStream {
	private static final String TAG = "AudioStream"; 
	private static final int BUFFER_SIZE = 64; 
	private static final int MAX_FRAME_LENGTH = 1024; // encoded bytes per frame; each decodes to two output bytes
	/**
	 * Carries decoded-to-be frames from the reader task to the decode task; put and get are called
	 * from different threads.
	 */
	private CircularBuffer<AudioFrame> mBuffer = null;
	private URL mStreamUrl = null;
	private boolean recordState = false;
	
	private AudioStreamThread mStreamThread = null;
	private AudioDecodeThread mDecodeThread = null; 
	
	private RecordToAVI mRecorder;
	
	public AudioStream() {
		mBuffer = new CircularBuffer<AudioFrame>(BUFFER_SIZE);
		new EventHandler("startAudioStream") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// Both tasks are created fresh on every start; without a URL neither is started.
				if(mStreamUrl != null) {
					mStreamThread = new AudioStreamThread();
					mStreamThread.start();
					mDecodeThread = new AudioDecodeThread();
					mDecodeThread.start();
				}				
			}
		};
		
		new EventHandler("stopAudioStream") {
			
			@Override
			public void onEvent(String eventName, Object... args) {
				// Only a task that is still running is asked to stop. The fields are cleared
				// between two pauses, so isRunning then reports false and a later start builds new
				// tasks.
				if((mStreamThread != null && mStreamThread.isRunning()) || (mDecodeThread != null && mDecodeThread.isRunning())) {
					if(mStreamThread != null && mStreamThread.isRunning()) mStreamThread.stopTask();
					if(mDecodeThread != null && mDecodeThread.isRunning()) mDecodeThread.stopTask();
					try {
						Thread.sleep(200);
						mStreamThread = null;
						mDecodeThread = null;
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Logger.w(TAG, "Failed to wait while stopping audio stream");
					}
				}
			}
		};
	}
	
	public void setStreamUrl(URL url) {
		mStreamUrl = url;
	}
	
	public URL getStreamUrl() {
		return mStreamUrl;
	}
	/*设置录像开关
	 * */
	public void setRecordState(boolean start){
		// The reader task checks this flag on every frame; the recorder reference is fetched here,
		// so it must be set before frames are recorded.
		this.recordState=start;
		this.mRecorder=RecordToAVI.getInstance();
	}
	public void start() {
		new Event("startAudioStream").fire();
	}
	
	public void stop() {
		new Event("stopAudioStream").fire();
	}
	
	/**
	 * Reflects the decode task alone: true while it exists and runs, whatever the reader task's
	 * state.
	 */
	public boolean isRunning() {
		if(mDecodeThread != null && mDecodeThread.isRunning()) {
			return true;
		}
		
		return false;
	}
	
	private class AudioStreamThread extends Task {

		private int retry = 0;
		private InputStream mStream = null;
		
		public AudioStreamThread() {
			setName("AudioStreamThread");
		}
		
		@Override
		public boolean preTask() {
			
			// Opens the connection once per task run; a null stream makes preTask report failure
			// and nothing is read.
			mStream = UrlUtil.getInputStream(mStreamUrl);
			if(mStream == null) {
				Logger.e(TAG, "Error getting correct response from input URL");
				return false;
			}
			
			return true;
		}

		@Override
		public boolean task() {
			Logger.d(TAG, "----- Audio Frame START ------");
			StreamHeader header = new StreamHeader();
			// 40 bytes matches the fixed header size that readHeader always reads into this
			// buffer.
			byte[] headerData = new byte[40];
			int ret = NIPCAHeaderRW.readHeader(mStream, header,headerData); 
			// Any negative ERROR_* code from readHeader, such as an unsupported audio format,
			// drops this frame after a 30 ms pause.
			if(ret < 0) {
				Logger.w(TAG, "Failed to read audio frame header!");
				try {
					Thread.sleep(30);
				} catch (Exception e) {
					
				}
				return false;
			}
			// A frame whose header is not audio is rejected here before its payload is read.
			if(header.type != StreamHeader.HeaderType.AUDIO_HEADER) {
				Logger.w(TAG, "Read video header, expected audio header");
				try {
					Thread.sleep(30);
				} catch (Exception e) {
				}
				return false;
			}
			
			// decodedFrame holds exactly MAX_FRAME_LENGTH * 2 bytes, so a 1024-byte frame decodes
			// to 2048 bytes and just fits; anything larger is refused here.
			if(header.dataLength > MAX_FRAME_LENGTH) {
				Logger.w(TAG, "Audio frame length exceeds decode buffer: " + header.dataLength);
				return false;
			}
			
			byte[] frameBuffer = new byte[header.dataLength];
			// Reads exactly dataLength bytes, which keeps the stream aligned on the next header; a
			// short read fails the frame.
			if(!StreamUtil.readStream(mStream, frameBuffer, header.dataLength, true)) {
				Logger.w(TAG, "Failed to read full audio frame: stream error");
				return false;
			}
			
			AudioFrame af = new AudioFrame(header, frameBuffer);
			mBuffer.put(af);
			if(recordState){
				// The recorder gets the same header and encoded bytes as the decoder, before any
				// decoding.
				mRecorder.putRecordAudioBuffer(header, frameBuffer);
			}
			
			return true;
		}

		@Override
		public void postTask() {
			
			try {
				mStream.close();
			} catch (IOException e) {
				Logger.w(TAG, "Failed to properly close video stream: " + e.getMessage());
			}
			
			// Ending the reader also stops the decode task.
			if(mDecodeThread != null && mDecodeThread.isRunning()) {
				mDecodeThread.stopTask();
			}
		}
		
	}

	// Decode thread
	private class AudioDecodeThread extends Task {

		private AudioCodec mCodec = null;
		private byte[] decodedFrame = null;
		
		public AudioDecodeThread() {
			setName("AudioDecodeThread");
		}
		
		@Override
		public boolean preTask() {
			// Codec and output buffer are created on each task start, so each run begins with a
			// fresh codec.
			mCodec = new AudioCodec();
			decodedFrame = new byte[MAX_FRAME_LENGTH * 2]; // output buffer for decoded samples
			return true;
		}

		@Override
		public boolean task() {
			try {
				// Each pass waits 120 ms before taking a frame; an empty buffer adds another 100
				// ms.
				Thread.sleep(120);
			} catch(Exception e) {}
			
			AudioFrame af = mBuffer.get();
			if(af != null) {
				// Decoded output is twice the input length: a 320-byte frame plays 640 bytes from
				// decodedFrame.
				mCodec.decode(af.data, 0, af.data.length, decodedFrame, 0);
				mCodec.playFrame(decodedFrame, 0, af.data.length * 2);
			} else {
				try {
					Thread.sleep(100);
				} catch(Exception e) {}
			}
			
			return true;
		}

		@Override
		public void postTask() {
			// Ending the decode task also stops the reader.
			if(mStreamThread != null && mStreamThread.isRunning()) {
				mStreamThread.stopTask();
			}
		}
	
	}
	
}
