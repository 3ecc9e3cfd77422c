package com.prilavia.ods;

import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;

/**
 * One entry of a committed transaction. Its fields travel in the ODS subheader of the entry's
 * serialized packet, and the object's bytes in the packet's body.
 */
public final class StoreCommitEntry {

	public enum Operation {
		Put,
		Update,
		Remove,
		Send
	}

	public boolean commitStart;
	public boolean commitEnd;
	public long transactionId;
	public String oid;
	public Operation operation;
	public PktPacket serializedObject;

	private StoreCommitEntry() {}

	public static StoreCommitEntry create() {
		return new StoreCommitEntry();
	}

	/**
	 * Fills the entry from the given packet.
	 */
	public final void init(final PktPacket packet) {
		final PktSubheaderODS subheader = packet.getHeader().getODSSubheader();
		this.commitStart = subheader.getFlagCommitStart();
		this.commitEnd = subheader.getFlagCommitEnd();
		this.transactionId = subheader.getTransactionId();
		this.oid = subheader.getObjectId();
		this.operation = Operation.values()[subheader.getOperation()];
		this.serializedObject = packet;
	}

	/**
	 * Releases what init took; the packet itself stays its owner's.
	 */
	public final void fin() {
		this.oid = null;
		this.operation = null;
		this.serializedObject = null;
	}
}
