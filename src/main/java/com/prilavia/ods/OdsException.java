package com.prilavia.ods;

/**
 * A failure of the operational data store.
 */
public class OdsException extends Exception {

	private static final long serialVersionUID = 1L;

	public OdsException(final String message) {
		super(message);
	}

	public OdsException(final Throwable cause) {
		super(cause);
	}
}
