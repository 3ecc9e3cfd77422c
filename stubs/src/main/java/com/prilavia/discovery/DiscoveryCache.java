/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The in-JVM discovery cache. The caches opened on one descriptor (its short string; properties
 * do not count) share one bus of entities. Everything that touches the bus or a view holds the
 * bus's monitor.
 */
final class DiscoveryCache implements IDiscoveryCache {

	/*
	 * The entities on the bus of one descriptor and the open caches sharing them.
	 */
	private static final class Bus {
		final HashMap<List<String>, IDiscoveryEntity> entities = new HashMap<List<String>, IDiscoveryEntity>();
		final IdentityHashMap<IDiscoveryEntity, DiscoveryCache> owners = new IdentityHashMap<IDiscoveryEntity, DiscoveryCache>();
		final ArrayList<DiscoveryCache> caches = new ArrayList<DiscoveryCache>();
	}

	private static final HashMap<String, Bus> buses = new HashMap<String, Bus>();
	/*
	 * Set by the shutdown hooks. add, remove and removeEventHandler refuse to run once it is set.
	 */
	private static volatile boolean jvmShuttingDown;

	private final String name;
	private final int initWaitTime;
	private final int maxEntityAge;
	private final Bus bus;
	/*
	 * The entities this cache knows, by type and name.
	 */
	private final HashMap<List<String>, IDiscoveryEntity> view = new HashMap<List<String>, IDiscoveryEntity>();
	/*
	 * Events are delivered holding this monitor, so once removeEventHandler (which takes it too)
	 * returns, the handler gets no more events.
	 */
	private final ArrayList<IDiscoveryCacheEventHandler> handlers = new ArrayList<IDiscoveryCacheEventHandler>();
	private ExecutorService eventThread;
	private Thread shutdownHook;
	private volatile boolean opened;
	private volatile boolean closed;

	/**
	 * @param descriptor The cache descriptor.
	 * @throws NumberFormatException When 'initWaitTime' or 'maxEntityAge' is not a number.
	 */
	DiscoveryCache(final UtlAddressDescriptor descriptor) {
		this.name = descriptor.toShortString();
		final Object initWaitTime = descriptor.props.get("initWaitTime");
		this.initWaitTime = initWaitTime != null ? Integer.parseInt(initWaitTime.toString()) : 0;
		final Object maxEntityAge = descriptor.props.get("maxEntityAge");
		this.maxEntityAge = maxEntityAge != null ? Integer.parseInt(maxEntityAge.toString()) : 5;
		synchronized (buses) {
			this.bus = buses.computeIfAbsent(this.name, n -> new Bus());
		}
	}

	private static final List<String> key(final IDiscoveryEntity entity) {
		return List.of(entity.getType(), entity.getName());
	}

	private static final void checkJVMShuttingDown() throws EDiscoveryJVMShuttingDownException {
		if (jvmShuttingDown) throw new EDiscoveryJVMShuttingDownException("the JVM is shutting down");
	}

	@Override
	public final void addEventHandler(final IDiscoveryCacheEventHandler handler) {
		synchronized (this.handlers) {
			this.handlers.add(handler);
		}
	}

	@Override
	public final void removeEventHandler(final IDiscoveryCacheEventHandler handler) throws EDiscoveryJVMShuttingDownException {
		checkJVMShuttingDown();
		synchronized (this.handlers) {
			this.handlers.remove(handler);
		}
	}

	@Override
	public final IDiscoveryEntity create(final String type, final String name, final List<UtlAddressDescriptor> addressDescriptors) {
		return new DiscoveryEntity(type, name, addressDescriptors);
	}

