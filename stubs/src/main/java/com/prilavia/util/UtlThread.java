/*
 * Replacement of the platform's util module (UtlThread), written from this project's callers.
 * Plain Java cannot pin threads to CPUs: affinity masks are parsed but not applied, and the
 * set and deregister methods do nothing.
 */
package com.prilavia.util;

/**
 * Thread affinity helpers.
 */
public final class UtlThread {

	private UtlThread() {
	}

	/**
	 * Would give the calling thread the default affinity. Does nothing (see the file header).
	 */
	public static final void setDefaultCPUAffinityMask() {
	}

	/**
	 * Would pin the calling thread to the CPUs of the mask. Does nothing (see the file header).
	 * 
	 * @param mask The CPU mask.
	 */
	public static final void setCPUAffinityMask(final long mask) {
	}

	/**
	 * Parses a CPU mask given in hexadecimal ("0x...") or decimal. Null or empty gives 0.
	 * 
	 * @param mask The mask text.
	 * @return The mask.
	 * @throws NumberFormatException When the text is not a number.
	 */
	public static final long parseAffinityMask(final String mask) {
		if (mask == null || mask.isEmpty()) return 0;
		if (mask.startsWith("0x") || mask.startsWith("0X")) return Long.parseUnsignedLong(mask.substring(2), 16);
		return Long.parseLong(mask);
	}

	/**
	 * Returns the default CPU mask: "0", no affinity.
	 * 
	 * @return The default mask text.
	 */
	public static final String getDefaultCPUAffinityMask() {
		return "0";
	}

	/**
	 * Would forget the affinity of an ended thread. Does nothing (see the file header).
	 * 
	 * @param thread The thread.
	 */
	public static final void deregister(final Thread thread) {
	}
}
