/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * A failure of the event multiplexer or of a link.
 */
public final class EEmxException extends Exception {

	private static final long serialVersionUID = 1L;

	public EEmxException(final String message) {
		super(message);
	}

	public EEmxException(final Throwable cause) {
		super(cause);
	}
}
