/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * An alarm: scheduled on a dispatcher, it fires its handler once its interval has passed.
 */
public interface IEmxAlarmEvent extends IEmxEvent {
	void setAttachment(Object attachment);
}
