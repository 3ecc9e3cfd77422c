/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * An event handed to an event handler.
 */
public interface IEmxEvent {
	Object getAttachment();
}
