/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * Queues actions on a dispatcher's thread.
 */
public final class EmxActionExecutor<T, R> {

	/**
	 * Queues action.execute(dispatcher, object) on the dispatcher's thread; flag bit 1 queues it
	 * ahead of the work already waiting.
	 */
	public final void invoke(final IEmxDispatcher dispatcher, final IEmxAction<T, R> action, final T object, final int flags) throws EEmxException {
		if (!((EmxDispatcher)dispatcher).post(() -> action.execute(dispatcher, object), (flags & 1) != 0)) {
			throw new EEmxException("dispatcher '" + dispatcher.getName() + "' is closed");
		}
	}
}
