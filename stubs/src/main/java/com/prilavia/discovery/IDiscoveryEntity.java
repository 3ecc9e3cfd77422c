/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;

/**
 * An entity advertised through discovery: a type, a name and the addresses it is reached at.
 * Entities are compared by identity.
 */
public interface IDiscoveryEntity {
	String getName();
	String getType();
	List<UtlAddressDescriptor> getAddressDescriptors();
}
