/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.HashMap;

/**
 * Creates the discovery caches.
 */
public final class DiscoveryCacheFactory {

	public static final String DEFAULT_CACHE_DESCRIPTOR = "local://default";

	private static final DiscoveryCacheFactory instance = new DiscoveryCacheFactory();

	/*
	 * The shared cache of each descriptor string.
	 */
	private final HashMap<String, IDiscoveryCache> caches = new HashMap<String, IDiscoveryCache>();

	private DiscoveryCacheFactory() {
	}

	public static final DiscoveryCacheFactory getInstance() {
		return instance;
	}

	/**
	 * Returns a cache, not yet opened, for the descriptor.
	 * 
	 * @param descriptor The cache descriptor, 'scheme://host[:port][&amp;key=value]*'.
	 * @param flags Bit 1: a new private cache; without it, the one shared cache of the descriptor.
	 * @return The cache.
	 * @throws EDiscoveryException When the descriptor is malformed.
	 */
	public final IDiscoveryCache createCache(final String descriptor, final int flags) throws EDiscoveryException {
		try {
			final UtlAddressDescriptor parsed = UtlAddressDescriptor.parse(descriptor, null);
			if ((flags & 1) != 0) return new DiscoveryCache(parsed);
			synchronized (this.caches) {
				IDiscoveryCache cache = this.caches.get(descriptor);
				if (cache == null) {
					cache = new DiscoveryCache(parsed);
					this.caches.put(descriptor, cache);
				}
				return cache;
			}
		}
		catch (final IllegalArgumentException e) {
			throw new EDiscoveryException(e);
		}
	}
}
