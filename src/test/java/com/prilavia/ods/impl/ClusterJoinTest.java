/*
 * Starts real store members and checks how they join a cluster: a backup opening after the primary
 * gets its committed entries through initialization, two members opening at once settle roles by
 * name, a connect request is retried while the other side is undiscovered, and a packet type not
 * allowed during init drops only that link. Recorders capture the operation sequence on one side
 * so the order of the join steps can be asserted.
 */
package com.prilavia.ods.impl;

import static com.prilavia.ods.StoreReplicatorOperation.CompleteMemberInit;
import static com.prilavia.ods.StoreReplicatorOperation.HandleBackupHello;
import static com.prilavia.ods.StoreReplicatorOperation.HandleInitComplete;
import static com.prilavia.ods.StoreReplicatorOperation.HandleMemberConnectRequest;
import static com.prilavia.ods.StoreReplicatorOperation.ProcessMemberConnectReply;
import static com.prilavia.ods.StoreReplicatorOperation.ProcessMemberConnectRequest;
import static com.prilavia.ods.StoreReplicatorOperation.SendMemberInitEntry;
import static com.prilavia.ods.StoreReplicatorOperation.StartMemberHandshake;
import static com.prilavia.ods.StoreReplicatorOperation.StartMemberInit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Members join a store cluster and a new backup is initialized from the primary.
 */
public class ClusterJoinTest extends ReplicatorTestSupport {

	@Test
	public void backupJoinsRunningPrimaryAndIsInitialized() throws Exception {
		final Recorder r1 = new Recorder();
		final StoreBindingImpl m1 = open("m1", r1);
		m1.put("a", "1");
		m1.put("b", "2");
		// Two commits, so the primary's last committed transaction id is 2 when m2 joins.
		m1.commit();
		m1.put("c", "3");
		m1.commit();
		final StoreBindingImpl m2 = open("m2", null);
		assertEquals(IStoreBinding.Role.Backup, m2.getRole());
		assertEquals("1", m2.get("a"));
		assertEquals("2", m2.get("b"));
		assertEquals("3", m2.get("c"));
		// Matches the two commits on m1, showing initialization carries the transaction id as well
		// as the entries.
		assertEquals(2, m2.getLastCommittedTransactionId());
		assertEquals(1, traced("[" + this.store + "/m1] B: member 'm2' is up"));
		assertEquals(1, traced("[" + this.store + "/m2] B: member 'm1' is up"));
		// One SendMemberInitEntry per key: a, b and c.
		assertInOrder(r1.operations, HandleMemberConnectRequest, ProcessMemberConnectRequest, StartMemberHandshake,
			HandleBackupHello, StartMemberInit, SendMemberInitEntry, SendMemberInitEntry, SendMemberInitEntry, CompleteMemberInit);
		// m1 only answered the request; it never processes a connect reply.
		assertEquals(0, r1.count(ProcessMemberConnectReply));
	}

	@Test
	public void membersStartedTogetherAgreeOnTheLowestName() throws Exception {
		// 'M2' sorts before 'm1', so m1 connects; ignoring case, m1 is the lowest and primary
		final StoreBindingImpl m1 = binding("m1", null);
		final Recorder r2 = new Recorder();
		final StoreBindingImpl m2 = binding("M2", r2);
		// Both opens run in background so neither finishes before the other starts.
		final FutureTask<Throwable> opening1 = inBackground(m1::open);
		final FutureTask<Throwable> opening2 = inBackground(m2::open);
		assertNull(result(opening1));
		assertNull(result(opening2));
		assertEquals(IStoreBinding.Role.Primary, m1.getRole());
		assertEquals(IStoreBinding.Role.Backup, m2.getRole());
		assertEquals(1, r2.count(HandleInitComplete));
		assertEquals(0, r2.count(StartMemberHandshake));
	}

	@Test
	public void connectRequestOfAnUndiscoveredMemberIsRetriedUntilItIsKnown() throws Exception {
		final String discovery1 = "local://" + this.store + "-1";
		final String discovery2 = "local://" + this.store + "-2";
		final Recorder r1 = new Recorder();
		final StoreBindingImpl m1 = open("m1", r1, "discoveryDescriptor=" + discovery1);
		m1.put("a", "1");
		m1.commit();
		final IDiscoveryCache cache1 = cache(discovery1);
		// Each member uses its own discovery cache so the test decides who can see whom.
		final IDiscoveryCache cache2 = cache(discovery2);
		// m2 can now find m1, but m1 still cannot find m2.
		advertise(cache1, "m1", cache2);
		final StoreBindingImpl m2 = binding("m2", null, "discoveryDescriptor=" + discovery2);
		final FutureTask<Throwable> opening = inBackground(m2::open);
		// Three processed requests while m2 is unknown show the request is retried, and open is
		// still blocked.
		await(() -> r1.count(ProcessMemberConnectRequest) >= 3);
		assertFalse(opening.isDone());
		// Once m1 can see m2, the next retry succeeds and open finishes.
		advertise(cache2, "m2", cache1);
		assertNull(result(opening));
		assertEquals(IStoreBinding.Role.Backup, m2.getRole());
		assertEquals("1", m2.get("a"));
	}

	@Test
	public void packetNotAllowedInInitFailsOnlyThatMember() throws Exception {
		final StoreBindingImpl m1 = open("m1", null);
		final UtlAddressDescriptor address = advertisedAddress("m1");
		try (Socket socket = new Socket(address.getHost(), address.getPort())) {
			// Body type 761 is one the member rejects in Init state, as the trace asserted below
			// shows.
			final PktPacket ack = PktFactory.getInstance().createPacket(761);
			final IOElasticBuffer buffer = IOElasticBuffer.create(64);
			// getTo returns the encoded length, which sizes the frame copied out of the buffer.
			final byte[] frame = new byte[ack.getTo(buffer, 0)];
			buffer.getBytes(0, frame, 0, frame.length);
			final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The frame is an int length followed by the packet bytes.
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
			// A link left open makes the read time out and fail the test instead of hanging.
			socket.setSoTimeout(10000);
			// -1 means the member closed the link.
			assertEquals("link not closed", -1, socket.getInputStream().read());
		}
		assertEquals(1, traced("received packet with body type '761' that is not permissible in Init state"));
		// The member itself stays NORMAL and still commits.
		assertEquals(StoreReplicator.State.NORMAL, m1.replicator.getState());
		m1.put("a", "1");
		m1.commit();
	}
}
