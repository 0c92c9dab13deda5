/*
 * Drives a native video decoder that writes pixels into two BufferedBitmaps used as front and back
 * buffers. The constructor gives both bitmaps' byte buffers to openDecoder, and decodeFrame
 * decodes each packet into the one at bufferPtr. When the caller isn't drawing, bufferPtr flips so
 * getFrameBuffer returns the newest frame. The native methods are static and take no instance.
 */
package com.obnonor.ipcamapplet.codec;

import com.obnonor.ipcamapplet.stream.StreamHeader;
import com.obnonor.ipcamapplet.stream.VideoFrame;
import com.obnonor.ipcamapplet.ui.BufferedBitmap;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lanlato.utils.Logger;

public class VideoDecoder {

	private final static String TAG = "IPCamVideoDecoder";
	
	private final static int FORMAT_MPEG4 = 1;
	private final static int FORMAT_H264 = 2;
	
	private final static int ERROR_NO_CODEC = -1;
	private final static int ERROR_ALLOC_CODEC_CONTEXT = -2;
	private final static int ERROR_OPEN_CODEC = -3;
	private final static int ERROR_ALLOC_FRAME1 = -4;
	private final static int ERROR_ALLOC_FRAME2 = -5;
	
	private int mVideoWidth;
	private int mVideoHeight;
	
	private BufferedBitmap[] mFrameBuffers = null;
	private ByteBuffer[] mByteBuffers = null;
	
	/**
	 * Index of the back buffer the next decode writes into; getFrameBuffer returns the other one.
	 */
	private int bufferPtr = 0;
	private InputStream mStream = null;
	
	/**
	 * Maps the negative codes from openDecoder to log text; any other value yields plain "Error".
	 */
	private String decoderError(int errCode) {
		String errMsg = "Error";
		
		switch (errCode) {
		case ERROR_NO_CODEC:
			errMsg = "Failed to find compatible codec.";
			break;
			
		case ERROR_ALLOC_CODEC_CONTEXT:
			errMsg = "Failed to allocate codec context.";
			break;
			
		case ERROR_OPEN_CODEC:
			errMsg = "Failed to open codec.";
			break;
			
		case ERROR_ALLOC_FRAME1:
			errMsg = "Failed to allocate frame 1.";
			break;
			
		case ERROR_ALLOC_FRAME2:
			errMsg = "Failed to allocate frame 2.";
			break;
		}
		
		return errMsg;
	}
	
	/*
     * In the static initializer we load the native decoder library,
     * plus its runtime libraries on Windows
     */
	static {
		// os.name is matched case-insensitively on "win"; a library that cannot be found throws
		// UnsatisfiedLinkError, failing class initialization.
		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
			System.loadLibrary("libgcc_s_dw2-1");
			System.loadLibrary("libstdc++-6");
		}
		
		System.loadLibrary("VideoDecoder");
	}

	public VideoDecoder(int videoWidth, int videoHeight, StreamHeader.VideoFormat videoFormat) throws IllegalAccessException {
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		
		Logger.i(TAG, "Actuall future video size: " + videoWidth + ", " + videoHeight);
        
		// The bitmaps exist before openDecoder because the native side receives their byte buffers
		// as decode targets.
		mFrameBuffers = new BufferedBitmap[2];
		mFrameBuffers[0] = BufferedBitmap.constructBitmap(videoWidth, videoHeight);        	
		mFrameBuffers[1] = BufferedBitmap.constructBitmap(videoWidth, videoHeight);
		
		mByteBuffers = new ByteBuffer[2];
		mByteBuffers[0] = mFrameBuffers[0].getByteBuffer();
		mByteBuffers[1] = mFrameBuffers[1].getByteBuffer();
        
        int format;
        switch (videoFormat) 
        {
        case MPEG4:
        	format = FORMAT_MPEG4;
        	break;
        case H264:
        	format = FORMAT_H264;
        	break;
    	// Any format other than MPEG4 falls back to H.264.
    	default:
    		format = FORMAT_H264;
        }
        
        int errCode = 0;
        
        // A negative code aborts construction with IllegalAccessException.
        if ((errCode = openDecoder(videoWidth, videoHeight, format, mByteBuffers)) < 0) {
        	Logger.e(TAG, "Failed to open decoder: " + decoderError(errCode));
        	throw new IllegalAccessException ("Failed to open decoder");
        }
        else {
        	Logger.i(TAG, "Opened decoder and created buffered image");
        }
	}
	
	public boolean decodeFrame(boolean isDrawing, byte[] data, int length, VideoFrame vf, boolean recordState) {
		// Example: with bufferPtr 0 and isDrawing false, the frame lands in buffer 0, bufferPtr
		// becomes 1, and getFrameBuffer returns (1 + 1) % 2 = 0, the new frame. While drawing,
		// bufferPtr stays put so the next decode overwrites the back buffer instead of the one on
		// screen, and the 10 ms sleep slows decoding.
		boolean ok = decode(data, length, bufferPtr);
		
		if (!isDrawing) {
			bufferPtr = (bufferPtr + 1) % 2;
		} else {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		
		return ok;
	}

	public BufferedImage getFrameBuffer() {
		return this.mFrameBuffers[(bufferPtr + 1) % 2];
	}
	
	public void close() {
		// Only the native decoder is released; the bitmaps stay reachable through getFrameBuffer.
		closeDecoder();
	}
	
		
	/*
     * Returns a non-negative value on success, otherwise a negative error code
     */
	private static native int openDecoder(int width, int height, int format, ByteBuffer[] output);

	/*
     * Decodes a frame into the frame buffer selected by bufferPtr
     */
	private static native boolean decode(byte[] data, int length, int bufferPtr);
	
	/*
	 * Closes the native decoder
	 */
	private static native void closeDecoder();
	
	/*
     * Zooms the image data in "in" and stores the result in "out"
     */
	private static native boolean zoom(ByteBuffer in, ByteBuffer out, int x);
}
