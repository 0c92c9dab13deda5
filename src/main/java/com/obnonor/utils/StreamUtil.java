/*
 * Static stream helpers that report success as a boolean and print exceptions instead of throwing
 * them. skipStream discards a count of bytes, the four-argument readStream fills a buffer exactly,
 * writeStream writes the start of a buffer, and skipUntilTag reads up to and including a byte
 * marker.
 */
package com.obnonor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import org.lanlato.sahttp.HttpHeader;
import org.lanlato.utils.Logger;

public class StreamUtil {
	
	private static final String TAG = "StreamUtil";
	
	public static boolean skipStream(InputStream is, int length) {
		int count = 0;
		try {
			// The count is checked before each read, so at most length bytes are consumed; an
			// exception also makes the method return true.
			while (count < length && is.read() != -1) {
				count++;
			}
			Logger.d(TAG, "Actually skiped " + count + " bytes");
			if (count >= length) {
				return true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}
	
	public static boolean readStream(InputStream is) {
		BufferedReader inReader = new BufferedReader(new InputStreamReader(is,
				HttpHeader.DEFAULT_CHARSET));
		String line = null;

		try {
			line = inReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.i(TAG, line);
		return true;
	}
	
	public static boolean readStream(InputStream is, byte[] buffer, int length, boolean rightHeader) {
		if (rightHeader) {
			try {
				// read may return fewer bytes than asked for, so the loop below keeps filling the
				// rest of the buffer until length bytes have arrived or the stream ends, which
				// returns false; a length of 0 returns true.
				int byteRead = is.read(buffer, 0, length);
				
				if(byteRead < 0) {
					return false;
				}
				
				int byteReadThisTime = 0;
				
				while(byteRead<length) {
					Logger.d(TAG,"HAVEN'T READ ALL");
					byteReadThisTime = is.read(buffer, byteRead, length - byteRead);
					if (byteReadThisTime == -1) {
						break;
					}
					byteRead += byteReadThisTime;
				}
				
				if (byteRead == length) {
					return true;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Without rightHeader nothing is read: the call pauses 100 ms and reports success.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		return false;
	}
	
	public static boolean writeStream(OutputStream os, byte[] buffer, int length) {
		try {
			os.write(buffer, 0, length);
			
			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean skipUntilTag(InputStream is, byte[] tag) {
		int byteRead = 0;
		int fit = 0;
		try {
			// Returns true whether the tag was found, the stream ended or the read failed; an
			// empty tag throws on the first byte.
			while ((byteRead = is.read()) != -1) {
				if ((byte)byteRead == tag[fit++]) {
					if (fit == tag.length) {
						return true;
					}
				} else {
					// On a mismatch the match goes on from the longest start of the tag that the
					// bytes read so far end with (e.g. tag "aab" in "aaab").
					int matched = fit - 1;
					for (fit = matched; fit > 0; fit--) {
						// A shorter prefix of length fit still matches if the byte just read
						// equals tag[fit-1] and tag[matched-fit+1..matched) equals tag[0..fit-1);
						// if no prefix matches, fit ends at 0 and the search restarts.
						if ((byte)byteRead == tag[fit - 1] && Arrays.equals(tag, matched - fit + 1, matched, tag, 0, fit - 1)) {
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
}
