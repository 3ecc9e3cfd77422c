/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

import com.prilavia.io.IOBufferPacket;

/**
 * Receives a link's input on the dispatcher the link is opened on.
 */
public interface IEmxNwLnkHandler {

	/**
	 * A received frame. Its buffer is disposed once this returns.
	 */
	void onFrame(IOBufferPacket packet);

	/**
	 * The link ended or failed other than by its own close().
	 */
	void onDown(Exception cause);
}
