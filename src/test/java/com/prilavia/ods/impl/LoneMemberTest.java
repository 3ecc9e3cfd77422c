/*
 * Opens a single member with no peers and checks the descriptor settings it takes, how bad
 * settings are reported or clamped, that it becomes primary on loopback after the init wait, that
 * commits complete without a backup, that close releases its discovery entry, port and threads,
 * and that the event sequencer refuses to schedule before open or after close.
 */
package com.prilavia.ods.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreReplicatorOperation;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A lone store member: configuration, open, commits and close.
 */
public class LoneMemberTest extends ReplicatorTestSupport {

	@Test
	public void descriptorDrivesTheReplicator() throws Exception {
		final int port;
		// Port 0 picks a free port; the socket closes before open so the member can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final String discovery = "local://" + this.store;
		// storeName overrides the store, so the entity is published under the store name plus "x".
		final StoreBindingImpl m1 = open("m1", null, "storeName=" + this.store + "x", "localPort=" + port,
			"discoveryDescriptor=" + discovery, "memberElectionPriority=7", "initWaitTime=100");
		final IDiscoveryEntity entity = cache(discovery).get(ENTITY_TYPE, this.store + "x/m1");
		assertEquals("tcp://127.0.0.1:" + port, entity.getAddressDescriptors().get(0).toShortString());
		assertEquals(7, m1.replicator.getMemberElectionPriority());
	}

	@Test
	public void invalidOrUnparseableSettings() throws Exception {
		try {
			binding("m1", null, "linkParams=a=b=c");
			fail("created with invalid link parameters");
		}
		catch (final OdsException e) {
			// The cause message quotes the unparseable parameter.
			assertTrue(e.getCause().getMessage().contains("'a=b=c'"));
		}
		// Unparseable values are traced once each and leave the election priority at 255.
		assertEquals(255, binding("m2", null, "memberElectionPriority=abc", "initWaitTime=abc").replicator.getMemberElectionPriority());
		assertEquals(1, traced("failed to parse 'initWaitTime'"));
		assertEquals(1, traced("failed to parse 'memberElectionPriority'"));
		// Priority is clamped into 0 to 255: 300 gives 255 and -7 gives 0.
		assertEquals(255, binding("m3", null, "memberElectionPriority=300").replicator.getMemberElectionPriority());
		assertEquals(0, binding("m4", null, "memberElectionPriority=-7").replicator.getMemberElectionPriority());
	}

	@Test
	public void openAloneBecomesPrimaryOnLoopback() throws Exception {
		final long start = System.currentTimeMillis();
		final StoreBindingImpl m1 = open("m1", null, "initWaitTime=500");
		final long took = System.currentTimeMillis() - start;
		// Open waits about initWaitTime before becoming primary; the bounds allow for timer slack.
		assertTrue("open took " + took + "ms", took >= 450 && took < 3000);
		assertEquals(IStoreBinding.Role.Primary, m1.getRole());
		assertEquals(1, traced("[" + this.store + "/m1] B: role changed"));
		final UtlAddressDescriptor address = advertisedAddress("m1");
		assertEquals("127.0.0.1", address.getHost());
		// Connecting proves the acceptor listens at the advertised address.
		new Socket(address.getHost(), address.getPort()).close();
	}

	@Test
	public void commitWithoutBackupCompletesAtOnce() throws Exception {
		final StoreBindingImpl m1 = open("m1", null);
		m1.put("a", "1");
		m1.put("b", "2");
		m1.commit();
		assertEquals("1", m1.get("a"));
		assertEquals("2", m1.get("b"));
		// The second commit updates and removes keys written by the first.
		m1.update("a", "10");
		m1.remove("b");
		m1.commit();
		assertEquals("10", m1.get("a"));
		assertNull(m1.get("b"));
	}

	@Test
	public void closeLeavesNothingBehind() throws Exception {
		final Recorder recorder = new Recorder();
		final StoreBindingImpl m1 = open("m1", recorder);
		final UtlAddressDescriptor address = advertisedAddress("m1");
		m1.close();
		// Close removes the member's entity from the default discovery cache.
		assertNull(cache(DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR).get(ENTITY_TYPE, this.store + "/m1"));
		try {
			new Socket(address.getHost(), address.getPort()).close();
			fail("acceptor port still open");
		}
		catch (final IOException e) {
			// closed
		}
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName().equals("X-ODS-StoreReplicatorInboundSequencer-" + this.store + "-m1"));
		}
		// A second close still reaches the notification handler, so Close is recorded twice.
		m1.close();
		assertEquals(2, recorder.count(StoreReplicatorOperation.Close));
	}

	@Test
	public void sequencerSchedulesOnlyWhileOpen() throws Exception {
		final StoreBindingImpl m1 = binding("m1", null);
		try {
			// A sequencer that was never opened refuses with this message.
			new StoreReplicatorEventSequencer(m1.replicator).scheduleEntityUp(null);
			fail("scheduled before open");
		}
		catch (final IllegalStateException e) {
			assertEquals("sequencer has not been opened", e.getMessage());
		}
		m1.open();
		m1.close();
		try {
			// After close, the replicator's sequencer refuses with a different message.
			m1.replicator.getEventSequencer().scheduleMemberFail(null);
			fail("scheduled after close");
		}
		catch (final IllegalStateException e) {
			assertEquals("sequencer is closed", e.getMessage());
		}
	}
}
