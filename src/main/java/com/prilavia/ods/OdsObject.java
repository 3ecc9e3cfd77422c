package com.prilavia.ods;

import com.prilavia.trace.Tracer;

/**
 * The base of the store's objects: their tracer, and whether internal checks run.
 */
public abstract class OdsObject {

	/**
	 * Internal consistency checks (threads, message sources); on unless nv.ods.checked=false.
	 */
	protected static final boolean checked = Boolean.parseBoolean(System.getProperty("nv.ods.checked", "true"));

	protected final Tracer tracer;

	/**
	 * @param tracer The tracer to use, or null for the store's tracer ('nv.ods').
	 */
	protected OdsObject(final Tracer tracer) {
		this.tracer = tracer != null ? tracer : Tracer.get("nv.ods");
	}
}
