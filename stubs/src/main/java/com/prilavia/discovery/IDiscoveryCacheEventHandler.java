/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

/**
 * Receives the events of a discovery cache, on the cache's event thread.
 */
public interface IDiscoveryCacheEventHandler {

	/**
	 * @param cache The cache.
	 * @param type 0 for an add (DiscoveryCacheAddEventData), 1 for a remove
	 * (DiscoveryCacheRemoveEventData).
	 * @param data The event data.
	 */
	void onEvent(IDiscoveryCache cache, int type, Object data);
}
