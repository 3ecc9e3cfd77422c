/*
 * Opens two-member clusters with detached send or dispatch turned on through open settings,
 * commits, and checks the backup's data, the sequencer's reported queue settings and the names of
 * the threads doing the work. It also installs a notification handler that throws, to show
 * replication goes on, and sets the stats interval property around one open to check that periodic
 * stats lines start and stop with that member.
 */
package com.prilavia.ods.impl;

import static com.prilavia.ods.StoreReplicatorOperation.CommitEnd;
import static com.prilavia.ods.StoreReplicatorOperation.CommitEntryPut;
import static com.prilavia.ods.StoreReplicatorOperation.CommitStart;
import static com.prilavia.ods.StoreReplicatorOperation.CompleteMemberInit;
import static com.prilavia.ods.StoreReplicatorOperation.HandleBackupHello;
import static com.prilavia.ods.StoreReplicatorOperation.HandleCommitAck;
import static com.prilavia.ods.StoreReplicatorOperation.HandleCommitEntry;
import static com.prilavia.ods.StoreReplicatorOperation.HandleLinkAccept;
import static com.prilavia.ods.StoreReplicatorOperation.HandleMemberConnectRequest;
import static com.prilavia.ods.StoreReplicatorOperation.HandleMemberTableOpenWaitCompletion;
import static com.prilavia.ods.StoreReplicatorOperation.Open;
import static com.prilavia.ods.StoreReplicatorOperation.ProcessMemberConnectRequest;
import static com.prilavia.ods.StoreReplicatorOperation.ProcessMemberHandshakeBackupHello;
import static com.prilavia.ods.StoreReplicatorOperation.ProcessMemberTableOpenWaitCompletion;
import static com.prilavia.ods.StoreReplicatorOperation.StartMemberHandshake;
import static com.prilavia.ods.StoreReplicatorOperation.StartMemberInit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.OdsException;

import org.junit.Test;

/**
 * Detached send and dispatch, the notification handler and the stats trace, on two-member
 * clusters.
 */
public class DetachedThreadsAndNotificationTest extends ReplicatorTestSupport {

	@Test
	public void detachedSendReplicatesFromTheSenderThread() throws Exception {
		// Queue depth 64, Sleeping wait, CPU mask 0x1 and leg latencies are set on the sender side
		// only.
		final StoreBindingImpl m1 = open("m1", null, "detachedSend=true", "senderQueueDepth=64",
			"senderQueueWaitStrategy=Sleeping", "senderCpuAffinityMask=0x1", "recordLegLatencies=true");
		final StoreBindingImpl m2 = open("m2", null);
		m1.put("a", "1");
		m1.commit();
		assertEquals("1", m2.get("a"));
		// The detached send latency counted exactly one publish for the one commit.
		assertTrue(m1.replicator.getStats().dso2p.toString().contains("count=1,"));
		final StoreReplicatorEventSequencer sequencer = m1.replicator.getEventSequencer();
		assertEquals(64, sequencer.getDetachedSendDisruptorCapacity());
		assertEquals("Sleeping", sequencer.getDetachedSendDisruptorWaitStrategy());
		assertTrue(Thread.getAllStackTraces().keySet().stream()
			.anyMatch(thread -> thread.getName().equals("X-ODS-StoreReplicatorSender-" + this.store + "-m1")));
	}

	@Test
	public void senderQueueDepthMustBeAPowerOfTwo() throws Exception {
		try {
			// 1000 is not a power of two, so open throws OdsException.
			open("m1", null, "detachedSend=true", "senderQueueDepth=1000");
			fail("opened with a sender queue depth of 1000");
		}
		catch (final OdsException e) {
			// expected
		}
	}

	@Test
	public void detachedDispatchHandlesEventsOnTheDispatcherThread() throws Exception {
		final StoreBindingImpl m1 = open("m1", null, "detachedDispatch=true", "dispatcherQueueDepth=128", "dispatcherQueueWaitStrategy=Yielding");
		final Recorder r2 = new Recorder();
		final StoreBindingImpl m2 = open("m2", r2, "detachedDispatch=true");
		assertEquals(IStoreBinding.Role.Backup, m2.getRole());
		m1.put("a", "1");
		m1.commit();
		assertEquals("1", m2.get("a"));
		// The recorder keeps thread names parallel to operations, so the thread that handled the
		// commit entry on m2 is found by index.
		assertEquals("X-ODS-StoreReplicatorDispatcher-" + this.store + "-m2", r2.threads.get(r2.operations.indexOf(HandleCommitEntry)));
		// After the primary closes, the backup with a detached dispatcher takes over and commits.
		m1.close();
		await(() -> traced("[" + this.store + "/m2] B: role changed to Primary") == 1);
		m2.put("b", "2");
		m2.commit();
	}

	@Test
	public void notificationHandlerSeesEveryOperationInOrderAndMayFail() throws Exception {
		final Recorder r1 = new Recorder();
		final StoreBindingImpl m1 = open("m1", r1);
		// This handler throws on every operation; m2 must keep working regardless.
		final StoreBindingImpl m2 = open("m2", (operation, data) -> {
			throw new IllegalStateException("handler fault");
		});
		m1.put("a", "1");
		m1.commit();
		// The whole sequence m1 sees, from open through the ack of the first commit.
		assertInOrder(r1.operations, Open, HandleMemberTableOpenWaitCompletion, ProcessMemberTableOpenWaitCompletion,
			HandleLinkAccept, HandleMemberConnectRequest, ProcessMemberConnectRequest, StartMemberHandshake, HandleBackupHello,
			ProcessMemberHandshakeBackupHello, StartMemberInit, CompleteMemberInit, CommitStart, CommitEntryPut, CommitEnd, HandleCommitAck);
		assertEquals("1", m2.get("a"));
		assertTrue(traced("[" + this.store + "/m2] R: Notification handler faulted with error [java.lang.IllegalStateException: handler fault]") > 0);
	}

	@Test
	public void statsAreTracedEachIntervalUntilClose() throws Exception {
		open("m1", null);
		// Set only while m2 opens, because the stats constructor reads it once; m1 was opened
		// earlier and never traces stats.
		System.setProperty("nv.ods.replicator.stats.interval", "1");
		final StoreBindingImpl m2;
		try {
			m2 = open("m2", null);
		}
		finally {
			// Cleared in finally so later members do not start stats timers.
			System.clearProperty("nv.ods.replicator.stats.interval");
		}
		// With a one second interval, 2.3 s allows runs at about 1 s and 2 s.
		Thread.sleep(2300);
		final String stats = "[" + this.store + "/m2] R: stats [";
		assertTrue(traced(stats) >= 2);
		// Without detached threads, each stats line reports capacity and remaining as -1 and N/A
		// strategies.
		assertEquals(traced(stats), traced("detached send=false (capacity=-1, remaining=-1, claim=N/A, wait=N/A), detached dispatch=false"));
		assertEquals(0, traced("[" + this.store + "/m1] R: stats ["));
		m2.close();
		// Count taken after close; 1.3 s is more than one interval, so any run still scheduled
		// would show up.
		final int traced = traced(stats);
		Thread.sleep(1300);
		assertEquals(traced, traced(stats));
	}
}
