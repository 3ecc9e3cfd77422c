/*
 * Replacement of the platform's pkt module, written from this project's callers.
 */
package com.prilavia.pkt;

/**
 * Thrown when serialized bytes do not hold a well formed packet.
 */
public final class EPktCorruptException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EPktCorruptException(final String message) {
		super(message);
	}
}
