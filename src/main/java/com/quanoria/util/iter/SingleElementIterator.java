/*
 * Yields its one element exactly once: the first next() clears the flag, after which hasNext is
 * false and next throws. A null element is returned like any other.
 */
package com.quanoria.util.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over one element.
 */
public final class SingleElementIterator<T> implements Iterator<T> {

	private final T element;
	private boolean next = true;

	public SingleElementIterator(final T element) {
		this.element = element;
	}

	@Override
	public boolean hasNext() {
		return next;
	}

	@Override
	public T next() {
		if (!next) {
			throw new NoSuchElementException();
		}

		next = false;
		return element;
	}
}
