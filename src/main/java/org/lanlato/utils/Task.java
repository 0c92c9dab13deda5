package org.lanlato.utils;

import com.obnonor.utils.StopableThread;

/**
 * A thread that runs preTask() once, then task() while it is running and task() returns true,
 * then postTask(). postTask() runs only when preTask() succeeded.
 */
public abstract class Task extends StopableThread {

	public boolean preTask() {
		return true;
	}

	/**
	 * One pass of the loop; false ends it.
	 */
	public abstract boolean task();

	public void postTask() {
	}

	public void stopTask() {
		stopThread();
	}

	@Override
	public void run() {
		try {
			if (preTask()) {
				// The loop body is empty: task() does the work. isRunning() is checked before each
				// pass, so stopTask() ends the loop after the current pass.
				while (isRunning() && task()) {
				}
				postTask();
			}
		} finally {
			// This runs even when preTask() returns false or a pass throws.
			stopThread();
		}
	}
}
