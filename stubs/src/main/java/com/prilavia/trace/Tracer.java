/*
 * Replacement of the platform's trace module, written from this project's callers.
 */
package com.prilavia.trace;

import java.time.LocalTime;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tracer that prints the messages of its enabled levels to standard output.
 */
public final class Tracer {

	/**
	 * Trace levels, from the least to the most verbose.
	 */
	public enum Level {
		SEVERE,
		WARNING,
		INFO,
		CONFIG,
		VERBOSE,
		DEBUG
	}

	private static final ConcurrentHashMap<String, Tracer> tracers = new ConcurrentHashMap<String, Tracer>();

	/**
	 * True when VERBOSE is enabled. Kept up to date by setLevel.
	 */
	public volatile boolean verbose;
	/**
	 * True when DEBUG is enabled. Kept up to date by setLevel.
	 */
	public volatile boolean debug;
	private volatile Level level;

	private Tracer(final Level level) {
		this.setLevel(level);
	}

	/**
	 * Returns the tracer of the given name, creating it on first use. Its initial level is read
	 * from the '&lt;name&gt;.trace' system property (a level name in any case), INFO by default.
	 * 
	 * @param name The name of the tracer.
	 * @return The tracer.
	 */
	public static final Tracer get(final String name) {
		return tracers.computeIfAbsent(name, n -> {
			final String levelStr = System.getProperty(n + ".trace");
			return new Tracer(levelStr != null ? Level.valueOf(levelStr.toUpperCase(Locale.ROOT)) : Level.INFO);
		});
	}

	/**
	 * Sets the most verbose level that is traced.
	 * 
	 * @param level The new level.
	 */
	public final void setLevel(final Level level) {
		this.level = level;
		this.verbose = this.isEnabled(Level.VERBOSE);
		this.debug = this.isEnabled(Level.DEBUG);
	}

	/**
	 * Returns true if messages of the given level are traced.
	 * 
	 * @param l The level to check.
	 * @return true if messages of the given level are traced.
	 */
	public final boolean isEnabled(final Level l) {
		return l.ordinal() <= this.level.ordinal();
	}

	/**
	 * Prints the message as one line when its level is enabled.
	 * 
	 * @param message The message.
	 * @param level The level of the message.
	 */
	public final void log(final String message, final Level level) {
		if (this.isEnabled(level)) {
			// System.out is read at each call, so a swapped stream receives the line.
			System.out.println(LocalTime.now() + " [" + level + "] " + message);
		}
	}
}
