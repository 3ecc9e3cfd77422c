/*
 * Replacement of the platform's util module (UtlNet), written from this project's callers.
 */
package com.prilavia.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public final class UtlNet {

	private UtlNet() {
	}

	/**
	 * Returns the address of the local host as text.
	 * 
	 * @return The local host's address.
	 * @throws UnknownHostException When the local host name cannot be resolved.
	 */
	public static final String getLocalHostAddress() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}
}
