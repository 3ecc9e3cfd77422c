/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;

/**
 * The immutable entity that IDiscoveryCache.create returns. Equality is identity.
 */
final class DiscoveryEntity implements IDiscoveryEntity {

	private final String type;
	private final String name;
	private final List<UtlAddressDescriptor> addressDescriptors;

	DiscoveryEntity(final String type, final String name, final List<UtlAddressDescriptor> addressDescriptors) {
		this.type = type;
		this.name = name;
		this.addressDescriptors = List.copyOf(addressDescriptors);
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final String getType() {
		return this.type;
	}

	@Override
	public final List<UtlAddressDescriptor> getAddressDescriptors() {
		return this.addressDescriptors;
	}

	@Override
	public final String toString() {
		return this.type + ":" + this.name + this.addressDescriptors;
	}
}
