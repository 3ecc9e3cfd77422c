/*
 * Replacement of the platform's util module (UtlTime), written from this project's callers.
 */
package com.prilavia.util;

import java.time.Instant;

/**
 * Time helpers.
 */
public final class UtlTime {

	private UtlTime() {
	}

	/**
	 * Returns the wall clock time in microseconds since the epoch, so that timestamps taken by
	 * different processes on one machine can be compared.
	 * 
	 * @return Microseconds since the epoch.
	 */
	public static final long now() {
		final Instant now = Instant.now();
		return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
	}
}
