/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The body shared by the primary and backup hellos: the sender's last committed transaction id.
 */
public abstract class PktBodyOdsHello extends PktBody {

	private long lastCommittedTransactionId;

	public final long getLastCommittedTransactionId() {
		return this.lastCommittedTransactionId;
	}

	public final void setLastCommittedTransactionId(final long lastCommittedTransactionId) {
		this.lastCommittedTransactionId = lastCommittedTransactionId;
	}

	@Override
	protected final void write(final DataOutputStream out) throws IOException {
		out.writeLong(this.lastCommittedTransactionId);
	}

	@Override
	protected final void read(final DataInputStream in, final int length) throws IOException {
		this.lastCommittedTransactionId = in.readLong();
	}
}
