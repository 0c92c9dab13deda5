package org.lanlato.utils;

/**
 * Fixed-size queue shared by one writer and one reader thread; when full, put() overwrites the
 * oldest element.
 */
public class CircularBuffer<T> {

	/**
	 * Live elements sit from mHead for mCount slots, wrapping at the end. A size of 0 makes put()
	 * divide by zero.
	 */
	private final Object[] mItems;
	private final String mName;
	private int mHead = 0;
	private int mCount = 0;

	public CircularBuffer(int size) {
		this(size, "CircularBuffer");
	}

	public CircularBuffer(int size, String name) {
		mItems = new Object[size];
		mName = name;
	}

	public synchronized void put(T item) {
		// With size 3, head 1 and count 3, the item goes into slot 1 over the oldest, and head
		// moves to 2.
		mItems[(mHead + mCount) % mItems.length] = item;
		if (mCount < mItems.length) {
			mCount++;
		} else {
			mHead = (mHead + 1) % mItems.length;
		}
	}

	/**
	 * Returns the oldest element, or null when the buffer is empty.
	 */
	@SuppressWarnings("unchecked")
	public synchronized T get() {
		if (mCount == 0) {
			return null;
		}
		T item = (T) mItems[mHead];
		// Clearing the slot drops the buffer's reference to the item.
		mItems[mHead] = null;
		mHead = (mHead + 1) % mItems.length;
		mCount--;
		return item;
	}

	@Override
	public String toString() {
		return mName;
	}
}
