package com.prilavia.ods.impl;

import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreReplicatorNotificationHandler;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A store binding: one member of a store cluster, holding the store's objects in memory and
 * replicating them through its store replicator. The application opens it, adds entries to the
 * open transaction (put, update, remove, send), commits, reads objects and closes it. The
 * primary replicates its commits to the backups and waits for their acks; a backup applies what
 * the primary sends it.
 * <p>
 * The replicator's callbacks (on...) arrive on the replicator's event thread.
 */
public final class StoreBindingImpl extends OdsObject implements IStoreBinding {

	/**
	 * Where a commit entry handed to the binding comes from.
	 */
	enum StoreCommitEntrySource {
		Replicator
	}

	/**
	 * The binding's leg latencies.
	 */
	static final class BindingStats {
		/**
		 * Store to wire: from the end of processing to the pre-wire timestamp.
		 */
		final Stats.LatencyManager s2w = new Stats.LatencyManager("s2w");
	}

	final boolean recordLegLatencies;
	final BindingStats stats = new BindingStats();
	final StoreReplicator replicator;
	private final String memberName;
	private final String tracePrefix;
	/**
	 * The store's objects. Commits, and the initialization of a backup, hold its monitor, so that
	 * a new backup is sent either a commit's objects or the commit itself.
	 */
	private final Map<String, String> objects = new ConcurrentHashMap<String, String>();
	private final List<PktPacket> transaction = new ArrayList<PktPacket>();
	private volatile IStoreBinding.Role role;
	private volatile long lastCommittedTransactionId;
	private volatile boolean closed;
	/**
	 * The failure of the store, once it has failed; its replicator no longer replicates then.
	 */
	private volatile Exception failure;

	private StoreBindingImpl(
		final String memberName,
		final StoreReplicatorDescriptor descriptor,
		final IStoreReplicatorNotificationHandler notificationHandler) throws OdsException {

		super(null);
		this.memberName = memberName;
		this.tracePrefix = "[" + descriptor.getProperty("storeName", descriptor.getName()) + "/" + memberName + "] ";
		this.recordLegLatencies = Boolean.parseBoolean(descriptor.getProperty("recordLegLatencies", "false"));
		this.replicator = StoreReplicator.create(this, descriptor, notificationHandler);
	}

	/**
	 * Creates the binding of the given store member and its replicator.
	 *
	 * @param memberName The name of this member in the store cluster.
	 * @param descriptor The store replicator descriptor (the store's name and configuration).
	 * @param notificationHandler Receives the replicator's operations, or null.
	 * @return The binding, not yet opened.
	 * @throws OdsException when the descriptor's configuration is invalid.
	 */
	public static StoreBindingImpl create(
		final String memberName,
		final StoreReplicatorDescriptor descriptor,
		final IStoreReplicatorNotificationHandler notificationHandler) throws OdsException {

		return new StoreBindingImpl(memberName, descriptor, notificationHandler);
	}

	/**
	 * Joins the store cluster and returns once this member is its primary or an initialized
	 * backup.
	 */
	public final void open() throws OdsException {
		this.replicator.open();
	}

	/**
	 * Returns the role of this member, or null before it has one.
	 */
	public final IStoreBinding.Role getRole() {
		return this.role;
	}

	/**
	 * Returns the value of the stored object, or null when there is none.
	 */
	public final String get(final String oid) {
		return this.objects.get(oid);
	}

	public final void put(final String oid, final String value) {
		this.transaction.add(this.createPacket(StoreCommitEntry.Operation.Put, oid, value));
	}

	public final void update(final String oid, final String value) {
		this.transaction.add(this.createPacket(StoreCommitEntry.Operation.Update, oid, value));
	}

	public final void remove(final String oid) {
		this.transaction.add(this.createPacket(StoreCommitEntry.Operation.Remove, oid, null));
	}

	/**
	 * Adds a message to the transaction: it is replicated but not stored.
	 */
	public final void send(final String oid, final String value) {
		this.transaction.add(this.createPacket(StoreCommitEntry.Operation.Send, oid, value));
	}

