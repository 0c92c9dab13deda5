/*
 * Fetches, edits and sends back a camera's motion-detection settings: an on/off flag, sensitivity,
 * percentage and a 4 by 4 grid of cells packed into one integer. Showing the mask fires an event
 * whose handler first reports it hidden, then fetches the settings on a background task, parses
 * them into a MotionInfo and reports it shown. Callers edit the grid in place through getMask;
 * saving copies the grid into lastMask and sends every setting as a query string, while hiding
 * copies lastMask back. The URL must be set first, since both network paths do nothing while it is
 * null.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.utils.UrlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.lanlato.utils.Logger;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

public class MotionMaskController {
	private static final String TAG = "MotionMaskController";
	/**
	 * Set true only after a successful fetch and parse; every show request and every hide clears
	 * it first.
	 */
	private boolean mIsMaskShown = false;
	private OnMaskShownListener mMaskShownListener = null;
	private URL mUrl = null;
	private boolean mIsInit = false;
	private Object maskLock = new Object();
	/**
	 * Single settings object shared by the event handlers, the background tasks and getMask
	 * callers.
	 */
	private MotionInfo mi = new MotionInfo();
	
	public MotionMaskController() {
		new EventHandler("showMotionMask") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// The listener hears false before the fetch starts, and true only if the fetch and
				// parse succeed.
				mIsMaskShown = false;
				if(mMaskShownListener != null) mMaskShownListener.onMaskShown(false);
				
				receiveMask();
			}
		};
		
		new EventHandler("saveMotionMask") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// lastMask is updated before sending, so a later hide keeps the saved grid even if
				// the request fails.
				mi.saveMask();
				sendMask();
			}
		};
	}
	
	public void setUrl(URL url) {
		mUrl = url;
	}
	
	/**
	 * Returns the live array, not a copy, so a caller's changes to it are the edits that save
	 * sends and hide discards.
	 */
	public boolean[][] getMask() {
		return mi.mask;
	}
	
	public void showMotionMask() {
		new Event("showMotionMask").fire();
	}
	
	public void saveMotionMask(boolean enable, int sensitivity, int percentage) {
		mi.enable = enable;
		// Values outside 1 to 100 are ignored and the previous setting kept; a sensitivity of 0
		// leaves it unchanged while the save is still fired.
		if(sensitivity >= 1 && sensitivity <= 100) mi.sensitivity = sensitivity; 
		if(percentage >= 1 && percentage <= 100) mi.percentage = percentage;
		
		new Event("saveMotionMask").fire();
		
	}
	
	public void hideMotionMask() {
		mIsMaskShown = false;
		if(mMaskShownListener != null) mMaskShownListener.onMaskShown(false);
		
		// This restores the mask from lastMask, undoing edits made since the last save or fetch.
		mi.cancelMask();
	}
	
	private void receiveMask() {
		
		if(mUrl != null){
			new Task() {

				@Override
				public boolean task() {
					InputStream is = UrlUtil.getInputStream(mUrl);
					if(is == null) {
						return false;
					}
					
					// A bad number in the response stops parsing at that line; fields parsed
					// before it keep their new values, but the mask is neither saved to lastMask
					// nor reported shown.
					try (is) {
						mi.parse(is);
						// The fetched mask is what hiding without a save goes back to.
						mi.saveMask();
						
						mIsMaskShown = true;
						if(mMaskShownListener != null) mMaskShownListener.onMaskShown(true);
					
					} catch(NumberFormatException e) {
						e.printStackTrace();
					} catch(IOException e) {
						e.printStackTrace();
					} 
					
					return false;
				}
				
			}.start();
		}
		
	}
	
	private void sendMask() {
		if(mUrl != null){
			new Task() {

				@Override
				public boolean task() {
					URL u = null;
					// For example enable=yes&winseq=64&sensitivity=50&percentage=20 is appended
					// after a question mark to the same base URL used for fetching.
					String q = mi.serialize();
					Logger.i(TAG, q);
					
					try {
						u= new URL(mUrl.toString() + "?" +q);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						
					}
					if(u==null){
						
						return false;
					}
					InputStream is = UrlUtil.getInputStream(u);
					if(is == null) {
						return false;
					}
					int ch;
					StringBuilder b = new StringBuilder();
					
					try (is) {
						// Each byte becomes one char, so only single-byte text is logged exactly.
						while((ch = is.read()) != -1) {
							b.append((char)ch);
						}
					
						Logger.i(TAG, "Save mask response:::::::");
						Logger.i(TAG, b.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					return false;
				}
				
			}.start();
		}
		
	}
	
	private class MotionInfo {
		public boolean enable;
		/**
		 * lastMask is the grid as last fetched or saved; mask is the working copy being edited.
		 */
		public boolean[][] lastMask = new boolean[4][4];
		public boolean[][] mask = new boolean[4][4];
		public int sensitivity;
		public int percentage;
		
		MotionInfo() {}
		
		public void parse(InputStream is) throws NumberFormatException, IOException {
			
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = r.readLine()) != null) {
				// Limit 2 keeps any further '=' inside the value; lines without '=' are skipped,
				// keys match without regard to case and unknown keys are ignored.
				String[] split = line.split("=", 2);
				if (split.length < 2) {
					continue;
				}
				String key = split[0].trim();
				String val = split[1].trim();
				if(key.equalsIgnoreCase("winseq")) {
					parseMask(val);
				} else if(key.equalsIgnoreCase("enable")) {
					// Any value other than yes, in any case, turns detection off.
					enable = val.equalsIgnoreCase("yes");
				} else if(key.equalsIgnoreCase("sensitivity")) {
					sensitivity = Integer.parseInt(val);
				} else if(key.equalsIgnoreCase("percentage")) {
					percentage = Integer.parseInt(val);
				}
			}
			
		}
		
		public String serialize() {
			StringBuilder miB = new StringBuilder();
			miB.append("enable=");
			miB.append(enable ? "yes" : "no");
			miB.append("&winseq=");
			miB.append(serializeMask());
			miB.append("&sensitivity=");
			miB.append(sensitivity);
			miB.append("&percentage=");
			miB.append(percentage);
			
			return miB.toString();
		}
		
		private void parseMask(String str) {
			// Cell [i][j] is bit i*4+j: the value 5 sets bits 0 and 2, so cells [0][0] and [0][2]
			// are on and the other 14 off.
			int maskVal = Integer.parseInt(str);
			for(int i = 0; i < 4; ++i) {
				for(int j = 0; j < 4; ++j) {
					int blockVal = (1 << (i * 4 + j));
					mask[i][j] = (maskVal & blockVal) == blockVal;
				}
			}
		}
		
		private String serializeMask() {
			int maskVal = 0;
			for(int i = 0; i < 4; ++i) {
				for(int j = 0;j < 4; ++j) {
					int blockVal = (1 << (i * 4 + j));
					// Inverse of parseMask: only row 1, column 2 set gives bit 6, so the string is
					// 64; a full grid gives 65535.
					if(mask[i][j]) maskVal += blockVal;
				}
			}
			
			return Integer.toString(maskVal);
		}
		public void saveMask(){
			// Copies element by element, so the two grids stay separate arrays.
			for(int i = 0; i < 4; ++i) {
				for(int j = 0; j < 4; ++j) {
					this.lastMask[i][j]=this.mask[i][j];
				}
			}
		}
		public void cancelMask(){
			for(int i = 0; i < 4; ++i) {
				for(int j = 0; j < 4; ++j) {
					this.mask[i][j]=this.lastMask[i][j];
				}
			}
		}
	}
	
	public void setOnMaskShownListener(OnMaskShownListener listener) {
		mMaskShownListener = listener;
	}
	
	public interface OnMaskShownListener {
		public void onMaskShown(boolean isShown);
	}
}
