/*
 * Runs two-member clusters, some in separate discovery caches, and checks commit replication,
 * failover and what happens to commits still in flight. Several tests hold a backup inside
 * HandleCommitEntry through a recorder, so a commit on the primary stays outstanding until
 * released; the primary is then closed or failed, or the backup closed, and the commit's outcome
 * is read from a background task. Other tests interrupt initialization, or advertise members of
 * two clusters to each other to see whether the primary fails or refuses the newcomer by policy.
 */
package com.prilavia.ods.impl;

import static com.prilavia.ods.StoreReplicatorOperation.HandleBackupHello;
import static com.prilavia.ods.StoreReplicatorOperation.HandleCommitAck;
import static com.prilavia.ods.StoreReplicatorOperation.HandleCommitEntry;
import static com.prilavia.ods.StoreReplicatorOperation.HandleMemberInitReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.OdsException;

import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Commits replicate to the backups with acks; losing a member fails over; close and fail
 * complete what is outstanding; partitioned clusters meet.
 */
public class ReplicationTest extends ReplicatorTestSupport {

	@Test
	public void commitReplicatesToTheBackupAndCompletesOnItsAck() throws Exception {
		final StoreBindingImpl m1 = open("m1", null);
		// This entry reaches m2 through initialization, before the counters are sampled.
		m1.put("b", "0");
		m1.commit();
		final Recorder r2 = new Recorder();
		final StoreBindingImpl m2 = open("m2", r2);
		final StoreReplicatorStats s1 = m1.replicator.getStats();
		final StoreReplicatorStats s2 = m2.replicator.getStats();
		// Counters are sampled after the join so the deltas below count only the next commit.
		final long sent = s1.numPacketsSent;
		final long received = s2.numPacketsReceived;
		m1.put("a", "1");
		m1.update("a", "2");
		m1.remove("b");
		// Four entries, put, update, remove and send, give four packets and four HandleCommitEntry
		// calls.
		m1.send("note", "hello");
		m1.commit();
		// Checked right after commit returns, so the ack had already arrived; the backup's own
		// counter is awaited because it changes on its threads.
		assertEquals(1, s1.numCommitAcksReceived);
		assertEquals(sent + 4, s1.numPacketsSent);
		assertEquals(1, s1.numCommitsSent);
		await(() -> s2.numCommitAcksSent == 1);
		assertEquals(received + 4, s2.numPacketsReceived);
		assertEquals(1, s2.numCommitsReceived);
		assertEquals(4, r2.count(HandleCommitEntry));
		assertEquals("2", m2.get("a"));
		assertNull(m2.get("b"));
		// The sent message is replicated but never stored.
		assertNull(m2.get("note"));
		assertEquals(m1.getLastCommittedTransactionId(), m2.getLastCommittedTransactionId());
	}

	@Test
	public void backupTakesOverWhenThePrimaryCloses() throws Exception {
		final StoreBindingImpl m1 = open("m1", null);
		final StoreBindingImpl m2 = open("m2", null);
		m1.close();
		await(() -> traced("[" + this.store + "/m2] B: role changed to Primary") == 1);
		// The backup traces the primary down and takes the primary role.
		assertEquals(1, traced("[" + this.store + "/m2] B: member 'm1' is down"));
		assertEquals(IStoreBinding.Role.Primary, m2.getRole());
		m2.put("a", "1");
		m2.commit();
	}

	@Test
	public void backupTakesOverWhenTheLinkBreaks() throws Exception {
		final Recorder r1 = new Recorder();
		open("m1", r1);
		final StoreBindingImpl m2 = open("m2", null);
		((StoreReplicatorMember)r1.data.get(r1.operations.indexOf(HandleBackupHello))).close();
		await(() -> traced("[" + this.store + "/m2] B: role changed to Primary") == 1);
		assertEquals(IStoreBinding.Role.Primary, m2.getRole());
		m2.put("a", "1");
		m2.commit();
	}

