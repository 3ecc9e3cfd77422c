/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;

/**
 * A discovery cache. The caches opened on one descriptor share their entities; each keeps a local
 * view of them and reports its changes to its handlers, in order, on a thread of its own.
 */
public interface IDiscoveryCache {

	void addEventHandler(IDiscoveryCacheEventHandler handler);

	/**
	 * Removes a handler. Once this returns, the handler receives no further event. A handler may
	 * remove itself from within onEvent.
	 */
	void removeEventHandler(IDiscoveryCacheEventHandler handler) throws EDiscoveryJVMShuttingDownException;

	/**
	 * Creates an entity, not added anywhere.
	 */
	IDiscoveryEntity create(String type, String name, List<UtlAddressDescriptor> addressDescriptors);

	/**
	 * Opens the cache: it learns the entities already present, then waits the descriptor's
	 * 'initWaitTime' (milliseconds, 0 by default).
	 * 
	 * @param flags Bit 1: no JVM shutdown hook.
	 * @throws EDiscoveryException When the cache was already opened.
	 */
	void open(int flags) throws EDiscoveryException;

	/**
	 * Advertises the entity, owned by this cache, to every cache of the descriptor. It replaces the
	 * entity of the same type and name.
	 */
	void add(IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException;

	/**
	 * Removes the entity: everywhere when this cache owns it, else from this cache only.
	 */
	void remove(IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException;

	/**
	 * Returns the entity of the given type and name that this cache knows, or null.
	 */
	IDiscoveryEntity get(String type, String name);

	boolean opened();

	boolean closed();

	/**
	 * Closes the cache (idempotent). The entities it owns are removed everywhere.
	 */
	void close();

	/**
	 * Returns the descriptor's 'maxEntityAge', in seconds (5 by default).
	 */
	int getMaxEntityAge();
}
