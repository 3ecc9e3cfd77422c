/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

/**
 * A discovery failure.
 */
public class EDiscoveryException extends Exception {

	public EDiscoveryException(final String message) {
		super(message);
	}

	public EDiscoveryException(final Throwable cause) {
		super(cause);
	}
}