	@Test
	public void lostBackupFailsTheOutstandingCommit() throws Exception {
		final StoreBindingImpl m1 = open("m1", null);
		final Recorder r2 = holdingAt(HandleCommitEntry);
		final StoreBindingImpl m2 = open("m2", r2);
		final FutureTask<Throwable> commit = commitHeldBy(m1, r2);
		// The backup's close runs in background because its thread is held in HandleCommitEntry.
		final FutureTask<Throwable> closing = inBackground(m2::close);
		// Losing the backup fails the outstanding commit with "member failed".
		assertEquals("member failed", result(commit).getCause().getMessage());
		// Releasing the held handler lets the backup's close finish.
		r2.release.countDown();
		assertNull(result(closing));
		m1.put("b", "2");
		m1.commit();
	}

	/**
	 * Starts a commit on the primary and returns once the backup holds its entry.
	 */
	private static FutureTask<Throwable> commitHeldBy(final StoreBindingImpl primary, final Recorder backup) throws Exception {
		primary.put("a", "1");
		// Commit runs in background because it cannot finish while the backup holds the entry.
		final FutureTask<Throwable> commit = inBackground(primary::commit);
		backup.held.await();
		return commit;
	}

	@Test
	public void closeCompletesOutstandingCommits() throws Exception {
		// Flag 0 fails the commit with a cause; flag 1 fails it with its own message and no cause.
		assertEquals("binding closed by user", commitOutstandingAtClose("0", 0).getCause().getMessage());
		final Throwable undispatched = commitOutstandingAtClose("1", 1);
		assertEquals("binding closed before the commit completed", undispatched.getMessage());
		assertNull(undispatched.getCause());
	}

	private Throwable commitOutstandingAtClose(final String suffix, final int flags) throws Exception {
		final StoreBindingImpl primary = open("a" + suffix, null);
		final Recorder recorder = holdingAt(HandleCommitEntry);
		final StoreBindingImpl backup = open("b" + suffix, recorder);
		final FutureTask<Throwable> commit = commitHeldBy(primary, recorder);
		primary.close(flags);
		// Read before release, so the commit was completed by the close and not by an ack.
		final Throwable failure = result(commit);
		recorder.release.countDown();
		backup.close();
		return failure;
	}

	@Test
	public void failCompletesOutstandingCommitsAndIgnoresLaterEvents() throws Exception {
		final Recorder r1 = new Recorder();
		final StoreBindingImpl m1 = open("m1", r1);
		final Recorder r2 = holdingAt(HandleCommitEntry);
		final StoreBindingImpl m2 = open("m2", r2);
		final FutureTask<Throwable> commit = commitHeldBy(m1, r2);
		final Exception failure = new Exception("disk full");
		// Failing the primary completes the held commit with this exception as the cause.
		m1.replicator.fail(failure);
		assertSame(failure, result(commit).getCause());
		await(() -> traced("[" + this.store + "/m1] B: store failed [java.lang.Exception: disk full]") == 1);
		assertEquals(StoreReplicator.State.FAILED, m1.replicator.getState());
		// The released backup acks, but m1 handles no ack after failing; the pause gives a late
		// ack time to arrive.
		r2.release.countDown();
		await(() -> m2.replicator.getStats().numCommitAcksSent == 1);
		Thread.sleep(200);
		assertEquals(0, r1.count(HandleCommitAck));
		assertEquals(StoreReplicator.State.FAILED, m1.replicator.getState());
		m1.put("b", "2");
		// Later commits on the failed binding throw with the same cause.
		assertSame(failure, assertThrows(OdsException.class, m1::commit).getCause());
	}

	@Test
	public void failureOrCloseDuringInitializationFailsOpen() throws Exception {
		// The long init wait keeps open in initialization while the action runs.
		final StoreBindingImpl m1 = binding("m1", null, "initWaitTime=10000");
		final Exception failure = new Exception("cannot start");
		assertSame(failure, openInterruptedBy(m1, () -> m1.replicator.fail(failure)).getCause());
		final StoreBindingImpl m2 = binding("m2", null, "initWaitTime=10000");
		assertEquals("replicator closed during initialization", openInterruptedBy(m2, m2::close).getCause().getMessage());
	}

	/**
	 * Opens the binding in the background, runs the action once it waits for initialization and
	 * returns what open threw.
	 */
	private static Throwable openInterruptedBy(final StoreBindingImpl binding, final Action action) throws Exception {
		final FutureTask<Throwable> opening = inBackground(binding::open);
		// Acting only once the replicator is in INIT and its sequencer is open makes the action
		// land during initialization.
		await(() -> binding.replicator.getState() == StoreReplicator.State.INIT
			&& binding.replicator.getEventSequencer().getState() == StoreReplicatorEventSequencer.State.Open);
		action.run();
		return result(opening);
	}

