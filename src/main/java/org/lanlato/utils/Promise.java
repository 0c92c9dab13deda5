package org.lanlato.utils;

/**
 * Receives the outcome of an asynchronous operation: done with its result, or fail.
 */
public interface Promise<T> {
	/**
	 * Through Deferred, only one of done and fail is called, once, on the settling thread.
	 */
	public void done(T result);

	public void fail(Exception err);
}
