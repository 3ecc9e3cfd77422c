/*
 * Replacement of the platform's config module, written from this project's callers.
 */
package com.prilavia.config;

/**
 * Global tuning switches, read from system properties.
 */
public final class Config {

	private Config() {
	}

	/**
	 * Returns true when 'nv.optimizefor' is 'latency' (in any case).
	 */
	public static final boolean tuneForLatency() {
		return "latency".equalsIgnoreCase(System.getProperty("nv.optimizefor"));
	}

	/**
	 * Returns true when 'nv.conservecpu' is 'true'.
	 */
	public static final boolean conserveCPU() {
		return Boolean.getBoolean("nv.conservecpu");
	}

	/**
	 * Returns true when 'nv.conservememory' is 'true'.
	 */
	public static final boolean conserveMemory() {
		return Boolean.getBoolean("nv.conservememory");
	}
}
