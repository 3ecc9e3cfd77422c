/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * An alarm, ordered by when it is due and then by when it was scheduled.
 */
final class EmxAlarmEvent implements IEmxAlarmEvent, Comparable<EmxAlarmEvent> {

	final IEmxEventHandler handler;
	final int intervalMillis;
	long deadline;
	long sequence;
	private volatile Object attachment;

	EmxAlarmEvent(final IEmxEventHandler handler, final int intervalMillis) {
		this.handler = handler;
		this.intervalMillis = intervalMillis;
	}

	@Override
	public final Object getAttachment() {
		return this.attachment;
	}

	@Override
	public final void setAttachment(final Object attachment) {
		this.attachment = attachment;
	}

	@Override
	public final int compareTo(final EmxAlarmEvent other) {
		final int byDeadline = Long.compare(this.deadline - other.deadline, 0);
		return byDeadline != 0 ? byDeadline : Long.compare(this.sequence, other.sequence);
	}
}
