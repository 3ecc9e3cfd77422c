/*
 * Pairs a store name with a Properties object that it keeps by reference, so later changes to that
 * object show through both getters; the two-argument form returns the default when the key is
 * absent.
 */
package com.prilavia.ods;

import java.util.Properties;

/**
 * Names a store replicator and holds its configuration properties.
 */
public final class StoreReplicatorDescriptor {

	private final String name;
	private final Properties properties;

	public StoreReplicatorDescriptor(final String name, final Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	public final String getName() {
		return this.name;
	}

	public final String getProperty(final String name) {
		return this.properties.getProperty(name);
	}

	public final String getProperty(final String name, final String defaultValue) {
		return this.properties.getProperty(name, defaultValue);
	}
}
