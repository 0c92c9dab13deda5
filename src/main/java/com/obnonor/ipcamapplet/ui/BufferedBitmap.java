/*
 * Builds an RGB image whose pixels sit in a direct NIO byte buffer, so code holding that buffer
 * can write pixels that the image then shows. constructBitmap wires a three-byte interleaved
 * sample model, an sRGB color model and a ByteDataBuffer into one raster, and keeps the buffer so
 * getByteBuffer can hand it out. copyTo and copyBufferedImage copy pixels out through the raster.
 */
package com.obnonor.ipcamapplet.ui;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class BufferedBitmap extends BufferedImage {

	private ByteDataBuffer mByteDataBuffer = null;

	public static BufferedBitmap constructBitmap(int width, int height){
		// Three bytes per pixel, at offsets 0, 1 and 2. For 640x480 the row stride is 1920 and the
		// buffer holds 921600 bytes. Pixel (x, y) starts at y*1920 + x*3.
		final int pixelStride = 3;
		final int scanlineStride = width * pixelStride;
		final int[] bandOffsets = new int[3];
		bandOffsets[1] = 1;
		bandOffsets[2] = 2;
		final int bufferSize = (width * height) * pixelStride;
		ComponentColorModel cm = new ComponentColorModel(
    	         ColorSpace.getInstance(ColorSpace.CS_sRGB), false, 
    	         false, Transparency.OPAQUE,
    	                             DataBuffer.TYPE_BYTE);
        ByteDataBuffer buf = new ByteDataBuffer(bufferSize);
        ComponentSampleModel sm = new ComponentSampleModel (
                           DataBuffer.TYPE_BYTE,
                           width, height,
                           pixelStride,
                           scanlineStride,
                           bandOffsets);
        WritableRaster wr = Raster.createWritableRaster(sm, buf, new Point(0, 0));
        BufferedBitmap bitmap = new BufferedBitmap(cm, wr, false, new Hashtable<Object, Object>());
        // Set after construction because the private constructor only receives the raster;
        // getByteBuffer needs it.
        bitmap.mByteDataBuffer = buf;
		return bitmap;
	}
	
	public void copyTo(BufferedBitmap bitmap){
		copyData(bitmap.getRaster());
	}
	
	public BufferedImage copyBufferedImage(){
		ColorModel cm = getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        // copyData(null) makes a new raster, so the returned image does not share the direct
        // buffer.
        WritableRaster raster = copyData(null);
        return new BufferedImage (cm, raster, isAlphaPremultiplied, null);
	}

	private BufferedBitmap(ColorModel colormodel, WritableRaster writableraster, boolean premultiplied, Hashtable<?, ?> properties) {
		super(colormodel, writableraster, premultiplied, properties);
	}
	
	public ByteBuffer getByteBuffer() {
		return mByteDataBuffer.getByteBuffer();
	}
}
