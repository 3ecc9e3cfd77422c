/*
 * Replacement of the platform's util module (UtlConcurrentRingBuffer), written from this
 * project's callers.
 */
package com.prilavia.util;

/**
 * A single producer, single consumer ring of items created up front. The producer fills
 * get(nextWrite()) and publishes it with write(slot); the consumer takes get(nextRead()) and
 * releases it with read(slot).
 */
public final class UtlConcurrentRingBuffer<T> {

	/**
	 * Creates the items of the ring.
	 */
	public interface ItemFactory<T> {
		T createItem();
		T[] createItemArray(int size);
	}

	private final T[] items;
	/*
	 * Sequence of the next slot to publish (the number of published slots).
	 */
	private volatile long writeSequence;
	/*
	 * Sequence of the next slot to release (the number of released slots).
	 */
	private volatile long readSequence;

	private UtlConcurrentRingBuffer(final int size, final ItemFactory<T> factory) {
		this.items = factory.createItemArray(size);
		for (int i = 0; i < size; i++) {
			this.items[i] = factory.createItem();
		}
	}

	/**
	 * Creates a ring of the given size, with all its items.
	 * 
	 * @param size The number of slots.
	 * @param factory The item factory.
	 * @return The ring.
	 */
	public static final <T> UtlConcurrentRingBuffer<T> create(final int size, final ItemFactory<T> factory) {
		return new UtlConcurrentRingBuffer<T>(size, factory);
	}

	/**
	 * Returns true if a slot can be written.
	 */
	public final boolean hasSpace() {
		return this.writeSequence - this.readSequence < this.items.length;
	}

	/**
	 * Returns the sequence of the next slot to fill.
	 */
	public final long nextWrite() {
		return this.writeSequence;
	}

	/**
	 * Returns the item of the given slot.
	 */
	public final T get(final long slot) {
		return this.items[(int)(slot % this.items.length)];
	}

	/**
	 * Publishes the given slot.
	 */
	public final void write(final long slot) {
		this.writeSequence = slot + 1;
	}

	/**
	 * Returns the oldest published slot, or -1 when there is none.
	 */
	public final long nextRead() {
		final long slot = this.readSequence;
		return slot < this.writeSequence ? slot : -1;
	}

	/**
	 * Releases the given slot.
	 */
	public final void read(final long slot) {
		this.readSequence = slot + 1;
	}
}
