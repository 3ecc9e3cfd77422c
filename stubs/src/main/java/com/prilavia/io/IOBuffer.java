/*
 * Replacement of the platform's io module, written from this project's callers. The buffer holds
 * native memory, so that its address can be handed to the packet readers that work on addresses.
 * Multi-byte values are stored big-endian.
 */
package com.prilavia.io;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * A buffer of native memory. It must be disposed once it is no longer used.
 */
public class IOBuffer {

	private static final Unsafe UNSAFE;
	private static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	static {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe)field.get(null);
		}
		catch (final Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private long address;
	private int capacity;

	IOBuffer(final int capacity) {
		this.address = UNSAFE.allocateMemory(Math.max(1, capacity));
		this.capacity = capacity;
	}

	/**
	 * Creates a buffer of the given capacity.
	 */
	public static IOBuffer create(final int capacity) {
		return new IOBuffer(capacity);
	}

	/**
	 * Returns a buffer of at least the given capacity: the given one, grown when it is too small,
	 * or a new one when it is null. Growing keeps the contents when preserve is true.
	 */
	public static IOBuffer ensureCapacity(final IOBuffer buffer, final int capacity, final boolean preserve) {
		if (buffer == null) return create(capacity);
		if (buffer.capacity < capacity) {
			if (preserve) {
				buffer.address = UNSAFE.reallocateMemory(buffer.address, capacity);
			}
			else {
				UNSAFE.freeMemory(buffer.address);
				buffer.address = UNSAFE.allocateMemory(capacity);
			}
			buffer.capacity = capacity;
		}
		return buffer;
	}

	public final int capacity() {
		return this.capacity;
	}

	public final long getNativeAddress() {
		return this.address;
	}

	/**
	 * Copies length bytes at offset to the destination buffer at destOffset.
	 */
	public final void getTo(final int offset, final IOBuffer dest, final int destOffset, final int length) {
		UNSAFE.copyMemory(this.address + offset, dest.address + destOffset, length);
	}

	public final void getBytes(final int offset, final byte[] dest, final int destOffset, final int length) {
		UNSAFE.copyMemory(null, this.address + offset, dest, Unsafe.ARRAY_BYTE_BASE_OFFSET + destOffset, length);
	}

	public final void putBytes(final int offset, final byte[] src, final int srcOffset, final int length) {
		UNSAFE.copyMemory(src, Unsafe.ARRAY_BYTE_BASE_OFFSET + srcOffset, null, this.address + offset, length);
	}

	public static byte getByte(final long address) {
		return UNSAFE.getByte(address);
	}

	public static short getShort(final long address) {
		final short value = UNSAFE.getShort(address);
		return BIG_ENDIAN ? value : Short.reverseBytes(value);
	}

	public static int getInt(final long address) {
		final int value = UNSAFE.getInt(address);
		return BIG_ENDIAN ? value : Integer.reverseBytes(value);
	}

	public static long getLong(final long address) {
		final long value = UNSAFE.getLong(address);
		return BIG_ENDIAN ? value : Long.reverseBytes(value);
	}

	public final void putByte(final int offset, final byte value) {
		UNSAFE.putByte(this.address + offset, value);
	}

	public final void putShort(final int offset, final short value) {
		UNSAFE.putShort(this.address + offset, BIG_ENDIAN ? value : Short.reverseBytes(value));
	}

	public final void putInt(final int offset, final int value) {
		UNSAFE.putInt(this.address + offset, BIG_ENDIAN ? value : Integer.reverseBytes(value));
	}

	public final void putLong(final int offset, final long value) {
		UNSAFE.putLong(this.address + offset, BIG_ENDIAN ? value : Long.reverseBytes(value));
	}

	/**
	 * Frees the memory. The buffer must not be used afterwards; a second call does nothing.
	 */
	public final void dispose() {
		if (this.address != 0) {
			UNSAFE.freeMemory(this.address);
			this.address = 0;
			this.capacity = 0;
		}
	}
}
