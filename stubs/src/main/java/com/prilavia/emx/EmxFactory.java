/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * Creates dispatchers and alarms.
 */
public final class EmxFactory {

	public enum EmxImpl {
		DEFAULT
	}

	private static final EmxFactory INSTANCE = new EmxFactory();

	private EmxFactory() {}

	public static EmxFactory getInstance() {
		return INSTANCE;
	}

	public final IEmxDispatcher createDispatcher(final EmxImpl impl, final String name, final IEmxDispatcher.Params params) throws EEmxException {
		return new EmxDispatcher(name, params);
	}

	/**
	 * Creates an alarm that fires the handler intervalMillis after each time it is scheduled.
	 */
	public final IEmxAlarmEvent createAlarmEvent(final EmxImpl impl, final IEmxEventHandler handler, final int intervalMillis) {
		return new EmxAlarmEvent(handler, intervalMillis);
	}
}
