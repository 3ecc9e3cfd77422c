/*
 * Replacement of the platform's util module (UtlThrowable), written from this project's callers.
 */
package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public final class UtlThrowable {

	private UtlThrowable() {
	}

	/**
	 * Returns the stack trace of the given throwable as a string.
	 * 
	 * @param t The throwable.
	 * @return Its stack trace.
	 */
	public static final String prepareStackTrace(final Throwable t) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
