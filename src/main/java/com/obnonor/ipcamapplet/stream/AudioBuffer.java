package com.obnonor.ipcamapplet.stream;

import java.util.Arrays;

/**
 * Ring of mNumFrames fixed-size frames; one writer and one reader share only mWriteOffset and
 * mAvailable under mOffsetLock, while frame bytes are copied outside the lock.
 */
public class AudioBuffer {	
	public AudioBuffer(int frameSize, int numFrames){
		this.mFrameSize = frameSize;
		this.mNumFrames = numFrames;
		this.mBufferSize = this.mFrameSize * this.mNumFrames;
		this.mBuffer = new byte[this.mBufferSize];
	}
	
	/**
	 * Read data from an input source into next available frame in this buffer
	 * If the input source returned a value less than frame size, then silence
	 * is padded to the end of frame.
	 *    
	 * @param input
	 * 		Input source, could be an microphone or AudioInputStream
	 * @return
	 * 		The number of bytes wrote to this buffer from input source
	 */
	public int writeFrom(DataInput input){
		
		int start = this.mWriteOffset*this.mFrameSize;
		int count = this.mFrameSize;
		this.mLastTimeBytesWritten = input.read(this.mBuffer, start, count);		

		// Keeps reading until the frame is full; a zero return ends the loop, and the rest of the
		// frame is then zero-filled as silence.
		while(this.mLastTimeBytesWritten < this.mFrameSize){
			int bytesReadSubfix = input.read(this.mBuffer, 
											 start+this.mLastTimeBytesWritten, 
											 this.mFrameSize-this.mLastTimeBytesWritten);
			if(bytesReadSubfix==0)
				break;
			
			this.mLastTimeBytesWritten += bytesReadSubfix;
		}
		
		if(this.mLastTimeBytesWritten < this.mFrameSize)
			Arrays.fill(this.mBuffer, start+this.mLastTimeBytesWritten, start+this.mFrameSize, (byte)0x00);
		
		synchronized(this.mOffsetLock){
			// Increment this.mWriteOffset cyclically by one
			this.mWriteOffset = (this.mWriteOffset+1) % this.mNumFrames;
			// mAvailable is capped at mNumFrames-1, so once full the writer overwrites the oldest
			// frame instead of blocking; with 4 frames at most 3 stay readable.
			if(this.mAvailable<(this.mNumFrames-1))
				this.mAvailable++;
		}	
		
		return this.mLastTimeBytesWritten;
	}
	
	/**
	 * Write data of the next unread frame to an output source from this buffer
	 * 
	 * @param output
	 * 		Output source, could be an speaker or AudioOutputStream
	 * @return
	 * 		The number of bytes read from this buffer to output source
	 */
	public int readTo(DataOutput output){
		
		this.mLastTimeBytesRead = 0;		
		
		synchronized(this.mOffsetLock){
			if(this.mAvailable>0){	// Read whenever this.mAvailable has at least one unread frame
				// Set pointer to the oldest unread frame
				int lastReadOffset = mod(this.mWriteOffset-this.mAvailable, this.mNumFrames);
				int start = lastReadOffset * this.mFrameSize;
				
				// For the most recently written frame, read only as many bytes as
				// were last written; otherwise read the whole frame.
				int count = (this.mAvailable==1) ? this.mLastTimeBytesWritten : this.mFrameSize;
				// The first write passes the full frame size, while the loop below keeps writing
				// until count bytes have gone out.
				this.mLastTimeBytesRead = output.write(this.mBuffer, start, this.mFrameSize);
				
				while(this.mLastTimeBytesRead < count){
					int bytesWrittenSubfix = output.write(this.mBuffer, start+this.mLastTimeBytesRead, count-this.mLastTimeBytesRead);
					if(bytesWrittenSubfix==0)
						break;
					
					this.mLastTimeBytesRead += bytesWrittenSubfix;
				}
				
				if(this.mAvailable>0)
					this.mAvailable--;
			}									
		}	
		
		return this.mLastTimeBytesRead;
	}	
	
	/**
	 * Unlike %, the result is never negative for positive b; mod(-1, 4) is 3, where -1 % 4 is -1.
	 */
	private int mod(int a, int b){
		return (a % b + b) % b;
	}
	
	private int mFrameSize = 0;
	private int mNumFrames = 0;
	private int mWriteOffset = 0;
	private int mAvailable = 0;
	private byte[] mBuffer = null;	
	private int mBufferSize = 0;
	private int mLastTimeBytesWritten = 0;
	private int mLastTimeBytesRead = 0;
	private Object mOffsetLock = new Object();
	
	public interface DataInput{
		public int read(byte[] buf, int start, int count);		
	};
	
	public interface DataOutput{
		public int write(byte[] buf, int start, int count);		
	};
}
