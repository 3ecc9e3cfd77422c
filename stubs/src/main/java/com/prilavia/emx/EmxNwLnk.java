/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.util.UtlTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP link that carries frames: a 4-byte big-endian length, then that many bytes.
 */
public final class EmxNwLnk {

	private final Socket socket;
	private final DataOutputStream out;
	private byte[] frame = new byte[256];
	private volatile boolean closed;

	public EmxNwLnk(final Socket socket) throws EEmxException {
		try {
			socket.setTcpNoDelay(true);
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}
		catch (final IOException e) {
			throw new EEmxException(e);
		}
		this.socket = socket;
	}

	/**
	 * Starts receiving on a thread of the link's own, which hands each frame, and the end of the
	 * link, to the handler on the dispatcher's thread.
	 */
	public final void open(final IEmxDispatcher dispatcher, final IEmxNwLnkHandler handler) {
		final Thread reader = new Thread(() -> receive((EmxDispatcher)dispatcher, handler), "X-EmxNwLnk-" + this);
		reader.setDaemon(true);
		reader.start();
	}

	private final void receive(final EmxDispatcher dispatcher, final IEmxNwLnkHandler handler) {
		try {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
			for (;;) {
				final byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				final IOBufferPacket packet = new IOBufferPacket();
				packet.ioTs = UtlTime.now();
				packet.buf = IOBuffer.create(bytes.length);
				packet.buf.putBytes(0, bytes, 0, bytes.length);
				packet.length = bytes.length;
				final boolean posted = dispatcher.post(() -> {
					try {
						handler.onFrame(packet);
					}
					finally {
						packet.buf.dispose();
					}
					return null;
				}, false);
				if (!posted) {
					packet.buf.dispose();
					return;
				}
			}
		}
		catch (final IOException e) {
			if (!this.closed) dispatcher.post(() -> {
				handler.onDown(e);
				return null;
			}, false);
		}
	}

	/**
	 * Sends length bytes of buf at offset as one frame; flush pushes it, and anything sent before
	 * it, onto the wire at once.
	 */
	public final synchronized void send(final IOBuffer buf, final int offset, final int length, final boolean flush) throws EEmxException {
		if (this.closed) throw new EEmxException("link is closed");
		if (this.frame.length < length) this.frame = new byte[length];
		buf.getBytes(offset, this.frame, 0, length);
		try {
			this.out.writeInt(length);
			this.out.write(this.frame, 0, length);
			if (flush) this.out.flush();
		}
		catch (final IOException e) {
			throw new EEmxException(e);
		}
	}

	/**
	 * Closes the link; its handler is not told.
	 */
	public final void close() throws EEmxException {
		this.closed = true;
		try {
			this.socket.close();
		}
		catch (final IOException e) {
			throw new EEmxException(e);
		}
	}

	@Override
	public final String toString() {
		return this.socket.getLocalSocketAddress() + "->" + this.socket.getRemoteSocketAddress();
	}
}
