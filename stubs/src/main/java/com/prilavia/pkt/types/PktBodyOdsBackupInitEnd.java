/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body type 778: backup init end, with the transaction id the backup was initialized to.
 */
public final class PktBodyOdsBackupInitEnd extends PktBody {

	private long transactionId;

	public final long getTransactionId() {
		return this.transactionId;
	}

	public final void setTransactionId(final long transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	protected final void write(final DataOutputStream out) throws IOException {
		out.writeLong(this.transactionId);
	}

	@Override
	protected final void read(final DataInputStream in, final int length) throws IOException {
		this.transactionId = in.readLong();
	}
}
