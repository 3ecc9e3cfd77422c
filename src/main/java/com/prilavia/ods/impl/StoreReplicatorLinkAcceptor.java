package com.prilavia.ods.impl;

import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkProps;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsObject;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the links of the members that connect to this one, on a thread of its own, and hands
 * each to the replicator.
 */
final class StoreReplicatorLinkAcceptor extends OdsObject implements Runnable {

	private final StoreReplicator replicator;
	private final UtlAddressDescriptor descriptor;
	private ServerSocket serverSocket;
	private Thread acceptorThread;

	StoreReplicatorLinkAcceptor(final StoreReplicator replicator, final UtlAddressDescriptor descriptor) {
		super(null);
		this.replicator = replicator;
		this.descriptor = descriptor;
	}

	/**
	 * Listens on the descriptor's host and port, and puts the port it is bound to in the
	 * descriptor's 'localportbound' property.
	 */
	final void open() throws OdsException {
		try {
			this.serverSocket = new ServerSocket(this.descriptor.getPort(), 50, InetAddress.getByName(this.descriptor.getHost()));
		}
		catch (final IOException e) {
			throw new OdsException(e);
		}
		this.descriptor.props.put(EmxNwLnkProps.Socket.localportbound.toString(), this.serverSocket.getLocalPort());
		this.acceptorThread = new Thread(this, "X-ODS-StoreReplicatorAcceptor-" + this.replicator.getStoreName() + "-" + this.replicator.getMemberName());
		this.acceptorThread.setDaemon(true);
		this.acceptorThread.start();
	}

	@Override
	public final void run() {
		while (!this.serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = this.serverSocket.accept();
			}
			catch (final IOException e) {
				if (!this.serverSocket.isClosed()) {
					this.tracer.log(this.replicator.getTracePrefix() + "failure in accepting link [" + e.toString() + "].", Tracer.Level.WARNING);
				}
				continue;
			}
			try {
				this.replicator.handleLinkAccept(new EmxNwLnk(socket));
			}
			catch (final Exception e) {
				this.tracer.log(this.replicator.getTracePrefix() + "failure in handing on accepted link [" + e.toString() + "]. Closing link...", Tracer.Level.WARNING);
				try { socket.close(); } catch (final IOException e1) { /* noop */ }
			}
		}
	}

	/**
	 * Stops listening and waits for the acceptor thread to end.
	 */
	final void close() {
		if (this.serverSocket == null) return;
		try {
			this.serverSocket.close();
			this.acceptorThread.join();
		}
		catch (final IOException | InterruptedException e) {
			this.tracer.log(this.replicator.getTracePrefix() + "failure in closing link acceptor [" + e.toString() + "].", Tracer.Level.WARNING);
		}
	}
}
