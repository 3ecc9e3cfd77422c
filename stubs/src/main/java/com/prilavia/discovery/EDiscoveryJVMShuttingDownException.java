/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

/**
 * Thrown by the cache operations that can no longer run because the JVM is shutting down.
 */
public class EDiscoveryJVMShuttingDownException extends EDiscoveryException {

	public EDiscoveryJVMShuttingDownException(final String message) {
		super(message);
	}
}
