package com.prilavia.ods;

/**
 * A failure that the store cannot go on from.
 */
public class OdsFatalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OdsFatalException(final String message) {
		super(message);
	}

	public OdsFatalException(final Throwable cause) {
		super(cause);
	}
}
