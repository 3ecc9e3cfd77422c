package com.prilavia.ods.impl;

import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.IEmxNwLnkHandler;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.OdsObject;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.types.PktBodyOdsBackupInitEnd;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsHello;
import com.prilavia.pkt.types.PktBodyOdsMemberConnect;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

import java.util.Map;

/**
 * Another member of the store cluster (or, for self, this one), and the link to it. The link's
 * packets reach the event sequencer on its inbound dispatcher thread.
 */
final class StoreReplicatorMember extends OdsObject implements IStoreMember, IEmxNwLnkHandler {

	enum State {
		/**
		 * Init until the connect handshake opens the member; Closed once closed.
		 */
		Init,
		Open,
		Closed
	}

	private final StoreReplicator replicator;
	/**
	 * Serialized packets are built here; sends are synchronized on the member.
	 */
	private final IOElasticBuffer sendBuffer = IOElasticBuffer.create(256);
	private volatile String name;
	private volatile IStoreBinding.Role role;
	private volatile IDiscoveryEntity entity;
	private volatile State state = State.Init;
	private volatile boolean ready;
	private volatile EmxNwLnk link;

	StoreReplicatorMember(final StoreReplicator replicator, final String name, final IDiscoveryEntity entity) {
		super(null);
		this.replicator = replicator;
		this.name = name;
		this.entity = entity;
	}

	/**
	 * Attaches the link and starts receiving on the sequencer's inbound dispatcher.
	 */
	final void setLink(final EmxNwLnk link, final Map<String, Object> linkParams) {
		this.link = link;
		link.open(this.replicator.getEventSequencer().getInboundDispatcher(), this);
	}

	@Override
	public final void onFrame(final IOBufferPacket packet) {
		this.replicator.getEventSequencer().onPacket(this, packet);
	}

	@Override
	public final void onDown(final Exception cause) {
		this.fail(cause);
	}

	/**
	 * Opens the member: the connecting side sends a connect request and stays Init until the
	 * reply; the accepting side sends the connect reply and opens.
	 */
	final void open(final boolean connect) throws EStoreReplicatorMemberLinkException {
		final PktPacket packet = PktFactory.getInstance().createPacket(connect ? 756 : 757);
		final PktBodyOdsMemberConnect body = (PktBodyOdsMemberConnect)packet.getBody();
		final IStoreBinding.Role myRole = this.replicator.getRole();
		body.setMemberName(this.replicator.getMemberName());
		body.setRole(myRole != null ? PktBodyOdsMemberConnect.Role.valueOf(myRole.name()) : null);
		this.sendAndDispose(packet);
		if (!connect) this.state = State.Open;
	}

	final void close() {
		this.state = State.Closed;
		final EmxNwLnk link = this.link;
		if (link != null) {
			try {
				link.close();
			}
			catch (final EEmxException e) {
				this.tracer.log(this.replicator.getTracePrefix() + "failure in closing link of member '" + this + "' [" + e.toString() + "].", Tracer.Level.WARNING);
			}
		}
	}

	@Override
	public final void fail(final Exception e) {
		this.tracer.log(this.replicator.getTracePrefix() + "member '" + this + "' failed [" + e.toString() + "].", Tracer.Level.WARNING);
		this.replicator.getEventSequencer().scheduleMemberFail(this);
	}

	final void sendPrimaryHello(final long lastCommittedTransactionId) throws EStoreReplicatorMemberLinkException {
		this.sendHello(762, lastCommittedTransactionId);
	}

	final void sendBackupHello(final long lastCommittedTransactionId) throws EStoreReplicatorMemberLinkException {
		this.sendHello(763, lastCommittedTransactionId);
	}

	private final void sendHello(final int bodyType, final long lastCommittedTransactionId) throws EStoreReplicatorMemberLinkException {
		final PktPacket packet = PktFactory.getInstance().createPacket(bodyType);
		((PktBodyOdsHello)packet.getBody()).setLastCommittedTransactionId(lastCommittedTransactionId);
		this.sendAndDispose(packet);
	}

