/*
 * Converts between 16-bit big-endian signed PCM and 8-bit mu-law, and plays PCM through a Java
 * Sound Clip. encode sign-extends each byte pair and maps it through toUlaw. decode maps each byte
 * through ulawToLinear and writes two big-endian bytes, the layout playFrame opens.
 */
package com.obnonor.ipcamapplet.codec;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

import org.lanlato.utils.Logger;

public class AudioCodec {
	
	private static final String TAG = "MuLawCodec";
	
	private static final int uBIAS = 0x84;
	private static final int uCLIP = 32635;
	private static final int ACLIP = 31744;
	private static final int maxSample = 8031;
	
	private static final int[] exp2 = {
		   	0, uBIAS, 3 * uBIAS, 7 * uBIAS, 15 * uBIAS, 31 * uBIAS, 63 * uBIAS, 127 * uBIAS
	};
	
	private static final int[] exp_lut =
	{
	  0,0,1,1,2,2,2,2,3,3,3,3,3,3,3,3,
	  4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,
	  5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,
	  5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,
	  6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
	  6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
	  6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
	  6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
	  7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7
	};
	
	private static byte toUlaw (int sample) {  		  
		int sign, exponent, mantissa;

        // The shift moves bit 15 into bit 7, so a negative input such as -1000 gets sign 0x80 and
        // is negated to its magnitude.
        sign = sample >> 8 & 0x80;
        if (sign != 0)
        	sample = - sample;

        // Clamping bounds the biased magnitude to what the three-bit exponent and four-bit
        // mantissa can hold; it also caps -32768, whose magnitude exceeds uCLIP.
        if (sample > uCLIP) sample = uCLIP;

        /*  Convert from 16 bit linear to ulaw.                  */
        sample = sample + uBIAS;
        // Bits 7 to 14 of the biased magnitude index exp_lut, and the mantissa is then the four
        // bits starting at bit exponent plus 3.
        exponent = exp_lut [sample >> 0x07 & 0xFF];

        mantissa = sample >> (exponent + 3) & 0x0F;
        // Sign, exponent and mantissa fill bits 7, 6-4 and 3-0, and the byte is inverted, which
        // ulawToLinear undoes first.
        return (byte) ~ (sign | (exponent << 0x04) | mantissa);
	}
	
	private static double ulawToDouble(byte u_val) {
		return ((double)(ulawToLinear(u_val))) / uCLIP;
	}	
	
	/**
	 * Example: 0xFF inverts to 0, giving 132 - 132 = 0, while 0x00 inverts to 0xFF, giving ((15 <<
	 * 3) + 132) << 7 = 32256 and, with the sign bit set, 132 - 32256 = -32124.
	 */
	private static int ulawToLinear (byte u_val) {
		u_val = (byte) ~(u_val);
		
	    int t = ((u_val & 0xf) << 3) + uBIAS;     // Fraction (d by exp)
	    t <<= (u_val & 0x70) >> 4;                  // No need for scaling
	    return ((u_val & 0x80) != 0) ? (uBIAS - t) : (t - uBIAS);
	}
  
	/**
	 * encode @pcmLength bytes from @pcmBuffer (16 bit PCM) into
	 * @mulawBuffer (8 bit mu-law PCM)
	 */
	public boolean encode(byte[] pcmBuffer, int pcmOffset, int pcmLength, byte[] mulawBuffer, int mulawOffset) {
		// Two input bytes make one output byte, so 320 PCM bytes need 160 free bytes after
		// mulawOffset; otherwise nothing is written.
		if ((mulawBuffer.length - mulawOffset) < (pcmLength / 2)) {
			Logger.d(TAG, "Output mulaw buffer is not big enough");
			return false;
		}
		
		int i = 0;
		int j = 0;
		while (i < pcmLength) {			
			// Bytes 0xFF 0x38 assemble to 0xFF38, which the short cast turns into -200.
			int pcm = (pcmBuffer[pcmOffset + i] & 0xff) << 8;  // Read MSB;					
			pcm |= (pcmBuffer[pcmOffset + (i + 1)] & 0xff);  // Read LSB
			
			// Sign-extend the 16 bit sample
			mulawBuffer[mulawOffset + j] = toUlaw((short) pcm);
			i += 2;
			j++;
		}
		
		return true;
	}
	
	/**
	 * decodes @mulawLength 8 bit mu-law PCM bytes into 16 bit PCM 
	 */
	public boolean decode(byte[] mulawBuffer, int mulawOffset, int mulawLength, byte[] pcmBuffer, int pcmOffset) {
		if ((pcmBuffer.length - pcmOffset) < (mulawLength * 2)) {
			Logger.i(TAG, "Output pcm buffer is not big enough");
			return false;
		}
		
		int i = 0;
		int j = 0;
		while (i < mulawLength) {
			int pcm = ulawToLinear(mulawBuffer[mulawOffset + i]);
			// Masking keeps the low 16 bits in two's complement, so -200 is written as 0xFF then
			// 0x38.
			pcmBuffer[pcmOffset + j] = (byte) ((pcm & 0xff00) >> 8);
			pcmBuffer[pcmOffset + j + 1] = (byte) (pcm & 0xff);
			
			i++;
			j += 2;
		}
		
		return true;
	}
	
	/**
	 * Each call opens a new Clip; start returns at once, and the listener closes the line when
	 * playback stops.
	 */
	public void playFrame(byte[] data, int offset, int len) {
		try {
			 AudioFormat fmt = new AudioFormat(8000.0f,16,1,true,true);
			 Clip clip = AudioSystem.getClip();
			 clip.addLineListener( new LineListener() {
				 public void update(LineEvent evt) {
					 if(evt.getType() == LineEvent.Type.STOP) {
						 Clip c = (Clip) evt.getLine();
						 if(c!=null) {
							 c.stop();              // Stop the player if it is still running
							 c.drain();
							 c.close();             // Close the line
						 }
					 }
				 }
			 });
			 
			 // Clip.open rejects a byte count that is not a whole number of two-byte frames with
			 // IllegalArgumentException, which is logged below.
			 clip.open(fmt, data, offset, len);
			 clip.start();
		} catch (LineUnavailableException e) {
			Logger.e(TAG, "ERROR: line unavailable: " + e.getMessage());
		} catch (IllegalArgumentException e) {         
			Logger.e(TAG, "ERROR: clip rejected the data: " + e.getMessage());
		} catch (IllegalStateException e) {
			Logger.e(TAG, "ERROR: line is already opened: " + e.getMessage());
		} catch (SecurityException e) {
			Logger.e(TAG, "ERROR: security restrictions: " + e.getMessage());
		}
	}
}
