/*
 * Base for the replicator tests. Each test instance takes a new store name from a static counter,
 * creates its members through binding or open, and keeps them and any private discovery caches so
 * that closeAll can release them after the test. captureTrace copies everything printed to
 * System.out into an in-memory buffer, which traced then searches. Recorder, await, inBackground
 * and result let a test pause a replicator thread, run blocking calls on other threads and wait on
 * conditions with bounded timeouts.
 */
package com.prilavia.ods.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.ods.IStoreReplicatorNotificationHandler;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.ods.StoreReplicatorOperation;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Opens store members on loopback, each test in a store of its own, captures the trace and
 * closes everything afterwards.
 */
abstract class ReplicatorTestSupport {

	static final String ENTITY_TYPE = "ODSStoreMember";
	private static final AtomicInteger STORES = new AtomicInteger();

	/**
	 * JUnit makes a new instance for each test method, so each test gets a distinct name such as
	 * store1 or store2, and members of different tests never share a store.
	 */
	final String store = "store" + STORES.incrementAndGet();
	private final List<StoreBindingImpl> bindings = new ArrayList<StoreBindingImpl>();
	private final List<IDiscoveryCache> caches = new ArrayList<IDiscoveryCache>();
	private final ByteArrayOutputStream trace = new ByteArrayOutputStream();
	/**
	 * The System.out in place before the test, written through by the tee and restored by
	 * closeAll.
	 */
	private PrintStream out;

	@Rule
	public final Timeout timeout = Timeout.seconds(60);

	/**
	 * Records the operations of a replicator, and can hold its thread at the first operation of
	 * a kind until released (10 seconds at most).
	 */
	static final class Recorder implements IStoreReplicatorNotificationHandler {
		final List<StoreReplicatorOperation> operations = Collections.synchronizedList(new ArrayList<StoreReplicatorOperation>());
		final List<Object> data = Collections.synchronizedList(new ArrayList<Object>());
		final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * held opens when the replicator reaches holdAt, and release is counted down by the test
		 * to let that thread go on.
		 */
		final CountDownLatch held = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile StoreReplicatorOperation holdAt;

		@Override
		public void onOperation(final StoreReplicatorOperation operation, final Object data) {
			this.operations.add(operation);
			this.data.add(data);
			this.threads.add(Thread.currentThread().getName());
			// holdAt is cleared before waiting, so only the first matching operation is held. The
			// 10-second bound and the swallowed interrupt let the thread continue even if the test
			// never releases it.
			if (operation == this.holdAt) {
				this.holdAt = null;
				this.held.countDown();
				try { this.release.await(10, TimeUnit.SECONDS); } catch (final InterruptedException e) { /* noop */ }
			}
		}

		int count(final StoreReplicatorOperation operation) {
			// Copies the list first because the copy takes the list's lock, while frequency
			// iterates without it.
			return Collections.frequency(new ArrayList<StoreReplicatorOperation>(this.operations), operation);
		}
	}

	/**
	 * A test passes this recorder, awaits held, checks state while the replicator is paused, then
	 * counts down release.
	 */
	static Recorder holdingAt(final StoreReplicatorOperation operation) {
		final Recorder recorder = new Recorder();
		recorder.holdAt = operation;
		return recorder;
	}

	/**
	 * Like Runnable, but run may throw checked exceptions, so inBackground can wrap binding calls
	 * that throw OdsException.
	 */
	interface Action {
		void run() throws Exception;
	}

	@Before
	public final void captureTrace() {
		this.out = System.out;
		// write(int) goes through the array write, so every byte reaches both the original stream
		// and the buffer. The buffer is locked because replicator threads print while traced
		// reads.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(final int b) {
				write(new byte[] { (byte)b }, 0, 1);
			}

