/*
 * Captures microphone audio and, when a send URL is set, streams it to that URL as encoded packets
 * over an HTTP POST. start and stop only fire named events, and the handlers registered in the
 * constructor do the work: the start handler launches a capture thread and, if a URL is set, a
 * sender thread. The capture thread reads fixed-size frames from the line into the shared circular
 * buffer mBuffer. The sender thread takes frames from it, encodes each one, and writes a stream
 * header followed by the payload to the request stream. setSendAudioUrl must be called before
 * start, because the URL is only read when the threads are created.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.ipcamapplet.codec.AudioCodec;
import com.obnonor.utils.StreamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.lanlato.sahttp.HttpRequest;
import org.lanlato.sahttp.HttpRequestHandler;
import org.lanlato.sahttp.HttpResponse;
import org.lanlato.utils.CircularBuffer;
import org.lanlato.utils.Logger;
import org.lanlato.utils.Promise;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

public class AudioCapture {
	private static final String TAG = "AudioCapture";	
	
	private AudioCaptureThread mCaptureThread = null;
	private SendAudioThread mSendThread = null;
	private URL mSendAudioUrl = null;
	
	/**
	 * 1024 bytes of 16-bit mono audio hold 512 samples, which is 64 ms at 8000 Hz.
	 */
	private int frameSize = 1024;
	/**
	 * 5 frames, or 5120 bytes; this size is only used when the line is reopened after a short
	 * read.
	 */
	private int lineBufferSize = frameSize*5;
		
	/**
	 * Capacity of mBuffer in frames: 48 × 64 ms is about 3 s of audio.
	 */
	private final static int BUFFER_SIZE = 48; 
	private final static int TALK_CGI = 1;
	private final static int DGTALK_CGI = 2;	
	
	/**
	 * Shared by the capture thread, which puts frames, and the sender thread, which gets them.
	 */
	private volatile CircularBuffer<AudioFrame> mBuffer = null;
	private AudioFormat mFormat = null;
	private TargetDataLine mLineIn = null;
	
	public AudioCapture(){
		this.mBuffer = new CircularBuffer<AudioFrame>(BUFFER_SIZE, "AudioCapture.mBuffer");
		// Arguments are sample rate, sample bits, channels, signed and big-endian.
		this.mFormat = new AudioFormat(8000.0f, 16, 1, true, true); // Big endian, Signed
		
		new EventHandler("startCapture"){
			@Override public void onEvent(String eventName, Object... args) {
				// New threads are made only while no capture thread is referenced, so a repeated
				// start before stop does nothing.
				if(mCaptureThread == null){
					mCaptureThread = new AudioCaptureThread("mCaptureThread");    	        
	    	        mCaptureThread.setPriority(Thread.NORM_PRIORITY-2);
	    	        mCaptureThread.start();
	    	        
	    		    // Without a URL, audio is captured into mBuffer but nothing reads it.
	    		    if (mSendAudioUrl != null) {
	    		    	mSendThread = new SendAudioThread(mSendAudioUrl, "mSendThread");
	    		    	mSendThread.setPriority(Thread.NORM_PRIORITY-2);
	    		    	mSendThread.start();
	    		    }    	        
				}
			}    		
    	};
    	
    	new EventHandler("stopCapture"){
			@Override public void onEvent(String eventName, Object... args) {
				// A capture thread that has ended on its own is stopped all the same, so that its
				// sender stops and a later start creates fresh threads.
				if(mCaptureThread != null){
					mCaptureThread.stopTask();
					if ((mSendThread != null) && mSendThread.isRunning())
						mSendThread.stopTask();

					// The handler blocks for about 2.5 s: 200 ms before the references are
					// cleared, then another 2300 ms before the garbage collector is requested.
					try {
						Thread.sleep(200);
						mCaptureThread = null;
						mSendThread = null;	
						Thread.sleep(2300);
						System.gc();
					}catch(InterruptedException ex){
						Logger.w(TAG, "Failed to wait while stopping capture");
					}
				}			
			}    		
    	};
		
	}
		
	public void setSendAudioUrl(URL sendAudioUrl){
		this.mSendAudioUrl = sendAudioUrl;
	}
	
	public URL getSendAudioUrl(){
		return this.mSendAudioUrl;
	}
	
	public void start(){    	   	
		new Event("startCapture").fire();
	}
	
	public void stop(){
		new Event("stopCapture").fire();
	}
	
	/**
	 * Returns false once stop has cleared the reference, even though the thread itself may still
	 * be finishing.
	 */
	public boolean isCapturing(){
		if(this.mCaptureThread != null)
			return this.mCaptureThread.isRunning();
		
		return false;
	}
	
	public class AudioCaptureThread extends Task{	    
	    
		public AudioCaptureThread(String name){    	    		
	        	setName(name); 	        	 	        	
	    }
		
	    @Override
		public boolean preTask(){
			try{
				mLineIn = AudioSystem.getTargetDataLine(mFormat);
				mLineIn.open(mFormat);
			}catch(LineUnavailableException ex){
				Logger.e(TAG, "LineIn of specified format is unavailable");
				return false;
			}
			
			mLineIn.start();
			return true; 
		}
		
		@Override
		public boolean task(){
			// A new array for each frame; after a short read its trailing bytes stay zero, which
			// is silence.
			byte[] aRawBuf = new byte[frameSize];
			Arrays.fill(aRawBuf, (byte)0x00);
			
			int bytesWritten = mLineIn.read(aRawBuf, 0, frameSize);
			AudioFrame af = new AudioFrame(new StreamHeader(), aRawBuf);
			
			// The frame is queued even after a short read, so the sender's packet count stays
			// steady.
			mBuffer.put(af);
			
			if(bytesWritten < frameSize){
				// Something bad happened
				Logger.i(TAG, "bytesWritten < frameSize");
				// Recovery reopens the line with lineBufferSize and restarts it if it is inactive.
				// The task ends only if the reopen fails.
				if(!mLineIn.isOpen()){										
					try {
						Logger.i(TAG, "mLineIn not open");								
						mLineIn.open(mFormat, lineBufferSize); // Re-open it								
					} catch (LineUnavailableException ex) {
						Logger.e(TAG, "Failed to bring up LineIn of specified format after an error");								
						return false;
					}									
				}
								
				if(!mLineIn.isActive()){
					mLineIn.start();
				}
			}
			
			return true;
		}
	    
		@Override
		public void postTask(){
			// Flushed before the drain, which would otherwise wait for data that no one reads.
			mLineIn.stop();
			mLineIn.flush();
			mLineIn.drain();
			mLineIn.close();
			mLineIn = null;					
		}
	} 
	
	private class SendAudioThread extends Task 
	{        
		/**
		 * Counts payload write failures over the whole task. Successes do not reset it, so the
		 * fifth failure ends the task.
		 */
		private int retry = 5;
		private URL mUrl = null;
	    private HttpRequest mConnection = null;
        private volatile OutputStream mAudioSendingStream = null;
        private AudioCodec mCodec = null;
        private byte[] encodedData = null;
        private int encodedFrameSize = 0;
        /**
         * Becomes the header sequence number, starting at 1 and rising by one per packet.
         */
        private int frameCounter = 1;
        private volatile boolean mStreamAvailable = false;

        public SendAudioThread(URL url, String name) { 
	    	this.mUrl = url;    	    	
	    	setName(name);    	    	
	    }
	    
	    @Override
		public boolean preTask(){
	    	// Each 16-bit sample becomes one byte, so 1024 input bytes give 512 encoded bytes,
	    	// matching bitsPerSample 8.
	    	this.encodedFrameSize = frameSize/2;
            this.mCodec = new AudioCodec();
            this.encodedData = new byte[this.encodedFrameSize];
	    	
	    	try {
                // The request body stream arrives later through the listener. The listener stores
                // the stream before it sets mStreamAvailable, so task sees the stream once the
                // flag is true.
                this.mConnection = new HttpRequest(HttpRequestHandler.Method.POST, mUrl)
                	.authenticateFromUrl(true)
                    .setHeader("Content-Length", "0")
                    .setHeader("Content-Type", "audio/ACAS")
                    .setHeader("Connection", "Keep-Alive")
                    .setOnRequestStreamAvailableListener(new HttpRequest.OnRequestStreamAvailableListener() {					
						@Override
						public boolean onRequestStreamAvailable(OutputStream os) {
							mAudioSendingStream = os;
							mStreamAvailable = true;
							return true;
						}
					})
					.execute(new Promise<HttpResponse>(){
						@Override
						public void fail(java.lang.Exception e) {
							Logger.e(TAG, "Failed to execute request and receive response: " + e.getMessage());
							// No request stream will come: the task ends.
							stopTask();
						}

						@Override
						public void done(HttpResponse response) {
							Logger.i(TAG, "Response: " + response.getStatusLine());
						}						
					});
	    			    	    	
                Logger.i(TAG, "Connected...");
                
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
	    	
	    	Logger.d(TAG, "Ready to send audio packets");
	    	
	    	return true;
	    }
	    
	    @Override
		public boolean task(){
	    	// Polls every 10 ms and keeps the task going until the request stream has arrived.
	    	if(!this.mStreamAvailable){
            	try{
            		Thread.sleep(10);
            	}catch(Exception ex){}
	    		return true;
	    	}
	    	
	    	// The flag is set but no stream was delivered, so the task ends.
	    	if (this.mAudioSendingStream == null){
            	try{
            		Thread.sleep(10);
            	}catch(Exception ex){}
	    		return false;
            }
	    	
	    	// A null result means mBuffer is empty; the task waits 10 ms and tries again.
	    	AudioFrame af = mBuffer.get();	    	
	    	if(af==null){	    		
            	try{
            		Thread.sleep(10);
            	}catch(Exception ex){}
	    		return true;
	    	}
	    		    		
	    	// Encodes frameSize bytes of af.data into the first encodedFrameSize bytes of
	    	// encodedData.
	    	mCodec.encode(af.data, 0, frameSize, encodedData, 0);
	    	
        	Logger.d(TAG, "Create packet " + this.frameCounter);

            // create stream header
            StreamHeader header = new StreamHeader();
	        header.type = StreamHeader.HeaderType.AUDIO_HEADER;
	        header.dataLength = this.encodedFrameSize;
	        header.seqNo = this.frameCounter;
	        header.audioFormat = StreamHeader.AudioFormat.MU_LAW;
	        header.sampleRate = 8000;
	        header.audioChannels = 1;
	        header.bitsPerSample = 8;
    		// A failed header write is only logged, and the payload is still written after it.
    		if (NIPCAHeaderRW.writeHeader(mAudioSendingStream, header, NIPCAHeaderRW.TALK) != 0) {
    			try{
	        		Thread.sleep(1);	
	        	}catch(Exception ex){}
    			Logger.w(TAG, "Failed to send packet header");    			
    		}else{
    			Logger.d(TAG, "send header " + this.frameCounter);    			
    		}
        	
        	if (!StreamUtil.writeStream(this.mAudioSendingStream, this.encodedData, this.encodedFrameSize)) {
        		Logger.w(TAG, "Failed to send packet");	                            	                        	
	        	try{
	        		Thread.sleep(1);
	        	}catch(Exception ex){}
                this.retry--;
	    		if(this.retry==0){
	    			return false;
	    		}
            }else{
            	Logger.d(TAG, "Send packet " + this.frameCounter);				    			
    		}
        	
        	// Each packet is flushed on its own after a 1 ms pause, and any error is only printed.
        	try{
        		Thread.sleep(1);
        		this.mAudioSendingStream.flush();
        	} catch(Exception ex) {
        		ex.printStackTrace();
        	}
        	
            this.frameCounter++;						

	    	return true;
	    }
	    
	    @Override
		public void postTask(){
	    	try {
				// The stream is null when it never arrived; it is flushed before it is closed.
				if (this.mAudioSendingStream != null) {
					this.mAudioSendingStream.flush();
					this.mAudioSendingStream.close();
				}
				// The connection is closed and ended whether or not a stream ever arrived.
				this.mConnection.close();
				this.mConnection.end();
			} catch (IOException e) {
				Logger.w(TAG, "Failed to properly close sending audio stream");
			}
        	
        	this.mAudioSendingStream = null;
        	this.mConnection = null;
            this.frameCounter = 1;
	    }
	} 
}
