/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

/**
 * Tells a running dispatcher when to return, and what.
 */
public interface IEmxDispatcherRunCompletionChecker {
	boolean isDone();
	Object getCompletion() throws Exception;
}
