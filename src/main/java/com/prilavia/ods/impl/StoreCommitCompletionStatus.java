package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreCommitCompletionStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * The replication status of one transaction: the members it was sent to, and the first failure
 * any of them answered with. It is complete once every added member has answered.
 */
final class StoreCommitCompletionStatus implements IStoreCommitCompletionStatus {

	/**
	 * Fired by the binding once the transaction's completion has been dispatched to it.
	 */
	static final class CompletionEvent {
		private volatile long preWireTs;
		private volatile boolean fired;

		final void setPreWireTs(final long preWireTs) {
			this.preWireTs = preWireTs;
		}

		final long getPreWireTs() {
			return this.preWireTs;
		}

		final void fire() {
			this.fired = true;
		}

		final boolean isFired() {
			return this.fired;
		}
	}

	private final CompletionEvent completionEvent = new CompletionEvent();
	private final Set<StoreReplicatorMember> unanswered = new HashSet<StoreReplicatorMember>();
	private boolean memberAdditionClosed;
	private Exception failure;

	final synchronized void addMember(final StoreReplicatorMember member) {
		if (this.memberAdditionClosed) throw new IllegalStateException("member addition is closed");
		this.unanswered.add(member);
	}

	final synchronized void closeMemberAddition() {
		this.memberAdditionClosed = true;
	}

	/**
	 * Records the answer of an added member: null for success, else its failure. Returns false
	 * when the member was not waited for.
	 */
	final synchronized boolean setReplicationStatus(final StoreReplicatorMember member, final Exception status) {
		if (!this.unanswered.remove(member)) return false;
		if (status != null && this.failure == null) this.failure = status;
		return true;
	}

	/**
	 * Answers for every member that has not answered yet with the given failure.
	 */
	final synchronized void complete(final Exception failure) {
		if (!this.unanswered.isEmpty() && this.failure == null) this.failure = failure;
		this.unanswered.clear();
	}

	final synchronized boolean isComplete() {
		return this.unanswered.isEmpty();
	}

	final synchronized Exception getFailure() {
		return this.failure;
	}

	final CompletionEvent getCompletionEvent() {
		return this.completionEvent;
	}
}