	/**
	 * Commits the open transaction and waits until every backup it was sent to has acked it.
	 *
	 * @throws OdsException when this member is not the primary, or the store has failed or the
	 * transaction's replication failed (the failure is its cause), or the binding was closed
	 * before it completed.
	 */
	public final void commit() throws OdsException {
		if (this.closed) throw new OdsException("binding is closed");
		if (this.failure != null) throw new OdsException(this.failure);
		if (this.role != IStoreBinding.Role.Primary) throw new OdsException("only the primary commits (role=" + this.role + ")");
		if (this.transaction.isEmpty()) return;
		final StoreCommitCompletionStatus status = new StoreCommitCompletionStatus();
		boolean complete = true;
		synchronized (this.objects) {
			final long transactionId = this.lastCommittedTransactionId + 1;
			final StoreCommitEntry entry = StoreCommitEntry.create();
			for (int i = 0; i < this.transaction.size(); i++) {
				final PktPacket packet = this.transaction.get(i);
				final PktSubheaderODS subheader = packet.getHeader().getODSSubheader();
				subheader.setTransactionId(transactionId);
				subheader.setFlagCommitStart(i == 0);
				subheader.setFlagCommitEnd(i == this.transaction.size() - 1);
				entry.init(packet);
				this.apply(entry);
				try {
					complete = this.replicator.sendCommitEntry(entry, entry.commitEnd ? status : null, this.recordLegLatencies ? UtlTime.now() : 0);
				}
				finally {
					entry.fin();
					packet.dispose();
				}
			}
			this.transaction.clear();
			this.lastCommittedTransactionId = transactionId;
		}
		if (!complete) {
			synchronized (this) {
				while (!status.getCompletionEvent().isFired() && !this.closed) {
					try { this.wait(); } catch (final InterruptedException e) { throw new OdsException(e); }
				}
			}
			if (!status.getCompletionEvent().isFired()) throw new OdsException("binding closed before the commit completed");
		}
		if (status.getFailure() != null) throw new OdsException(status.getFailure());
	}

	/**
	 * Closes the binding.
	 */
	public final void close() {
		this.close(0);
	}

	/**
	 * Closes the binding. Outstanding commits complete with a failure, which is not dispatched to
	 * them when flag bit 1 is set.
	 */
	public final void close(final int flags) {
		this.replicator.close(flags);
		synchronized (this) {
			this.closed = true;
			this.notifyAll();
		}
	}

	private final PktPacket createPacket(final StoreCommitEntry.Operation operation, final String oid, final String value) {
		final PktPacket packet = PktFactory.getInstance().createPacket(operation == StoreCommitEntry.Operation.Remove ? 759 : 257);
		final PktSubheaderODS subheader = packet.getHeader().getODSSubheader();
		subheader.setOperation(operation.ordinal());
		subheader.setObjectId(oid);
		if (value != null) packet.getBody().setData(value.getBytes(StandardCharsets.UTF_8));
		return packet;
	}

	private final void apply(final StoreCommitEntry entry) {
		switch (entry.operation) {
			case Put: case Update:
				this.objects.put(entry.oid, new String(entry.serializedObject.getBody().getData(), StandardCharsets.UTF_8));
				break;
			case Remove:
				this.objects.remove(entry.oid);
				break;
			default:
				// a sent message is not stored
				break;
		}
	}

	// replicator support
	final String getMemberName() {
		return this.memberName;
	}

	final String getTracePrefix(final String component) {
		return this.tracePrefix + component + ": ";
	}

	final long getLastCommittedTransactionId() {
		return this.lastCommittedTransactionId;
	}

	// replicator callbacks
	final void onMemberFound(final IDiscoveryEntity entity) {
		this.replicator.processMemberFound(entity);
	}

	final void onMemberLost(final IDiscoveryEntity entity) {
		this.replicator.processMemberLost(entity);
	}

	final void onMemberTableOpenWaitCompletion() {
		this.replicator.processMemberTableOpenWaitCompletion();
	}

	final void onMemberConnectRequest(final IStoreMember member, final String memberName, final IStoreBinding.Role memberRole) {
		this.replicator.processMemberConnectRequest(member, memberName, memberRole);
	}

