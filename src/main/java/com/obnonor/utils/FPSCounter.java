/*
 * Times each frame between start() and end(). About every three seconds, it estimates frames per
 * second from the shortest and longest frame in that window and reports both figures to an
 * optional listener. end() needs a prior start(), and each window begins at the first start()
 * after the last estimate.
 */
package com.obnonor.utils;

import java.util.Date;

public class FPSCounter {
	
	private static final String TAG = "Utils";
	private static final long SECOND = 1000;
	private static final long MEASURE_INTERVAL = 3000;
	
	private Date mFStart;
	private long fTimeMin = -1;
	private long fTimeMax = -1;
	private long lastFrameTime = -1;
	private long lastMeasureTime = -1;
	private double lastFPS = -1;

	private FPSCounterListener mListener = null;
	
	public interface FPSCounterListener {
		public void onFrameTimeMeasure(long frameTime);
		public void onFPSMeasure(double fps);
	}
	
	public FPSCounter(FPSCounterListener listener) {
		this.mListener = listener;
	}
	
	public void start() {
		mFStart = new Date();
		if (lastMeasureTime == -1) {
			lastMeasureTime = mFStart.getTime();
		}
	}
	
	public void end() {
		Date now = new Date();
		lastFrameTime = now.getTime() - mFStart.getTime();
		if (mListener != null) {
			mListener.onFrameTimeMeasure(lastFrameTime);
		}
		if (fTimeMin == -1) {
			fTimeMin = lastFrameTime;
		}
		if (fTimeMax == -1) {
			fTimeMax = lastFrameTime;
		}
		// An else-if is enough here, because one value can't be both below the minimum and above
		// the maximum.
		if (lastFrameTime < fTimeMin) {
			fTimeMin = lastFrameTime;
		} else if (lastFrameTime > fTimeMax) {
			fTimeMax = lastFrameTime;
		}
		if (now.getTime() > lastMeasureTime + MEASURE_INTERVAL) {
			// Uses the midpoint of the minimum and maximum rather than the mean of all frames: 20
			// ms and 40 ms give 1000 / 30 ≈ 33.3 fps, and frames of 0 ms give Infinity.
			lastFPS = SECOND / ((fTimeMax + fTimeMin) / 2.0d);
			if (mListener != null) {
				mListener.onFPSMeasure(lastFPS);
			}
			fTimeMin = -1;
			fTimeMax = -1;
			lastMeasureTime = -1;
		}
	}
	
	public long getLastFrameTime() {
		return lastFrameTime;
	}
	
	public double getLastFPS() {
		return lastFPS;
	}
}
