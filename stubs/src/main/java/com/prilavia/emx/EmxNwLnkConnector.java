/*
 * Replacement of the platform's emx module, written from this project's callers.
 */
package com.prilavia.emx;

import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects links to a descriptor's address ('tcp://host:port'), from the interface named by its
 * 'localifaddr' property when it has one.
 */
public final class EmxNwLnkConnector {

	private final UtlAddressDescriptor descriptor;

	private EmxNwLnkConnector(final UtlAddressDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public static EmxNwLnkConnector create(final String descriptor) {
		return new EmxNwLnkConnector(UtlAddressDescriptor.parse(descriptor, null));
	}

	public final EmxNwLnk connect() throws EEmxException {
		final Socket socket = new Socket();
		try {
			final Object localIfAddr = this.descriptor.props.get("localifaddr");
			if (localIfAddr != null) socket.bind(new InetSocketAddress(localIfAddr.toString(), 0));
			socket.connect(new InetSocketAddress(this.descriptor.getHost(), this.descriptor.getPort()));
			return new EmxNwLnk(socket);
		}
		catch (final IOException e) {
			try { socket.close(); } catch (final IOException e1) { /* noop */ }
			throw new EEmxException(e);
		}
	}
}
