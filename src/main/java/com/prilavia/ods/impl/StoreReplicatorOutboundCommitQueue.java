package com.prilavia.ods.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The transactions waiting for acks, by transaction id. Application threads add to it while the
 * sequencer thread completes from it.
 */
final class StoreReplicatorOutboundCommitQueue {

	private final Map<Long, StoreCommitCompletionStatus> statuses = new LinkedHashMap<Long, StoreCommitCompletionStatus>();

	final synchronized void put(final long transactionId, final StoreCommitCompletionStatus status) {
		this.statuses.put(transactionId, status);
	}

	final synchronized StoreCommitCompletionStatus get(final long transactionId) {
		return this.statuses.get(transactionId);
	}

	final synchronized StoreCommitCompletionStatus remove(final long transactionId) {
		return this.statuses.remove(transactionId);
	}

	/**
	 * Completes every waiting transaction with the given failure, empties the queue and returns
	 * them.
	 */
	final synchronized Set<StoreCommitCompletionStatus> completeAndClear(final Exception failure) {
		final Set<StoreCommitCompletionStatus> completed = new LinkedHashSet<StoreCommitCompletionStatus>(this.statuses.values());
		for (final StoreCommitCompletionStatus status : completed) status.complete(failure);
		this.statuses.clear();
		return completed;
	}

	/**
	 * Records the given answer of the member for every transaction that waits for it, and removes
	 * and returns those that it completes.
	 */
	final synchronized Set<StoreCommitCompletionStatus> setStatusAndRemoveCompleted(final StoreReplicatorMember member, final Exception status) {
		final Set<StoreCommitCompletionStatus> completed = new LinkedHashSet<StoreCommitCompletionStatus>();
		final Iterator<StoreCommitCompletionStatus> iterator = this.statuses.values().iterator();
		while (iterator.hasNext()) {
			final StoreCommitCompletionStatus completionStatus = iterator.next();
			if (completionStatus.setReplicationStatus(member, status) && completionStatus.isComplete()) {
				iterator.remove();
				completed.add(completionStatus);
			}
		}
		return completed;
	}
}