	@Test
	public void primaryGoneBeforeInitEndFailsTheBackupsOpen() throws Exception {
		// Holding m1 at HandleMemberInitReady stops m2's initialization before it ends.
		final Recorder r1 = holdingAt(HandleMemberInitReady);
		final StoreBindingImpl m1 = open("m1", r1);
		final StoreBindingImpl m2 = binding("m2", null);
		final FutureTask<Throwable> opening = inBackground(m2::open);
		r1.held.await();
		// m1 closes in background, since its thread is held; m2's open fails meanwhile.
		final FutureTask<Throwable> closing = inBackground(m1::close);
		assertEquals("primary failed before initialization was complete", result(opening).getCause().getMessage());
		r1.release.countDown();
		assertNull(result(closing));
	}

	@Test
	public void primaryOfAnotherClusterFailsUsOrIsRefusedByPolicy() throws Exception {
		// With failOnMultiplePrimaries=true, the meeting makes a1 fail fatally.
		final StoreBindingImpl failed = meetPrimaryOfAnotherCluster("1", "true");
		await(() -> traced("[" + this.store + "/a1] B: store failed [com.prilavia.ods.OdsFatalException: multiple cluster primaries]") == 1);
		assertEquals(StoreReplicator.State.FAILED, failed.replicator.getState());
		// With false, a2 treats b2 as a failed member, stays NORMAL and still commits.
		final StoreBindingImpl refusing = meetPrimaryOfAnotherCluster("2", "false");
		await(() -> traced("[" + this.store + "/a2] R: member 'b2' failed [java.lang.Exception: newly connected member is a member (primary)") == 1);
		assertEquals(StoreReplicator.State.NORMAL, refusing.replicator.getState());
		refusing.put("a", "1");
		refusing.commit();
	}

	/**
	 * Opens primaries 'a' and 'b' of two clusters and makes 'b' connect to 'a'; returns 'a'.
	 */
	private StoreBindingImpl meetPrimaryOfAnotherCluster(final String suffix, final String failOnMultiplePrimaries) throws Exception {
		// Separate discovery caches keep the two primaries apart until the advertise calls.
		final String ours = "local://" + this.store + "-a" + suffix;
		final String theirs = "local://" + this.store + "-b" + suffix;
		final StoreBindingImpl a = open("a" + suffix, null, "discoveryDescriptor=" + ours, "failOnMultiplePrimaries=" + failOnMultiplePrimaries);
		open("b" + suffix, null, "discoveryDescriptor=" + theirs, "failOnMultiplePrimaries=" + failOnMultiplePrimaries);
		final IDiscoveryCache ourCache = cache(ours);
		final IDiscoveryCache theirCache = cache(theirs);
		advertise(theirCache, "b" + suffix, ourCache);
		advertise(ourCache, "a" + suffix, theirCache);
		return a;
	}

	@Test
	public void backupOfAnotherClusterIsRefused() throws Exception {
		final String ours = "local://" + this.store + "-a";
		final String theirs = "local://" + this.store + "-b";
		// m1 and m3 form one cluster in their cache, m1 as primary and m3 as backup, while m2 is
		// alone and primary in ours.
		open("m1", null, "discoveryDescriptor=" + theirs);
		final StoreBindingImpl m3 = open("m3", null, "discoveryDescriptor=" + theirs);
		final StoreBindingImpl m2 = open("m2", null, "discoveryDescriptor=" + ours);
		final IDiscoveryCache ourCache = cache(ours);
		final IDiscoveryCache theirCache = cache(theirs);
		advertise(theirCache, "m3", ourCache);
		advertise(ourCache, "m2", theirCache);
		// m2 refuses m3 because it is already a backup elsewhere, and both keep their roles.
		await(() -> traced("[" + this.store + "/m2] R: member 'm3' failed [java.lang.Exception: newly connected member is a member (backup)") == 1);
		assertEquals(IStoreBinding.Role.Primary, m2.getRole());
		assertEquals(StoreReplicator.State.NORMAL, m2.replicator.getState());
		assertEquals(IStoreBinding.Role.Backup, m3.getRole());
	}
}
