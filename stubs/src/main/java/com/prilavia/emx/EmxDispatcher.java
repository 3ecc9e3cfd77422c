/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The dispatcher: a queue of work that any thread may post to, and the alarms, which only the
 * running thread touches.
 */
final class EmxDispatcher implements IEmxDispatcher {

	private final String name;
	private final Params params;
	private final LinkedBlockingDeque<Callable<?>> work = new LinkedBlockingDeque<Callable<?>>();
	private final PriorityQueue<EmxAlarmEvent> alarms = new PriorityQueue<EmxAlarmEvent>();
	private long alarmSequence;
	private volatile Thread owner;
	private volatile boolean closed;

	EmxDispatcher(final String name, final Params params) {
		this.name = name;
		this.params = params;
	}

	/**
	 * Queues work (ahead of what waits when urgent). Returns false when the dispatcher is closed.
	 */
	final boolean post(final Callable<?> task, final boolean urgent) {
		if (this.closed) return false;
		if (urgent) this.work.offerFirst(task);
		else this.work.offerLast(task);
		return true;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final void setOwner(final int flags) {
		this.owner = (flags & 1) != 0 ? Thread.currentThread() : null;
	}

	@Override
	public final Object run(final int timeout, final IEmxDispatcherRunCompletionChecker checker) throws Exception {
		if (this.owner != null && this.owner != Thread.currentThread()) {
			throw new IllegalStateException("dispatcher '" + this.name + "' is owned by thread '" + this.owner.getName() + "'");
		}
		final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		while (!checker.isDone()) {
			final long now = System.nanoTime();
			final EmxAlarmEvent alarm = this.alarms.peek();
			if (alarm != null && alarm.deadline - now <= 0) {
				this.alarms.poll();
				if (alarm.handler.onEvent(this, alarm)) schedAlarmEv(alarm);
				continue;
			}
			long wait = alarm != null ? alarm.deadline - now : Long.MAX_VALUE;
			if (timeout >= 0) {
				if (end - now <= 0) return null;
				wait = Math.min(wait, end - now);
			}
			final Callable<?> task = this.params.spin ? this.work.pollFirst() : this.work.pollFirst(wait, TimeUnit.NANOSECONDS);
			if (task != null) task.call();
		}
		return checker.getCompletion();
	}

	@Override
	public final void schedAlarmEv(final IEmxAlarmEvent alarm) {
		if (!this.params.alarms) throw new IllegalStateException("dispatcher '" + this.name + "' takes no alarms");
		final EmxAlarmEvent event = (EmxAlarmEvent)alarm;
		this.alarms.remove(event);
		event.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(event.intervalMillis);
		event.sequence = ++this.alarmSequence;
		this.alarms.add(event);
	}

	@Override
	public final void unschedAlarmEv(final IEmxAlarmEvent alarm) {
		this.alarms.remove(alarm);
	}

	@Override
	public final void close(final boolean clear) {
		this.closed = true;
		if (clear) {
			this.work.clear();
			this.alarms.clear();
		}
	}
}
