/*
 * Keeps up to five privacy-mask rectangles in display coordinates and syncs them with a camera
 * URL: loading reads "key=value" lines, and saving appends a query string to the same URL. Showing
 * and saving go through named events, whose handlers start background Tasks. The show handler
 * first reports the mask hidden, then fetches and parses the response, then reports it shown.
 * Coordinates are multiplied by the size ratios on load and divided by them on save. The mask
 * array, enable flag and ratios are shared between callers and those task threads.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.utils.UrlUtil;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanlato.utils.Logger;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

public class PrivacyMaskController {
	private static final String TAG = "MotionMaskController";

	/**
	 * matches() needs the whole key, and \d takes one digit, so "name10" or "name1x" never match.
	 */
	private static final Pattern nameRX = Pattern.compile("name(\\d)");
	private static final Pattern areaRX = Pattern.compile("area(\\d)");
	
	/**
	 * Fixed slot count; protocol keys use 1-based indices, so name1 maps to slot 0.
	 */
	public static final int NUM_OF_MASKS = 5;
	
	private boolean mIsMaskShown = false;
	private OnMaskShownListener mMaskShownListener = null;
	
	private URL mUrl = null;
	
	/**
	 * A null slot means an unused mask. getMasks hands out this same array, so edits made through
	 * it are what serializeRequest sends.
	 */
	private Rectangle[] mMasks = null;
	private boolean mIsEnabled = false;
	/**
	 * Display-to-server scale: with widthRatio 0.5, server x=200 loads as 100 and saves back as
	 * 200.
	 */
	private double widthRatio = 1.0;
	private double heightRatio = 1.0;
	private boolean mIsActivated = true;
	
	public PrivacyMaskController() {
		mMasks = new Rectangle[NUM_OF_MASKS];
		for (int i = 0; i < NUM_OF_MASKS; ++i) {
			mMasks[i] = null;
		}
		
		new EventHandler("showPrivacyMask") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// Reports hidden before the asynchronous reload, so the listener sees false now
				// and true once parsing succeeds.
				mIsMaskShown = false;
				if (mMaskShownListener != null) {
					mMaskShownListener.onMaskShown(false);
				}
				
				receiveMask();
			}
		};
		
		new EventHandler("savePrivacyMask") {
			@Override
			public void onEvent(String eventName, Object... args) {
				sendMask();
			}
		};
	}
	
	/**
	 * Set the URL to pull and push masks to.
	 */
	public void setUrl(URL url) {
		mUrl = url;
	}
	
	public Rectangle[] getMasks() {
		return mMasks;
	}
	
	public void showPrivacyMask() {
		new Event("showPrivacyMask").fire();
	}
	
	/**
	 * Used as multipliers in parseResponse and as divisors in serializeRequest, so set them before
	 * showing or saving.
	 */
	public void setSizeRatio(double widthRatio, double heightRatio) {
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
	}
	
	public void savePrivacyMask() {
		new Event("savePrivacyMask").fire();
	}
	
	public void hidePrivacyMask() {
		mIsMaskShown = false;
		if (mMaskShownListener != null) {
			mMaskShownListener.onMaskShown(false);
		}
	}
	
	public void resetPrivacyMask() {
		for (int i = 0; i < NUM_OF_MASKS; ++i) {
			mMasks[i] = null;
		}
		if (mMaskShownListener != null) {
			// Unlike hidePrivacyMask, this reports true after clearing every slot.
			mMaskShownListener.onMaskShown(true);
		}
	}
	
	/**
	 * Sets whether privacy masks are enabled; sent to the server on save.
	 */
	public void enablePrivacyMask(boolean enable) {
		mIsEnabled = enable;
	}
	
	/**
	 * Returns whether privacy masks are enabled.
	 */
    public boolean isEnabled() {
    	return mIsEnabled;
    }
	
	/**
	 * Parses the server response, one "key=value" pair per line:
	 * 
	 * enable=[yes|no]
	 * nameN=<name>       - mask N is in use if the name is not empty
	 * areaN=x,y,w,h      - area of mask N, scaled by the size ratio
	 */
	private void parseResponse(InputStream is) throws NumberFormatException, IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		
		String line;
		String[] split;
		String key;
		String val;
		
		Matcher nameMatch;
		Matcher areaMatch;
		Rectangle pm;
		
		int idx;
		
		// flags telling whether a particular mask name is set
		boolean[] enableCheck = new boolean[NUM_OF_MASKS];
		for (int i = 0; i < NUM_OF_MASKS; ++i) {
			enableCheck[i] = false;
		}
		
		while ((line = r.readLine()) != null) {
			// Limit 2 keeps any further '=' inside the value.
			split = line.split("=", 2);
			if (split.length < 2) {
				continue;
			}
			key = split[0].trim();
			val = split[1].trim();
			
			if (key.equalsIgnoreCase("enable")) {
				// Any value other than "yes" (any case) turns masks off.
				mIsEnabled = val.equalsIgnoreCase("yes");
				continue;
			}
			
			// check for the name fields
			nameMatch = nameRX.matcher(key);
			if (nameMatch.matches()) {
				idx = Integer.parseInt(nameMatch.group(1));
				
				// group is 1-indexed
				if (idx >= 1 && idx <= NUM_OF_MASKS) {
					// A non-empty name marks the slot in use; an empty "name2=" marks it unused.
					enableCheck[idx - 1] = (val != null && val.length() > 0);
				}
				
				continue;
			}
			
			// check for the area fields
			areaMatch = areaRX.matcher(key);
			if (areaMatch.matches()) {
				// "area3" gives idx 2; "area0" gives -1 and is ignored.
				idx = Integer.parseInt(areaMatch.group(1)) - 1;
				if (idx >= 0 && idx < NUM_OF_MASKS) {
					if (enableCheck[idx]) {
						String[] areaVals = val.split(",", 4);
						pm = new Rectangle();
						// With ratios 0.5 and 0.75, "100,40,200,80" becomes x 50, y 30, width 100,
						// height 60. Slots with no area line keep their previous rectangle. A
						// non-numeric part throws NumberFormatException, which stops parsing with
						// earlier slots already changed.
						pm.x = (int)(Integer.parseInt(areaVals[0]) * widthRatio);
						pm.y = (int)(Integer.parseInt(areaVals[1]) * heightRatio);
						pm.width = (int)(Integer.parseInt(areaVals[2]) * widthRatio);
						pm.height = (int)(Integer.parseInt(areaVals[3]) * heightRatio);
						mMasks[idx] = pm;
					} else {
						// make sure that if name wasn't enabled,
						// the corresponding mask object is null
						mMasks[idx] = null;
					}
				}
			}
		}
	}
	
	// builds the query: enable, then nameN/areaN for every mask, separated by '&'
	private String serializeRequest() {		
		// Enabled, with only slot 0 at 10,20,30,40 and ratio 1, this gives
		// "enable=yes&name1=name1&area1=10,20,30,40&name2=&name3=&name4=&name5=". There is no '&'
		// after the last slot.
		StringBuilder query = new StringBuilder();
		
		query.append("enable=" + (mIsEnabled ? "yes" : "no") + "&");
		Rectangle pm;
		for (int i = 0; i < NUM_OF_MASKS; ++i) {
			pm = mMasks[i];
			
			if (pm != null) {
				// 1-indexed
				query.append("name" + (i + 1) + "=" + "name" + (i + 1) + "&");
				query.append("area" + (i + 1) + "=" );
				// The int casts truncate, so a scaled value can drift by one unit per
				// save-and-load round trip.
				query.append((int)(pm.x / widthRatio) + ",");
				query.append((int)(pm.y / heightRatio) + ",");
				query.append((int)(pm.width / widthRatio) + ",");
				query.append((int)(pm.height / heightRatio));
				if (i < NUM_OF_MASKS - 1) {
					query.append("&");
				}
			} else {
				query.append("name" + (i + 1) + "=");
				if (i < NUM_OF_MASKS - 1) {
					query.append("&");
				}
			}
		}
				
		return query.toString();
	}
	
	private void receiveMask() {
		if (mUrl != null) {
			(new Task() {
				@Override
				public boolean task() {
					InputStream is = UrlUtil.getInputStream(mUrl);
					try (is) {
						parseResponse(is);
						// Marked shown and reported only after parseResponse finishes without
						// throwing.
						mIsMaskShown = true;
						if(mMaskShownListener != null)
							mMaskShownListener.onMaskShown(true);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
				
			}).start();
		}
	}
	
	private void sendMask() {
		if (mUrl != null) {
			(new Task() {
				@Override
				public boolean task() {
					URL url = null; 
					
					String q = serializeRequest();
					Logger.i(TAG, "SENDING REQUEST: " + q);
					
					try {
						// Every generated part is letters, digits, commas, '=' or '&', so the
						// query is appended unencoded after '?'.
						url = new URL(mUrl.toString() + "?" + q);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return false;
					}
					InputStream is = UrlUtil.getInputStream(url);
					int ch;
					StringBuilder b = new StringBuilder();
					try (is) {
						// The reply is read byte by byte as chars and only logged, never parsed.
						while ((ch = is.read()) != -1) {
							b.append((char) ch);
						}
						Logger.i(TAG, "Save mask response:::::::");
						Logger.i(TAG, b.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
			}).start();
		}
	}
	
	/**
	 * Called with true after a successful load or a reset, and with false on hide or when a reload
	 * begins.
	 */
	public interface OnMaskShownListener {
		public void onMaskShown(boolean isMaskShown);
	}
	
	public void setOnMaskShownListener(OnMaskShownListener listener) {
		mMaskShownListener = listener;
	}
}
