package com.obnonor.utils;

/**
 * Cooperative stop: stopThread() only clears the flag; run() code must poll isRunning().
 */
public class StopableThread extends Thread {
	/**
	 * Volatile, so the running thread sees another thread's stopThread().
	 */
	protected volatile boolean isThreadRunning = true;
	public StopableThread() {
		super();
		
	}
	
	public StopableThread(Runnable runnable) {
		super(runnable);	
	}
	
	public void stopThread() {
		isThreadRunning = false;
	}
	
	public boolean isRunning() {
		return isThreadRunning;
	}
}
