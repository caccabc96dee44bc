/*
 * Holds at most mMaxSize elements in insertion order; add appends, then trims from the front, so
 * getNewest reads the last element added.
 */
package ch.newvoice.mobicall.util;

import java.util.ArrayList;

public class FixedSizeQueue<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	private int mMaxSize;

	public FixedSizeQueue(int maxSize) {
		mMaxSize = maxSize;
	}

	@Override
	public boolean add(E e) {
		boolean wasAdded = super.add(e);
		if (size() > mMaxSize) {
			// Drop the oldest entries so that at most mMaxSize remain
			removeRange(0, size() - mMaxSize);
		}
		return wasAdded;
	}

	public E getNewest() {
		if (isEmpty()) {
			// An empty queue has no newest element.
			return null;
		}
		return get(size() - 1);
	}

}
