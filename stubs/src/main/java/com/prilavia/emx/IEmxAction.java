/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * An action executed on a dispatcher's thread.
 */
public interface IEmxAction<T, R> {
	R execute(IEmxDispatcher dispatcher, T object) throws Exception;
}
