package com.prilavia.ods.impl;

/**
 * A failure to send to a member over its link.
 */
final class EStoreReplicatorMemberLinkException extends Exception {

	private static final long serialVersionUID = 1L;

	EStoreReplicatorMemberLinkException(final String message) {
		super(message);
	}

	EStoreReplicatorMemberLinkException(final Throwable cause) {
		super(cause);
	}
}
