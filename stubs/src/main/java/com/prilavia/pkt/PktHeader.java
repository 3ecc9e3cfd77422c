/*
 * Replacement of the platform's pkt module, written from this project's callers.
 */
package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

/**
 * The packet header. Serialized, big-endian, a packet is:
 * <pre>
 *  0 int   packet length
 *  4 short body type
 *  6 int   source address      10 short source port
 * 12 int   destination address 16 short destination port
 * 18 long  pre-wire timestamp
 * 26 byte  subheader count
 * 27 subheaders, each: byte id, short content length, content
 *    body
 * </pre>
 */
public final class PktHeader {

	static final int LENGTH = 27;
	private static final int ODS_SUBHEADER_ID = 7;

	private int bodyType;
	private int src;
	private short srcPort;
	private int dest;
	private short destPort;
	private long preWireTs;
	private PktSubheaderODS odsSubheader = new PktSubheaderODS();

	PktHeader(final int bodyType) {
		this.bodyType = bodyType;
	}

	/**
	 * Returns the body type of the serialized packet at offset.
	 */
	public static int getBodyType(final IOBuffer buf, final int offset) {
		return IOBuffer.getShort(buf.getNativeAddress() + offset + 4) & 0xffff;
	}

	/**
	 * Returns the offset of the subheader with the given id in the serialized packet at offset,
	 * or -1 when the packet has none.
	 */
	public static int getSubheaderOffset(final long address, final int offset, final int id) {
		int subheaderOffset = offset + LENGTH;
		for (int count = IOBuffer.getByte(address + offset + 26); count > 0; count--) {
			if (IOBuffer.getByte(address + subheaderOffset) == id) return subheaderOffset;
			subheaderOffset += 3 + (IOBuffer.getShort(address + subheaderOffset + 1) & 0xffff);
		}
		return -1;
	}

	/**
	 * Stamps the pre-wire timestamp into the serialized packet at offset.
	 */
	public static void setPreWireTs(final IOBuffer buf, final int offset, final long preWireTs) {
		buf.putLong(offset + 18, preWireTs);
	}

	public final PktSubheaderODS getODSSubheader() {
		return this.odsSubheader;
	}

	public final long getPreWireTs() {
		return this.preWireTs;
	}

	public final void setPreWireTs(final long preWireTs) {
		this.preWireTs = preWireTs;
	}

	public final void setSrc(final int src) {
		this.src = src;
	}

	public final void setSrcPort(final short srcPort) {
		this.srcPort = srcPort;
	}

	public final void setDest(final int dest) {
		this.dest = dest;
	}

	public final void setDestPort(final short destPort) {
		this.destPort = destPort;
	}

	/**
	 * Writes the packet with the given body bytes at offset, growing the buffer as needed, and
	 * returns its length.
	 */
	final int serialize(final IOElasticBuffer buf, final int offset, final byte[] body) {
		final byte[] ods = this.odsSubheader != null ? this.odsSubheader.toBytes() : null;
		final int length = LENGTH + (ods != null ? 3 + ods.length : 0) + body.length;
		IOBuffer.ensureCapacity(buf, offset + length, true);
		buf.putInt(offset, length);
		buf.putShort(offset + 4, (short)this.bodyType);
		buf.putInt(offset + 6, this.src);
		buf.putShort(offset + 10, this.srcPort);
		buf.putInt(offset + 12, this.dest);
		buf.putShort(offset + 16, this.destPort);
		buf.putLong(offset + 18, this.preWireTs);
		buf.putByte(offset + 26, (byte)(ods != null ? 1 : 0));
		if (ods != null) {
			buf.putByte(offset + LENGTH, (byte)ODS_SUBHEADER_ID);
			buf.putShort(offset + LENGTH + 1, (short)ods.length);
			buf.putBytes(offset + LENGTH + 3, ods, 0, ods.length);
		}
		buf.putBytes(offset + length - body.length, body, 0, body.length);
		buf.setLength(offset + length);
		return length;
	}

	/**
	 * Reads the header of the serialized packet of the given length at offset (its fields only when
	 * fields is true) and returns where the body starts, relative to offset.
	 */
	final int deserialize(final IOBuffer buf, final int offset, final int length, final boolean fields) {
		final long address = buf.getNativeAddress() + offset;
		if (fields) {
			this.bodyType = getBodyType(buf, offset);
			this.src = IOBuffer.getInt(address + 6);
			this.srcPort = IOBuffer.getShort(address + 10);
			this.dest = IOBuffer.getInt(address + 12);
			this.destPort = IOBuffer.getShort(address + 16);
			this.preWireTs = IOBuffer.getLong(address + 18);
		}
		boolean hasOds = false;
		int subheaderOffset = LENGTH;
		for (int count = IOBuffer.getByte(address + 26); count > 0; count--) {
			if (subheaderOffset + 3 > length) throw new EPktCorruptException("corrupt packet [subheader beyond packet end]");
			final int contentLength = IOBuffer.getShort(address + subheaderOffset + 1) & 0xffff;
			if (subheaderOffset + 3 + contentLength > length) throw new EPktCorruptException("corrupt packet [subheader beyond packet end]");
			if (fields && IOBuffer.getByte(address + subheaderOffset) == ODS_SUBHEADER_ID) {
				final byte[] content = new byte[contentLength];
				buf.getBytes(offset + subheaderOffset + 3, content, 0, contentLength);
				if (this.odsSubheader == null) this.odsSubheader = new PktSubheaderODS();
				this.odsSubheader.fromBytes(content);
				hasOds = true;
			}
			subheaderOffset += 3 + contentLength;
		}
		if (fields && !hasOds && this.odsSubheader != null) {
			this.odsSubheader.dispose();
			this.odsSubheader = null;
		}
		return subheaderOffset;
	}

	final void dispose() {
		if (this.odsSubheader != null) this.odsSubheader.dispose();
	}
}