	/**
	 * Sends the backup init start, with the given persister metadata (or none when null).
	 */
	final void sendBackupInitStart(final IOElasticBuffer persisterMetadata) throws EStoreReplicatorMemberLinkException {
		final PktPacket packet = PktFactory.getInstance().createPacket(779);
		if (persisterMetadata != null) packet.getHeader().getODSSubheader().setPersisterMetadata(persisterMetadata);
		this.sendAndDispose(packet);
	}

	final void sendBackupInitEnd(final long transactionId) throws EStoreReplicatorMemberLinkException {
		final PktPacket packet = PktFactory.getInstance().createPacket(778);
		((PktBodyOdsBackupInitEnd)packet.getBody()).setTransactionId(transactionId);
		this.sendAndDispose(packet);
	}

	/**
	 * Sends the ack of a transaction and returns the ack's pre-wire timestamp.
	 */
	final long sendCommitAck(final long transactionId, final long meanCommitEntryWireTime) throws EStoreReplicatorMemberLinkException {
		final PktPacket packet = PktFactory.getInstance().createPacket(761);
		final PktBodyOdsCommitAck body = (PktBodyOdsCommitAck)packet.getBody();
		body.setTransactionId(transactionId);
		body.setMeanCommitEntryWireTime(meanCommitEntryWireTime);
		return this.sendAndDispose(packet);
	}

	/**
	 * Sends a commit (or init) entry and returns its pre-wire timestamp. Entries are pushed onto
	 * the wire at the end of a transaction (or with the next control packet).
	 */
	final synchronized long sendCommitEntry(final PktPacket packet, final boolean commitEnd) throws EStoreReplicatorMemberLinkException {
		final long preWireTs = UtlTime.now();
		packet.getHeader().setPreWireTs(preWireTs);
		this.send(this.sendBuffer, packet.getTo(this.sendBuffer, 0), commitEnd);
		return preWireTs;
	}

	/**
	 * Sends a commit entry already serialized at offset 0 of the given buffer and returns its
	 * pre-wire timestamp.
	 */
	final synchronized long sendCommitEntry(final IOElasticBuffer serializedPacket, final boolean commitEnd) throws EStoreReplicatorMemberLinkException {
		final long preWireTs = UtlTime.now();
		PktHeader.setPreWireTs(serializedPacket, 0, preWireTs);
		this.send(serializedPacket, serializedPacket.getLength(), commitEnd);
		return preWireTs;
	}

	private final long sendAndDispose(final PktPacket packet) throws EStoreReplicatorMemberLinkException {
		try {
			return this.sendCommitEntry(packet, true);
		}
		finally {
			packet.dispose();
		}
	}

	private final void send(final IOElasticBuffer buffer, final int length, final boolean flush) throws EStoreReplicatorMemberLinkException {
		final EmxNwLnk link = this.link;
		if (link == null) throw new EStoreReplicatorMemberLinkException("member '" + this + "' has no link");
		try {
			link.send(buffer, 0, length, flush);
		}
		catch (final EEmxException e) {
			throw new EStoreReplicatorMemberLinkException(e);
		}
	}

	final State getState() {
		return this.state;
	}

	final void setOpen() {
		this.state = State.Open;
	}

	/**
	 * Marks the member as initialized, so that it receives the live commits.
	 */
	final void setReady() {
		this.ready = true;
	}

	final boolean isReady() {
		return this.ready;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	final void setName(final String name) {
		this.name = name;
	}

	@Override
	public final IStoreBinding.Role getRole() {
		return this.role;
	}

	final void setRole(final IStoreBinding.Role role) {
		this.role = role;
	}

	final IDiscoveryEntity getEntity() {
		return this.entity;
	}

	final void setEntity(final IDiscoveryEntity entity) {
		this.entity = entity;
	}

	@Override
	public final String toString() {
		return String.valueOf(this.name);
	}
}
