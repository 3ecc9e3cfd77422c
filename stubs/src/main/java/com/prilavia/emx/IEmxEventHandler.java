/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * Handles events on the dispatcher's thread.
 */
public interface IEmxEventHandler {
	/**
	 * Returns true to re-arm the event (an alarm is scheduled again).
	 */
	boolean onEvent(IEmxDispatcher dispatcher, IEmxEvent event);
}
