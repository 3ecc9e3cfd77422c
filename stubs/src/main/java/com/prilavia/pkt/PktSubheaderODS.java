/*
 * Replacement of the platform's pkt module, written from this project's callers.
 */
package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ODS subheader (id 7): the store's entry fields and the persister metadata. Its content is
 * a flags byte, an operation byte, the transaction id (long), the object id (modified UTF-8) and
 * then the persister metadata bytes.
 */
public final class PktSubheaderODS {

	private static final int FLAG_COMMIT_START = 0x01;
	private static final int FLAG_COMMIT_END = 0x02;
	private static final int FLAG_COMMIT_ACK_REQUIRED = 0x40;
	private static final int FLAG_COMMIT_ENTRY_IN_INIT = 0x80;

	private int flags;
	private int operation;
	private long transactionId;
	private String objectId = "";
	private IOElasticBuffer buffer;

	/**
	 * Returns the flags of the serialized ODS subheader at offset.
	 */
	public static int getFlags(final long address, final int offset) {
		return IOBuffer.getByte(address + offset + 3) & 0xff;
	}

	private final void setFlag(final int flag, final boolean value) {
		this.flags = value ? this.flags | flag : this.flags & ~flag;
	}

	public final boolean getFlagCommitStart() {
		return (this.flags & FLAG_COMMIT_START) != 0;
	}

	public final void setFlagCommitStart(final boolean value) {
		setFlag(FLAG_COMMIT_START, value);
	}

	public final boolean getFlagCommitEnd() {
		return (this.flags & FLAG_COMMIT_END) != 0;
	}

	public final void setFlagCommitEnd(final boolean value) {
		setFlag(FLAG_COMMIT_END, value);
	}

	public final boolean getFlagCommitAckRequired() {
		return (this.flags & FLAG_COMMIT_ACK_REQUIRED) != 0;
	}

	public final void setFlagCommitAckRequired(final boolean value) {
		setFlag(FLAG_COMMIT_ACK_REQUIRED, value);
	}

	public final void setFlagCommitEntryInInit(final boolean value) {
		setFlag(FLAG_COMMIT_ENTRY_IN_INIT, value);
	}

	public final int getOperation() {
		return this.operation;
	}

	public final void setOperation(final int operation) {
		this.operation = operation;
	}

	public final long getTransactionId() {
		return this.transactionId;
	}

	public final void setTransactionId(final long transactionId) {
		this.transactionId = transactionId;
	}

	public final String getObjectId() {
		return this.objectId;
	}

	public final void setObjectId(final String objectId) {
		this.objectId = objectId;
	}

	public final boolean hasPersisterMetadata() {
		return this.buffer != null && this.buffer.getLength() > 0;
	}

	/**
	 * Returns the buffer that holds the persister metadata.
	 */
	public final IOElasticBuffer getBuffer() {
		return this.buffer;
	}

	public final int getPersisterMetadataOffset() {
		return 0;
	}

	public final int getPersisterMetadataLength() {
		return this.buffer != null ? this.buffer.getLength() : 0;
	}

	/**
	 * Copies the given persister metadata (its first getLength() bytes) into the subheader.
	 */
	public final void setPersisterMetadata(final IOElasticBuffer metadata) {
		metadata.getTo(0, prepareBuffer(metadata.getLength()), 0, metadata.getLength());
	}

	private final IOElasticBuffer prepareBuffer(final int length) {
		if (this.buffer == null) this.buffer = IOElasticBuffer.create(length);
		IOBuffer.ensureCapacity(this.buffer, length, false);
		this.buffer.setLength(length);
		return this.buffer;
	}

	final byte[] toBytes() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(this.flags);
			out.writeByte(this.operation);
			out.writeLong(this.transactionId);
			out.writeUTF(this.objectId != null ? this.objectId : "");
			if (hasPersisterMetadata()) {
				final byte[] metadata = new byte[this.buffer.getLength()];
				this.buffer.getBytes(0, metadata, 0, metadata.length);
				out.write(metadata);
			}
		}
		catch (final IOException e) {
			throw new InternalError(e);
		}
		return bytes.toByteArray();
	}

	final void fromBytes(final byte[] content) {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
			this.flags = in.readUnsignedByte();
			this.operation = in.readUnsignedByte();
			this.transactionId = in.readLong();
			this.objectId = in.readUTF();
			final byte[] metadata = in.readAllBytes();
			if (metadata.length > 0 || this.buffer != null) {
				prepareBuffer(metadata.length).putBytes(0, metadata, 0, metadata.length);
			}
		}
		catch (final IOException e) {
			throw new EPktCorruptException("corrupt ODS subheader [" + e + "]");
		}
	}

	final void dispose() {
		if (this.buffer != null) {
			this.buffer.dispose();
			this.buffer = null;
		}
	}
}
