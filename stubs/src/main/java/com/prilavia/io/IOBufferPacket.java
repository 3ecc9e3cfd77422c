/*
 * Replacement of the platform's io module, written from this project's callers.
 */
package com.prilavia.io;

/**
 * A received packet: length bytes of buf at offset, received at ioTs (UtlTime.now()).
 */
public final class IOBufferPacket {
	public IOBuffer buf;
	public int offset;
	public int length;
	public long ioTs;
}
