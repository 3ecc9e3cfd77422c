/*
 * Replacement of the platform's pkt module, written from this project's callers.
 */
package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

/**
 * A packet: a header (see PktHeader for the serialized form) and a body.
 */
public final class PktPacket {

	private final PktHeader header;
	private final PktBody body;

	PktPacket(final PktHeader header, final PktBody body) {
		this.header = header;
		this.body = body;
	}

	public final PktHeader getHeader() {
		return this.header;
	}

	public final PktBody getBody() {
		return this.body;
	}

	/**
	 * Reads the serialized packet at offset into this packet: its header fields when header is
	 * true, its body when body is true.
	 */
	public final void deserialize(final IOBuffer buf, final int offset, final boolean header, final boolean body) {
		final int length = IOBuffer.getInt(buf.getNativeAddress() + offset);
		if (length < PktHeader.LENGTH || offset + length > buf.capacity()) {
			throw new EPktCorruptException("corrupt packet [length " + length + "]");
		}
		final int bodyOffset = this.header.deserialize(buf, offset, length, header);
		if (body) {
			final byte[] bytes = new byte[length - bodyOffset];
			buf.getBytes(offset + bodyOffset, bytes, 0, bytes.length);
			this.body.fromBytes(bytes);
		}
	}

	/**
	 * Serializes the packet into dest at offset, sets dest's length to its end and returns the
	 * packet's length.
	 */
	public final int getTo(final IOElasticBuffer dest, final int offset) {
		return this.header.serialize(dest, offset, this.body.toBytes());
	}

	/**
	 * Releases the native memory the packet holds.
	 */
	public final void dispose() {
		this.header.dispose();
	}
}
