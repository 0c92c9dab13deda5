/*
 * Pulls an IP camera's video over HTTP and hands decoded frames to a view. A stream task reads the
 * camera's video configuration, opens the stream URL for the configured codec and profile, and
 * splits the stream into headers and payloads. It puts video frames into a circular buffer and,
 * while recording, also passes them to the recorder. A decode task takes frames from that buffer,
 * builds a decoder sized from the frame header, decodes each frame and passes the image to the
 * view. start() and stop() only fire named events, so the URL, profile and view must be set before
 * start; the two tasks share the buffer, format, size caps, zoom and record flag, and each task's
 * postTask stops the other.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.ipcamapplet.codec.VideoDecoder;
import com.obnonor.ipcamapplet.ui.VideoView;
import com.obnonor.utils.StreamUtil;
import com.obnonor.utils.UrlUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.lanlato.sahttp.HttpRequest;
import org.lanlato.sahttp.HttpRequestHandler;
import org.lanlato.sahttp.HttpResponse;
import org.lanlato.utils.CircularBuffer;
import org.lanlato.utils.Logger;
import org.lanlato.utils.Promise;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

public class VideoStream {
	private static final String TAG = "VideoStream";
	private static final String GET_H264_VIDEO_API = "/video/ACVS-H264.cgi?profileid=";
	private static final String GET_MPEG4_VIDEO_API = "/video/ACVS.cgi?profileid=";
	private static final String GET_CONFIG_VIDEO_API = "/config/video.cgi?profileid=";

	/**
	 * Set by the stream task from the config's codec line and read by the decode task when it
	 * builds a decoder; null until a config read succeeds.
	 */
	private StreamHeader.VideoFormat mStreamFormat = null;

	/**
	 * Upper bound on a header's declared payload length; a larger value is treated as a broken
	 * stream and forces a reconnect.
	 */
	private static final int READ_BUFFER_SIZE = 256 * 1024;	// 256K Buffer
	private static final int BUFFER_READ_SIZE = 48;
	private static final int BUFFER_DECODED_SIZE = 48;
	private static final int DEFAULT_WIDTH_CAP = 320;
	private static final int DEFAULT_HEIGHT_CAP = 240;

	/**
	 * Hand-off between the tasks: the stream task puts frames, the decode task gets them and
	 * treats null as empty.
	 */
	private CircularBuffer<VideoFrame> mBufferRead = null;
	
	private VideoView mVideoTarget = null;
    private RecordToAVI mRecorder;

	private String mBaseUrl = null;
	private int mProfileId = 1;

	
	private VideoStreamThread mStreamThread = null;
	private VideoDecodeThread mDecodeThread = null;
	
	private int mZoomLevel = 1;
	private int mWidthCap = DEFAULT_WIDTH_CAP;
	private int mHeightCap = DEFAULT_HEIGHT_CAP;
	private boolean isDrawing;
	/**
	 * While true, each video frame also goes to the recorder, and the decoder is told recording is
	 * on.
	 */
	private boolean recordState = false;
    public void setRecordState(boolean start){
    	recordState = start;
    }
    public boolean getRecordState(){
        return this.recordState;
    }

	public VideoStream() { 
	    this.mRecorder = RecordToAVI.getInstance();
		mBufferRead = new CircularBuffer<VideoFrame>(
				BUFFER_READ_SIZE, "READ BUF");
		
		// Handlers are registered by event name, so the tasks are created here when start() fires
		// the event, not in start() itself.
		new EventHandler("startVideoStream") {

			@Override
			public void onEvent(String eventName, Object... args) {
				// Start only when all configuration set
				if (mBaseUrl != null && mProfileId != 0 && mVideoTarget != null) {
					// Reached only after setStreamUrl with a nonzero profile and setVideoTarget;
					// otherwise start() does nothing.
					mStreamThread = new VideoStreamThread();
					mStreamThread.start();

					// The decode task keeps this view as mTarget, but task() draws through
					// mVideoTarget, so a later setVideoTarget changes where frames go.
					mDecodeThread = new VideoDecodeThread(mVideoTarget);
					mDecodeThread.start();
				}
			}
			
		};
		
		new EventHandler("stopVideoStream") {

			@Override
			public void onEvent(String eventName, Object... args) {
				if (mStreamThread != null && mStreamThread.isRunning())
					mStreamThread.stopTask();
				
				if (mDecodeThread != null && mDecodeThread.isRunning())
					mDecodeThread.stopTask();
				try {
					// The short pause gives the tasks time to see the stop request before their
					// references are dropped; if the sleep is interrupted, both fields keep their
					// old values.
					Thread.sleep(100);
					mStreamThread = null;
					mDecodeThread = null;
					
					System.gc();
				} catch (InterruptedException e) {
					Logger.w(TAG, "Failed to wait while stopping video stream");
				}	
			}
		};

	}
	
	public void setVideoTarget(VideoView view) {
		mVideoTarget = view;
	}
	
	/**
	 * Requires a started stream: mStreamThread is null before the first start and after stop.
	 */
	public void resetVideoStreamPretask(){
		mStreamThread.preTask();		
	}
	
    public VideoView getVideoTarget() { return mVideoTarget; }
	
	/**
	 * Read when the stream task builds its URLs; the stream task may later replace the profile
	 * with 3.
	 */
	public void setStreamUrl(String url, int profileId) {
		mBaseUrl = url;
		mProfileId = profileId;
	}
	
	public void setZoomLevel(int zoomLevel) {
		mZoomLevel = zoomLevel;
	}
	
	public boolean isRunning() {
		if (mDecodeThread != null && mDecodeThread.isRunning())
			return true;
		else
			return false;
	}
	
	public void start() {
		new Event("startVideoStream").fire();
	}
	
	public void stop() {
		new Event("stopVideoStream").fire();
	}
	
	/**
	 * Caps take effect at the next config read; note the recorder receives height before width.
	 */
	public void setVideoSizeCap(int width, int height) {
		mWidthCap = width;
		mHeightCap = height;
        mRecorder.setDefault(height, width);
	}
	
	/**
	 * Owns the HTTP connection: preTask reads the config and connects, task() reads one header and
	 * payload per call, and a broken header tears down the connection and runs preTask again.
	 */
	private class VideoStreamThread extends Task { 
		private int retry = 0;
		private URL configUrl = null;
		private URL streamUrl = null;
		private InputStream mStream = null;
		
		private boolean mAdjustSize = true;
		private boolean mChangedProfile = false;
		/**
		 * Set by the response-stream listener or by the failure callback; task() idles until it is
		 * true.
		 */
		private boolean mStreamAvailable = false;
		
		private HttpRequest mConnection = null;
		
		private int count = 0;
		
		public VideoStreamThread() {
			setName("VideoStreamThread");
		}
		
		@Override
		public boolean preTask() {
			
			// A config failure without a profile change sleeps 30 ms and fails; if an unknown
			// codec has just switched the profile to 3, the config is read once more against
			// profile 3.
			if (!getVideoConfig()) {
				if (!mChangedProfile) {
					threadSleep(30);
					return false;
				} else {
					// Retry with new profile
					if (!getVideoConfig()) {
						threadSleep(10);
						return false;
					}
				}
			}
			
			// The config may have changed the format or size: the decoder is rebuilt on the next frame.
			if (mDecodeThread != null)
				mDecodeThread.restartDecoder();

			// Initialize HTTP connection
			try {
				// The response body arrives through the listener rather than the return value,
				// which is why task() polls mStreamAvailable.
				mConnection = new HttpRequest(HttpRequestHandler.Method.GET, streamUrl)
					.authenticateFromUrl(true).setOnResponseStreamAvailableListener(new HttpRequest.OnResponseStreamAvailableListener(){
					@Override
					public boolean onResponseStreamAvailable(InputStream stream){
						mStream = stream;
						mStreamAvailable = true;
						return true;
					}
				})
					.execute(new Promise<HttpResponse>(){
					@Override
					public void done(HttpResponse result){
						Logger.d(TAG, "Response: " + result.getStatusLine());
					}
					@Override
					public void fail(Exception err){
						Logger.e(TAG, "Failed to execute request and receive response: " 
								+ err.getMessage());
						// No stream will come: an empty one ends at once, and the task reconnects
						// as it does when a stream breaks.
						if (!mStreamAvailable) {
							mStream = InputStream.nullInputStream();
							mStreamAvailable = true;
						}
					}
				});
				Logger.d(TAG, "Connected...");
				// True means the request was issued, not that the stream is ready.
				return true;
			} catch (UnknownHostException e) {
				Logger.e(TAG, "Failed to find requested host");
				e.printStackTrace();
			} catch (IOException e) {
				Logger.e(TAG, "IO error while executing a reqest");
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		public boolean task() {
			if (!mStreamAvailable) {
				threadSleep(10);
				return true;
			}

			Logger.d(TAG, "----- Frame START ------");
			
			StreamHeader header = new StreamHeader();
			// Scratch space for the raw header bytes read below.
			byte[] headerData = new byte[40];
			
			// Read header
			int ret = NIPCAHeaderRW.readHeader(mStream, header, headerData);
			// Example: a declared length of 300000 exceeds 262144, so the connection is closed and
			// preTask reconnects.
			if (ret < 0 || header.dataLength < 0 || header.dataLength > READ_BUFFER_SIZE) {
				mConnection.close();
				mConnection.end();
				try {
					mStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mStreamAvailable = false;
				mStream = null;
				mConnection = null;
				
				Logger.w(TAG, "Failed to read video frame header!");
				
				// The reconnect result becomes this call's result.
				return preTask();
			}
			
			// A non-video header is logged and its payload is still read, which keeps the stream
			// aligned on the next header; only video payloads are queued and recorded.
			if (header.type != StreamHeader.HeaderType.VIDEO_HEADER) {
				threadSleep(10);				
				Logger.w(TAG, "Read audio header, expected video header");
			}
			
			// If a header of a video frame has good content, parse video frame
			// Even if DataLength is 0, we must read it as a frame
			// FIXME: handle broken payload
			byte[] frameBuffer = new byte[header.dataLength];
			// A short read is logged and the code goes on with whatever the buffer holds.
			if (!StreamUtil.readStream(
					mStream, frameBuffer, header.dataLength, true)) {
				threadSleep(10);
				
				Logger.w(TAG, "Failed to read full video frame: stream error");

			}
			
			if (header.type != StreamHeader.HeaderType.VIDEO_HEADER)
				return true;

			VideoFrame vf = new VideoFrame(header, frameBuffer);
			mBufferRead.put(vf);
		    // Recording takes the raw header and payload, apart from decoding.
		    if(recordState)   	
				mRecorder.putRecordVideoBuffer(header,frameBuffer);
			
			return true;
		}

		@Override
		public void postTask() {
			Logger.d(TAG, "Closing stream thread");
			
			try {
				mConnection.close();
				mConnection.end();
				mStream.close();
			} catch (Exception e) {
				// ignored
			}
			mStreamAvailable = false;
			mStream = null;
			mConnection = null;

			if (mDecodeThread != null && mDecodeThread.isRunning())
				mDecodeThread.stopTask();
		}
		
		public void adjustSize() {
			mAdjustSize = true;
		}
		
		private URL getConfigUrl() {
			URL url = null;
			
			try {
				// For profile 1 the URL ends in "/config/video.cgi?profileid=1"; a malformed base
				// yields null.
				url = new URL(mBaseUrl + GET_CONFIG_VIDEO_API + mProfileId);
			} catch (MalformedURLException e) {
				Logger.e(TAG, "Error setting video config URL.");
			}
			
			return url;
		}
		
		private URL getStreamUrl(StreamHeader.VideoFormat format) {
			URL url = null;
			
			String format_cgi;
			
			// Any format other than MPEG4, null included, picks the H.264 endpoint.
			if (format == StreamHeader.VideoFormat.MPEG4)
				format_cgi = GET_MPEG4_VIDEO_API;
			else
				format_cgi = GET_H264_VIDEO_API;
			
			try {
				url = new URL(mBaseUrl + format_cgi + mProfileId);
			} catch (MalformedURLException e) {
				Logger.e(TAG, "Error setting video config URL.");
			}
			
			return url;
		}
		
		/**
		 * Reads key=value lines: each resolution line sets the view size, and the first codec line
		 * ends the read with its result. With no codec line it returns true and streamUrl keeps
		 * its earlier value; a resolution that is not two integers around x throws an unchecked
		 * exception not caught here.
		 */
		private boolean getVideoConfig() {
			configUrl = getConfigUrl();

			// Get config
			
			// Open an input stream to the config URL
			mStream = UrlUtil.getInputStream(configUrl);
			
			// Reader over the returned config information for parsing
			BufferedReader r = new BufferedReader(new InputStreamReader(mStream));
			
			String line;
			
			// The reader closes the config connection, whatever the outcome.
			try (r) {
				while ((line = r.readLine()) != null) {
					// Lines without "=" are passed over; only the first "=" separates key from
					// value.
					String[] split = line.split("=", 2);
					if (split.length < 2)
						continue;
					
					String key = split[0].trim();
					String val = split[1].trim();
					
					if (key.equalsIgnoreCase("resolution")) {
						// Example: "640x480" splits into 640 and 480.
						String[] resSplit = val.split("[xX]", 2);
						int inW = Integer.parseInt(resSplit[0].trim());
						int inH = Integer.parseInt(resSplit[1].trim());
						
						capVideoSize(inW, inH);
					}
					else if (key.equalsIgnoreCase("codec")) {
						return setVideoFormat(val);
					}
				}
			} catch (IOException e) {
				Logger.e(TAG, "Failed to get video configuration.");
				return false;
			}
			
			return true;
		}
		
		
		private boolean setVideoFormat(String format) {
			// Accepts "H.264", "H264" and "MPEG4" in any case; each sets the format and the
			// matching stream URL.
			if (format.equalsIgnoreCase("H.264") || format.equalsIgnoreCase("H264")) {
				// H.264
				mStreamFormat = StreamHeader.VideoFormat.H264;
				streamUrl = getStreamUrl(mStreamFormat);
				
				Logger.i(TAG, "Stream format: H264");
			}
			else if (format.equalsIgnoreCase("MPEG4")) {
				// MPEG 4
				mStreamFormat = StreamHeader.VideoFormat.MPEG4;
				streamUrl = getStreamUrl(mStreamFormat);
				
				Logger.i(TAG, "Stream format: MPEG4");
			}
			else {
				// No such format: switch to profile 3 once
				if (!mChangedProfile) {
					mChangedProfile = true;
					mProfileId = 3;
				}
				
				return false;
			}
			
			return true;
		}
		
		/**
		 * Clamps each side to its cap, then rebuilds the shorter output side from the input
		 * aspect. Example: 1280x720 with caps 320x240 gives 320 and 240, then height = (int)(320 /
		 * 1.777...) = 180, so 320x180.
		 */
		private void capVideoSize(int inW, int inH) {
			int outW = inW;
			int outH = inH;
			
			double inAspect = (double)inW / inH;
			
			if (inW > mWidthCap)
				outW = mWidthCap;
			
			if (inH > mHeightCap)
				outH = mHeightCap;
			
			if (outW > outH)
				outH = (int)(outW / inAspect);
			else
				outW = (int)(outH * inAspect);

			mVideoTarget.setVideoSize(outW, outH, inW, inH);
		}
	}
	
	private class VideoDecodeThread extends Task {

		private int count = 0;
		/**
		 * Allowed decoder construction failures; the third one ends the task.
		 */
		private int retry = 3;
		private int skip = 3;
		
		private boolean skipToI = false;
		
		private VideoView mTarget = null;
		private VideoDecoder mDecoder = null;
		
		private boolean mRestartDecoder = false;
		
		public VideoDecodeThread(VideoView target) {
			mTarget = target;
			setName("VideoDecodeThread");
		}
		
		@Override
		public boolean preTask() {
			return true;
		}
		
		@Override
		public boolean task() {	
			
			// Get new buffer from buffer
			VideoFrame vf = mBufferRead.get();
			
			if (vf == null) {
				threadSleep(10);
			} else {
				// Set by the stream task after each config read; the decoder is closed here and
				// rebuilt below from this frame's header.
				if (mRestartDecoder) {
					threadSleep(10);
					// Release current decoder
					if (mDecoder != null)
						mDecoder.close();
					mDecoder = null;
					
					mRestartDecoder = false;
				}
				
				// If no decoder has been generated, start a new decoder
				// When mRestartDecoder set to true
				if (mDecoder == null) {
					try {
						threadSleep(10);
						// Size comes from the frame header, format from the shared mStreamFormat.
						mDecoder = new VideoDecoder(
								vf.header.frameWidth, vf.header.frameHeight, mStreamFormat);
						
					} catch (IllegalAccessException e) {
						Logger.e(TAG, "Failed to instantiate decoder: " + e.getMessage());
						
						retry--;
						if (retry == 0)
							return false;
						return true;
					}
				}
				
				StreamHeader.VideoFrameType fType = vf.header.videoFrameType;

				if (skipToI && fType != StreamHeader.VideoFrameType.I_FRAME) {
					threadSleep(10);
					Logger.w(TAG, "Skipping till I frame");
					return true;
				} else {
					skipToI = false;
				}

				// Do the real job allocating buffer and decoding to frame
				Logger.d(TAG, "Decoding frame: " + vf.header.seqNo + ", " + (fType == StreamHeader.VideoFrameType.I_FRAME ? "I" : "P"));

				// Tells the decoder whether the view already has a frame buffer.
				isDrawing = mVideoTarget.mFrameBuffer != null;
				boolean ok = mDecoder.decodeFrame(isDrawing, vf.data, vf.header.dataLength, vf, recordState);
				BufferedImage frame = mDecoder.getFrameBuffer();

				// The view is updated even on a failed decode, with ok passed along.
				mVideoTarget.setFrameBuffer(frame, mZoomLevel, ok);
				
				if (!ok) {
					if (mStreamFormat == StreamHeader.VideoFormat.MPEG4) {
						Logger.w(TAG, "Failed to decode MPEG4 video P frame");
						return true;
					} else {
						Logger.e(TAG, "Failed to decode video frame");
						if (fType == StreamHeader.VideoFrameType.I_FRAME) {
							threadSleep(10);
							return false;
						}
						skip--;
						if (skip == 0) {
							skip = 3;
							skipToI = true;
						}
					}
				}
			}
			
			return true;
		}

		/**
		 * Called from the stream task; the flag takes effect on the next frame taken from the
		 * buffer.
		 */
		public void restartDecoder() {
			mRestartDecoder = true;
		}
		
		@Override
		public void postTask() {
			Logger.d(TAG, "Closing decoding thread");

			if (mDecoder != null)
				mDecoder.close();
			
			mTarget = null;
			mDecoder = null;
			
			// Ending decoding also ends streaming, so neither task runs alone.
			if (mStreamThread != null && mStreamThread.isRunning())
				mStreamThread.stopTask();
		}
	}
	
	/**
	 * Interruption is printed and swallowed, so callers go on as if the full time had passed.
	 */
	public void threadSleep(int time){
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
