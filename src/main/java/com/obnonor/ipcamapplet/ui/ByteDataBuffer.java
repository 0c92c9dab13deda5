/*
 * Backs a single-bank byte DataBuffer with a direct ByteBuffer of the same size. The bank argument
 * is ignored. Reads return 0 to 255, and writes keep only the low eight bits.
 */
package com.obnonor.ipcamapplet.ui;

import java.awt.image.DataBuffer;
import java.nio.ByteBuffer;

public class ByteDataBuffer extends DataBuffer {

	private ByteBuffer mByteBuffer = null;

	ByteDataBuffer(int size) {
		super(TYPE_BYTE, size);
		mByteBuffer = ByteBuffer.allocateDirect(size);
	}

	@Override
	public int getElem(int i) {
		return mByteBuffer.get(i) & 0xff;
	}

	@Override
	public int getElem(int bank, int i) {
		return mByteBuffer.get(i) & 0xff;
	}

	@Override
	public void setElem(int i, int val) {
		mByteBuffer.put(i, (byte)val);
	}

	@Override
	public void setElem(int bank, int i, int val) {
		mByteBuffer.put(i, (byte)val);
	}
	
	public ByteBuffer getByteBuffer(){
		return mByteBuffer;
	}

}
