/*
 * Drives StoreCommitCompletionStatus and StoreReplicatorOutboundCommitQueue directly, with members
 * built from nulls and no cluster. Statuses are queued by transaction id, then answers are fed in
 * per member to check when a status completes, which failure it keeps and which statuses the queue
 * removes.
 */
package com.prilavia.ods.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The completion of replicated commits: the completion status and the outbound commit queue.
 */
public class CommitCompletionTest {

	private final StoreReplicatorMember b1 = new StoreReplicatorMember(null, "b1", null);
	private final StoreReplicatorMember b2 = new StoreReplicatorMember(null, "b2", null);
	private final StoreReplicatorOutboundCommitQueue queue = new StoreReplicatorOutboundCommitQueue();

	/**
	 * Adds each member, closes addition so no more can join, and queues the status under the id.
	 */
	private StoreCommitCompletionStatus waitingFor(final long transactionId, final StoreReplicatorMember... members) {
		final StoreCommitCompletionStatus status = new StoreCommitCompletionStatus();
		for (final StoreReplicatorMember member : members) status.addMember(member);
		status.closeMemberAddition();
		this.queue.put(transactionId, status);
		return status;
	}

	@Test
	public void completeOnceEveryAddedMemberHasAnswered() {
		final StoreCommitCompletionStatus status = waitingFor(1, this.b1, this.b2);
		final Exception failure = new Exception("b2 failed");
		assertTrue(status.setReplicationStatus(this.b1, null));
		assertFalse(status.isComplete());
		// A second answer from b1 is refused and does not replace its first.
		assertFalse(status.setReplicationStatus(this.b1, failure));
		assertTrue(status.setReplicationStatus(this.b2, failure));
		assertTrue(status.isComplete());
		// b1 succeeded and b2 failed, so the failure is b2's.
		assertSame(failure, status.getFailure());
		try {
			status.addMember(this.b1);
			fail("member added after addition was closed");
		}
		catch (final IllegalStateException e) {
			// expected
		}
	}

	@Test
	public void lostMemberCompletesOnlyTheCommitsWaitingForIt() {
		final StoreCommitCompletionStatus onlyB1 = waitingFor(1, this.b1);
		final StoreCommitCompletionStatus both = waitingFor(2, this.b1, this.b2);
		final StoreCommitCompletionStatus onlyB2 = waitingFor(3, this.b2);
		final Exception lost = new Exception("member failed");
		// Only status 1 waits solely on b1; status 2 still waits on b2 and stays queued.
		assertEquals(new HashSet<StoreCommitCompletionStatus>(Arrays.asList(onlyB1)), this.queue.setStatusAndRemoveCompleted(this.b1, lost));
		assertNull(this.queue.get(1));
		assertSame(both, this.queue.get(2));
		assertEquals(new HashSet<StoreCommitCompletionStatus>(Arrays.asList(both, onlyB2)), this.queue.setStatusAndRemoveCompleted(this.b2, null));
		// Status 2 keeps b1's failure even though b2 then answered without one.
		assertSame(lost, both.getFailure());
		assertNull(onlyB2.getFailure());
	}
}