			@Override
			public void write(final byte[] b, final int off, final int len) {
				ReplicatorTestSupport.this.out.write(b, off, len);
				synchronized (ReplicatorTestSupport.this.trace) {
					ReplicatorTestSupport.this.trace.write(b, off, len);
				}
			}
		}, true));
	}

	@After
	public final void closeAll() {
		// Bindings close in reverse order of creation, then the caches. System.out is restored
		// last, so output printed while closing is still captured.
		for (int i = this.bindings.size() - 1; i >= 0; i--) this.bindings.get(i).close();
		for (final IDiscoveryCache cache : this.caches) cache.close();
		System.setOut(this.out);
	}

	/**
	 * Each argument is split at its first '=' and overrides the defaults: "initWaitTime=0"
	 * replaces 300, and "a=b=c" sets key a to "b=c". An argument without '=' throws from
	 * substring.
	 */
	final StoreReplicatorDescriptor descriptor(final String... properties) {
		final Properties props = new Properties();
		props.setProperty("initWaitTime", "300");
		props.setProperty("localIfAddr", "127.0.0.1");
		for (final String property : properties) {
			final int eq = property.indexOf('=');
			props.setProperty(property.substring(0, eq), property.substring(eq + 1));
		}
		return new StoreReplicatorDescriptor(this.store, props);
	}

	final StoreBindingImpl binding(final String member, final IStoreReplicatorNotificationHandler handler, final String... properties) throws OdsException {
		// The binding is recorded before open is tried, so one whose open fails is still closed
		// after the test.
		final StoreBindingImpl binding = StoreBindingImpl.create(member, descriptor(properties), handler);
		this.bindings.add(binding);
		return binding;
	}

	final StoreBindingImpl open(final String member, final IStoreReplicatorNotificationHandler handler, final String... properties) throws OdsException {
		final StoreBindingImpl binding = binding(member, handler, properties);
		binding.open();
		return binding;
	}

	/**
	 * Opens a private cache on the discovery descriptor, closed after the test.
	 */
	final IDiscoveryCache cache(final String discoveryDescriptor) throws Exception {
		final IDiscoveryCache cache = DiscoveryCacheFactory.getInstance().createCache(discoveryDescriptor, 1);
		cache.open(1);
		this.caches.add(cache);
		return cache;
	}

	/**
	 * Advertises in the target cache the entity that the member advertises in the source cache.
	 */
	final void advertise(final IDiscoveryCache source, final String member, final IDiscoveryCache target) throws Exception {
		// The entity name is "<store>/<member>". If the source cache does not know it yet, get
		// gives null and getName throws.
		final IDiscoveryEntity entity = source.get(ENTITY_TYPE, this.store + "/" + member);
		target.add(target.create(ENTITY_TYPE, entity.getName(), entity.getAddressDescriptors()));
	}

	/**
	 * The address the member advertises in the default discovery cache.
	 */
	final UtlAddressDescriptor advertisedAddress(final String member) throws Exception {
		// Opens a new cache on each call and reads only the first advertised address.
		final IDiscoveryCache cache = cache(DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR);
		return cache.get(ENTITY_TYPE, this.store + "/" + member).getAddressDescriptors().get(0);
	}

	/**
	 * Asserts that the operations hold the expected ones in that order.
	 */
	static void assertInOrder(final List<StoreReplicatorOperation> operations, final StoreReplicatorOperation... expected) {
		// Checks for a subsequence and ignores extra operations between the expected ones. For [A,
		// B, A, C], expecting (A, C) gives next 2 and passes; expecting (C, A) stops at next 1 and
		// fails.
		int next = 0;
		for (final StoreReplicatorOperation operation : new ArrayList<StoreReplicatorOperation>(operations)) {
			if (next < expected.length && operation == expected[next]) next++;
		}
		assertEquals("operations " + operations, expected.length, next);
	}

	/**
	 * The number of trace lines that contain the text.
	 */
	final int traced(final String text) {
		final String lines;
		synchronized (this.trace) {
			lines = this.trace.toString();
		}
		int count = 0;
		// Counts non-overlapping occurrences, not lines: "aa" in "aaaa" counts 2.
		for (int i = lines.indexOf(text); i >= 0; i = lines.indexOf(text, i + text.length())) count++;
		return count;
	}

	static void await(final BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" once 10 seconds pass without the condition
		// holding.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the action on a thread of its own; the task gives what it threw, or null.
	 */
	static FutureTask<Throwable> inBackground(final Action action) {
		// The throwable becomes the task's result instead of failing the thread, so the test can
		// assert on it; null means the action returned normally.
		final FutureTask<Throwable> task = new FutureTask<Throwable>(() -> {
			try {
				action.run();
				return null;
			}
			catch (final Throwable t) {
				return t;
			}
		});
		new Thread(task).start();
		return task;
	}

	static Throwable result(final FutureTask<Throwable> task) throws Exception {
		// Throws TimeoutException when the action is still running after 10 seconds.
		return task.get(10, TimeUnit.SECONDS);
	}
}
