/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * Runs actions, alarms and link input on the one thread that runs it.
 */
public interface IEmxDispatcher {

	/**
	 * Dispatcher parameters: spin polls for work instead of blocking; alarms allows alarms to be
	 * scheduled.
	 */
	final class Params {
		final boolean spin;
		final boolean alarms;

		private Params(final boolean spin, final boolean alarms) {
			this.spin = spin;
			this.alarms = alarms;
		}

		public static Params create(final boolean spin, final boolean alarms) {
			return new Params(spin, alarms);
		}
	}

	String getName();

	/**
	 * Flag bit 1 makes the calling thread the only one that may run the dispatcher; 0 lifts that.
	 */
	void setOwner(int flags);

	/**
	 * Runs queued work and due alarms until the checker is done, then returns its completion (or
	 * null once timeout milliseconds have passed; a negative timeout waits without limit). A
	 * failing action or handler is thrown out of run, and run may be called again.
	 */
	Object run(int timeout, IEmxDispatcherRunCompletionChecker checker) throws Exception;

	void schedAlarmEv(IEmxAlarmEvent alarm);

	void unschedAlarmEv(IEmxAlarmEvent alarm);

	/**
	 * Refuses further work; with clear, also drops the queued work and the scheduled alarms.
	 */
	void close(boolean clear);
}
