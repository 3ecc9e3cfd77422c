/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

/**
 * Creates the discovery caches.
 */
public final class DiscoveryCacheFactory {

	public static final String DEFAULT_CACHE_DESCRIPTOR = "local://default";

	private static final DiscoveryCacheFactory instance = new DiscoveryCacheFactory();

	private DiscoveryCacheFactory() {
	}

	public static final DiscoveryCacheFactory getInstance() {
		return instance;
	}

	/**
	 * Returns a cache, not yet opened, for the descriptor.
	 * 
	 * @param descriptor The cache descriptor, 'scheme://host[:port][&amp;key=value]*'.
	 * @param flags Unused; callers pass 1, a new private cache.
	 * @return The cache.
	 * @throws EDiscoveryException When the descriptor is malformed.
	 */
	public final IDiscoveryCache createCache(final String descriptor, final int flags) throws EDiscoveryException {
		try {
			return new DiscoveryCache(UtlAddressDescriptor.parse(descriptor, null));
		}
		catch (final IllegalArgumentException e) {
			throw new EDiscoveryException(e);
		}
	}
}
