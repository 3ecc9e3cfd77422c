/*
 * Replacement of the platform's io module, written from this project's callers.
 */
package com.prilavia.io;

/**
 * A native buffer with a length, grown by its writers as needed.
 */
public final class IOElasticBuffer extends IOBuffer {

	private final int initialCapacity;
	private int length;

	private IOElasticBuffer(final int capacity) {
		super(capacity);
		this.initialCapacity = capacity;
	}

	public static IOElasticBuffer create(final int capacity) {
		return new IOElasticBuffer(capacity);
	}

	public final int getLength() {
		return this.length;
	}

	public final void setLength(final int length) {
		this.length = length;
	}

	/**
	 * Empties the buffer and gives back the memory it grew beyond its initial capacity.
	 */
	public final void reset() {
		if (capacity() > this.initialCapacity) {
			dispose();
			ensureCapacity(this, this.initialCapacity, false);
		}
		this.length = 0;
	}
}