	final void onMemberConnectReply(final IStoreMember member, final IStoreBinding.Role memberRole) {
		this.replicator.processMemberConnectReply(member, memberRole);
	}

	final void onMemberUp(final IStoreMember member) {
		this.tracer.log(this.getTracePrefix("B") + "member '" + member.getName() + "' is up.", Tracer.Level.INFO);
	}

	final void onMemberDown(final IStoreMember member) {
		this.tracer.log(this.getTracePrefix("B") + "member '" + member.getName() + "' is down.", Tracer.Level.INFO);
	}

	final void onRoleChange(final IStoreBinding.Role role) {
		this.role = role;
		this.tracer.log(this.getTracePrefix("B") + "role changed to " + role + ".", Tracer.Level.INFO);
	}

	final void onMemberHandshakeStartReady(final IStoreMember member) {
		this.replicator.startMemberHandshake(member);
	}

	final void onMemberHandshakePrimaryHello(final IStoreMember member, final long lastCommittedTransactionId) {
		this.replicator.processMemberHandshakePrimaryHello(member, lastCommittedTransactionId);
	}

	final void onMemberHandshakeBackupHello(final IStoreMember member, final long lastCommittedTransactionId) {
		this.replicator.processMemberHandshakeBackupHello(member, lastCommittedTransactionId);
	}

	/**
	 * Initializes a new backup with every stored object.
	 */
	final void onMemberInitReady(final IStoreMember member) {
		synchronized (this.objects) {
			try {
				if (!this.replicator.startMemberInit(member, null)) return;
				final StoreCommitEntry entry = StoreCommitEntry.create();
				for (final Map.Entry<String, String> object : this.objects.entrySet()) {
					entry.init(this.createPacket(StoreCommitEntry.Operation.Put, object.getKey(), object.getValue()));
					this.replicator.sendMemberInitEntry(member, entry);
				}
				this.replicator.completeMemberInit(member, this.lastCommittedTransactionId);
			}
			catch (final EStoreReplicatorMemberLinkException e) {
				member.fail(e);
			}
		}
	}

	final void onInitStart(final IStoreMember source, final IOElasticBuffer persisterMetadata, final int persisterMetadataOffset) {
		this.tracer.log(this.getTracePrefix("B") + "initialization from '" + source.getName() + "' started.", Tracer.Level.INFO);
		this.objects.clear();
	}

	final void onInitEntry(final StoreCommitEntry entry) {
		this.apply(entry);
	}

	final void onInitComplete(final IStoreMember source, final long transactionId) {
		this.lastCommittedTransactionId = transactionId;
		this.tracer.log(this.getTracePrefix("B") + "initialization from '" + source.getName() + "' complete (transaction #" + transactionId + ").", Tracer.Level.INFO);
	}

	/**
	 * Applies a commit entry from the primary and returns the post-processing timestamp (0 when
	 * leg latencies are not recorded).
	 */
	final long onCommitEntry(final StoreCommitEntrySource source, final StoreCommitEntry entry, final boolean ackRequired, final long postWireTs) {
		this.apply(entry);
		if (entry.commitEnd) this.lastCommittedTransactionId = entry.transactionId;
		return this.recordLegLatencies ? UtlTime.now() : 0;
	}

	final void onCommitComplete(final StoreCommitCompletionStatus status) {
		status.getCompletionEvent().fire();
		synchronized (this) {
			this.notifyAll();
		}
	}

	final void onCommitComplete(final StoreCommitCompletionStatus status, final long postWireTs, final long ackWireTime, final long meanEntryWireTime) {
		if (this.tracer.debug) {
			this.tracer.log(this.getTracePrefix("B") + "commit complete [round trip=" + (postWireTs - status.getCompletionEvent().getPreWireTs())
				+ ", ack wire time=" + ackWireTime + ", mean entry wire time=" + meanEntryWireTime + "].", Tracer.Level.DEBUG);
		}
		this.onCommitComplete(status);
	}

	final void onFail(final Exception e) {
		this.failure = e;
		this.tracer.log(this.getTracePrefix("B") + "store failed [" + e.toString() + "].", Tracer.Level.SEVERE);
	}
}
