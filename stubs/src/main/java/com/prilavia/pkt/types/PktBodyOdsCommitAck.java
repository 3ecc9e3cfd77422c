/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Body type 761: commit ack, with the acked transaction id and the mean one-way wire time of its
 * entries.
 */
public final class PktBodyOdsCommitAck extends PktBody {

	private long transactionId;
	private long meanCommitEntryWireTime;

	public final long getTransactionId() {
		return this.transactionId;
	}

	public final void setTransactionId(final long transactionId) {
		this.transactionId = transactionId;
	}

	public final long getMeanCommitEntryWireTime() {
		return this.meanCommitEntryWireTime;
	}

	public final void setMeanCommitEntryWireTime(final long meanCommitEntryWireTime) {
		this.meanCommitEntryWireTime = meanCommitEntryWireTime;
	}

	@Override
	protected final void write(final DataOutputStream out) throws IOException {
		out.writeLong(this.transactionId);
		out.writeLong(this.meanCommitEntryWireTime);
	}

	@Override
	protected final void read(final DataInputStream in, final int length) throws IOException {
		this.transactionId = in.readLong();
		this.meanCommitEntryWireTime = in.readLong();
	}
}
