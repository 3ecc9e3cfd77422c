/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * Names of link properties.
 */
public final class EmxNwLnkProps {

	private EmxNwLnkProps() {}

	public enum Socket {
		/**
		 * Set by an acceptor to the port it is bound to.
		 */
		localportbound
	}
}
