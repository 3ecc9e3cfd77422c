/*
 * Replacement of the platform's pkt module, written from this project's callers.
 */
package com.prilavia.pkt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A packet body of raw bytes. Typed bodies override write and read with their fields.
 */
public class PktBody {

	private byte[] data = new byte[0];

	public final byte[] getData() {
		return this.data;
	}

	public final void setData(final byte[] data) {
		this.data = data;
	}

	protected void write(final DataOutputStream out) throws IOException {
		out.write(this.data);
	}

	protected void read(final DataInputStream in, final int length) throws IOException {
		this.data = new byte[length];
		in.readFully(this.data);
	}

	final byte[] toBytes() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		}
		catch (final IOException e) {
			throw new InternalError(e);
		}
		return bytes.toByteArray();
	}

	final void fromBytes(final byte[] bytes) {
		try {
			read(new DataInputStream(new ByteArrayInputStream(bytes)), bytes.length);
		}
		catch (final IOException e) {
			throw new EPktCorruptException("corrupt packet body [" + e + "]");
		}
	}
}
