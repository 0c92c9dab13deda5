package org.lanlato.utils;

/**
 * The producing side of a Promise: the first resolve or reject settles it and is handed to the
 * promise; later ones are ignored.
 */
public class Deferred<T> {

	private Promise<T> mPromise = null;
	private boolean mSettled = false;

	public synchronized void setPromise(Promise<T> promise) {
		mPromise = promise;
	}

	public synchronized void resolve(T result) {
		// Before setPromise, resolve and reject are dropped without settling, so a later promise
		// still gets the next one. The promise runs while this lock is held.
		if (!mSettled && mPromise != null) {
			mSettled = true;
			mPromise.done(result);
		}
	}

	public synchronized void reject(Exception err) {
		if (!mSettled && mPromise != null) {
			mSettled = true;
			mPromise.fail(err);
		}
	}
}