	@Override
	public final void open(final int flags) throws EDiscoveryException {
		synchronized (this.bus) {
			if (this.opened || this.closed) throw new EDiscoveryException("discovery cache '" + this.name + "' already opened");
			final String threadName = "X-DiscoveryCache-" + this.name;
			this.eventThread = Executors.newSingleThreadExecutor(r -> {
				final Thread thread = new Thread(r, threadName);
				thread.setDaemon(true);
				return thread;
			});
			this.opened = true;
			this.bus.caches.add(this);
			// report what is already there
			for (final IDiscoveryEntity entity : this.bus.entities.values()) {
				this.view.put(key(entity), entity);
				this.queueEvent(0, new DiscoveryCacheEvents.DiscoveryCacheAddEventData(null, entity));
			}
			if ((flags & 1) == 0) {
				this.shutdownHook = new Thread(() -> {
					jvmShuttingDown = true;
					this.close();
				}, threadName + "-ShutdownHook");
				Runtime.getRuntime().addShutdownHook(this.shutdownHook);
			}
		}
		// give the cache time to learn
		if (this.initWaitTime > 0) {
			try {
				Thread.sleep(this.initWaitTime);
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/*
	 * Queues an event for the handlers. Called holding the bus's monitor, by an open cache.
	 */
	private final void queueEvent(final int type, final Object data) {
		this.eventThread.execute(() -> this.dispatchEvent(type, data));
	}

	/*
	 * Runs on the event thread.
	 */
	private final void dispatchEvent(final int type, final Object data) {
		synchronized (this.handlers) {
			// a closed cache drops its pending events
			if (this.closed) return;
			for (final IDiscoveryCacheEventHandler handler : this.handlers.toArray(new IDiscoveryCacheEventHandler[0])) {
				// skip a handler that an earlier one removed during this event
				if (!this.handlers.contains(handler)) continue;
				try {
					handler.onEvent(this, type, data);
				}
				catch (final Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void add(final IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException {
		checkJVMShuttingDown();
		synchronized (this.bus) {
			if (!this.opened || this.closed) throw new IllegalStateException("discovery cache '" + this.name + "' is not open");
			final List<String> key = key(entity);
			final IDiscoveryEntity replaced = this.bus.entities.put(key, entity);
			if (replaced != null) this.bus.owners.remove(replaced);
			this.bus.owners.put(entity, this);
			for (final DiscoveryCache cache : this.bus.caches) {
				cache.queueEvent(0, new DiscoveryCacheEvents.DiscoveryCacheAddEventData(cache.view.put(key, entity), entity));
			}
		}
	}

	@Override
	public final void remove(final IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException {
		checkJVMShuttingDown();
		synchronized (this.bus) {
			// an unopened or closed cache holds nothing
			if (this.opened && !this.closed) this.removeCore(entity);
		}
	}

	/*
	 * Called holding the bus's monitor. An owned entity leaves the bus and every view; any other
	 * leaves this cache's view only.
	 */
	private final void removeCore(final IDiscoveryEntity entity) {
		final List<String> key = key(entity);
		if (this.bus.owners.get(entity) == this) {
			this.bus.owners.remove(entity);
			this.bus.entities.remove(key);
			for (final DiscoveryCache cache : this.bus.caches) {
				cache.removeFromView(key, entity, cache == this ? DiscoveryCacheEvents.EntityRemovalCause.ExplicitLocal : DiscoveryCacheEvents.EntityRemovalCause.ExplicitRemote);
			}
		}
		else {
			this.removeFromView(key, entity, DiscoveryCacheEvents.EntityRemovalCause.ExplicitLocal);
		}
	}

	private final void removeFromView(final List<String> key, final IDiscoveryEntity entity, final DiscoveryCacheEvents.EntityRemovalCause cause) {
		if (this.view.get(key) == entity) {
			this.view.remove(key);
			this.queueEvent(1, new DiscoveryCacheEvents.DiscoveryCacheRemoveEventData(entity, cause));
		}
	}

	@Override
	public final IDiscoveryEntity get(final String type, final String name) {
		synchronized (this.bus) {
			return this.view.get(List.of(type, name));
		}
	}

	@Override
	public final boolean opened() {
		return this.opened;
	}

	@Override
	public final boolean closed() {
		return this.closed;
	}

	@Override
	public final void close() {
		synchronized (this.bus) {
			if (this.closed) return;
			// set first: the events this close queues for itself are dropped
			this.closed = true;
			if (this.opened) {
				final ArrayList<IDiscoveryEntity> owned = new ArrayList<IDiscoveryEntity>();
				for (final Map.Entry<IDiscoveryEntity, DiscoveryCache> entry : this.bus.owners.entrySet()) {
					if (entry.getValue() == this) owned.add(entry.getKey());
				}
				for (final IDiscoveryEntity entity : owned) {
					this.removeCore(entity);
				}
				this.bus.caches.remove(this);
				this.eventThread.shutdown();
			}
		}
		if (this.shutdownHook != null) {
			try {
				Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
			}
			catch (final IllegalStateException e) {
				// the JVM is already shutting down
			}
		}
	}

	@Override
	public final int getMaxEntityAge() {
		return this.maxEntityAge;
	}
}
