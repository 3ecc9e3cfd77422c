package com.prilavia.ods.impl;

import com.prilavia.config.Config;
import com.prilavia.discovery.DiscoveryCacheEvents;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.EDiscoveryJVMShuttingDownException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryCacheEventHandler;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkConnector;
import com.prilavia.emx.EmxNwLnkProps;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreCommitCompletionStatus;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreReplicatorNotificationHandler;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsFatalException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.ods.StoreReplicatorOperation;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.types.PktBodyOdsBackupHello;
import com.prilavia.pkt.types.PktBodyOdsBackupInitEnd;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectReply;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequest;
import com.prilavia.pkt.types.PktBodyOdsPrimaryHello;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlNet;
import com.prilavia.util.UtlThrowable;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The store replicator implementation.
 * <p>
 * This class has a one to one association with the store binding and manages the
 * replication interaction with other store bindings in the cluster. All methods in
 * this class <u>must</u> be typically invoked from within the store binding (there
 * are exceptions of course).
 */
public final class StoreReplicator extends OdsObject
	implements IDiscoveryCacheEventHandler {

	/*
	 * The states the replicator can be in.
	 */
	static enum State {
		/**
		 * The state is null until open() moves it to INIT. INIT becomes NORMAL when initialization
		 * completes or self is elected primary. handleFailure moves INIT or NORMAL to FAILED, and
		 * handleClose moves INIT, NORMAL or FAILED to CLOSED, after which every handler throws
		 * InternalError.
		 */
		INIT,
		NORMAL,
		FAILED,
		CLOSED
	}
	
	/**
	 * Class to wait for completion of initialization and to propagate failures.
	 * Only used during initialization.
	 */
	private static final class Initializer {

		/**
		 * Written under the monitor in complete(). waitForCompletion loops on it, so a spurious
		 * wakeup never returns early.
		 */
		private boolean complete;
		/**
		 * Null together with complete == true means success. Any non-null value is the failure
		 * that open() rethrows.
		 */
		private Exception completionStatus;
		
		/**
		 * Complete the initializer with the given status whereby the status being
		 * null indicates success and an exception indicating a failure.
		 * 
		 * @param status The completion status of the initializer (null means success).
		 */
		final void complete(final Exception status) {
			// Status and flag are set together under the monitor, so a waiter that sees complete
			// also sees the matching status. A later call overwrites the earlier status.
			synchronized(this) {
				this.completionStatus = status;
				this.complete = true;
				this.notifyAll();
			}
		}
		
		/**
		 * Returns true is already complete, false otherwise.
		 * 
		 * @return True is already complete, false otherwise.
		 */
		final boolean isComplete() {
			return this.complete;
		}
		
		/**
		 * Wait for completion of the initializer and return the completion
		 * status. The returned status will be null in the case of success
		 * or the exception indicating the reason for failure.
		 * 
		 * @return null for no failure or exception indicating the reason for failure.
		 */
		final Exception waitForCompletion() {
			// Interrupts are swallowed and the wait resumes, so this returns only after complete()
			// has been called. open() relies on that.
			synchronized(this) {
				while (!this.complete) {
					try { this.wait(); } catch (InterruptedException e) { /* noop */}
				}
				return this.completionStatus;
			}
		}
	}
	
	/**
	 * Utility class to calculate one way wire latency by taking the mean of the
	 * wire latencies of inbound commit entries.
	 */
	private final class OneWayWireLatencyCalculator {
		/**
		 * Running total of one-way wire times since the last compute(). compute() returns the mean
		 * and clears both fields.
		 */
		private long sum;
		private int count;
		
		private final void reset() {
			sum = 0;
			count = 0;
		}
		
		final void add(final long val) {
			// The average restarts instead of letting the count wrap negative. The samples already
			// summed are discarded.
			if (count == Integer.MAX_VALUE) reset();
			sum += val;
			count++;
		}
		
		final long compute() {
			try {
				// Integer mean, truncated: samples 40, 60 and 65 give 165/3 = 55. With no samples
				// since the last reset it returns 0 instead of dividing by zero.
				return count > 0 ?  sum/count : 0;
			}
			finally {
				// Every compute() opens a new window, so each result is the mean of the entries
				// received since the previous commit end.
				reset();
			}
		}
	}
	
	
	// discovery cache entity-type that we advertise a store member instance with
	private final String DISCOVERY_CACHE_ENTITY_TYPE = "ODSStoreMember";

	// properties
	private final StoreBindingImpl binding;
	private final StoreReplicatorDescriptor descriptor;
	private final IStoreReplicatorNotificationHandler notificationHandler;
	private final StoreReplicatorMemberTable members;
	private final StoreReplicatorOutboundCommitQueue outboundCommits;
	/**
	 * One reusable entry serves all inbound init and commit packets. Each handler calls
	 * init(packet) and then fin() in a finally, so no reference to it may be kept past a handler
	 * call.
	 */
	private final StoreCommitEntry inboundCommitEntry;
	private final Initializer initializer;
	private final OneWayWireLatencyCalculator oneWayWireLatencyCalculator;
	/**
	 * Parameters applied to the acceptor, to outbound connects and to accepted links. They are
	 * filled from the 'linkParams' property in the constructor, and createDiscovery adds a
	 * 'flushtimeout' default.
	 */
	private final HashMap<String, Object> linkParams;
	/**
	 * Milliseconds before the first member-table check in INIT. A parse failure falls back to
	 * 5000.
	 */
	private final int initWaitTime;
	/**
	 * Milliseconds per re-check while members are still in Init. A parse failure falls back to
	 * 100.
	 */
	private final int initWaitExtensionUnit;
	private final boolean failOnMultiplePrimaries;
	/**
	 * Kept within 0..255 by the constructor.
	 */
	private final short memberElectionPriority;
	private final boolean suppressDiscoveryShutdownHook;
	private final Tracer instructionTracer;

	// fields
	private StoreReplicatorStats stats;
	private StoreReplicatorEventSequencer sequencer;
	private StoreReplicatorLinkAcceptor acceptor;
	private IDiscoveryCache discoveryCache;
	private StoreReplicatorMember self;
	/**
	 * volatile: set during election and member loss, and read by open() on the caller's thread
	 * after it stops waiting.
	 */
	private volatile StoreReplicatorMember primary;
    /**
     * volatile: onEvent reads it on the discovery thread and open() reads it after waiting, while
     * the event handlers change it.
     */
    private volatile State state;

	/**
	 * Private constructor.
	 * 
	 * @param binding The store binding whose replication this manages.
	 * @param descriptor The store replicator descriptor.
	 * @param notificationHandler Query instruction handler (or null for no callback).
	 * @throws OdsException 
	 */
	@SuppressWarnings({ "boxing", "unused" })
	private StoreReplicator(
		final StoreBindingImpl binding,
		final StoreReplicatorDescriptor descriptor,
		final IStoreReplicatorNotificationHandler notificationHandler) throws OdsException {
		
		super(null);
		try {
			// init properties
			this.binding = binding;
			this.descriptor = descriptor;
			this.notificationHandler = notificationHandler;
			this.members = new StoreReplicatorMemberTable();
			this.outboundCommits = new StoreReplicatorOutboundCommitQueue();
			this.inboundCommitEntry = StoreCommitEntry.create();
			this.initializer = new Initializer();
			this.oneWayWireLatencyCalculator = new OneWayWireLatencyCalculator();
			this.linkParams = new HashMap<String, Object>();

			// configuration parameters
			String linkParamsStr = this.descriptor.getProperty("linkParams");
			// The literals "null" and "empty", in any case, mean no link parameters were
			// configured.
			if (linkParamsStr != null && (linkParamsStr.equalsIgnoreCase("null") || linkParamsStr.equalsIgnoreCase("empty"))) {
				linkParamsStr = null;
			}
			// When tuned for latency without conserving CPU, spinread=true is prepended unless the
			// value already mentions eagerread or spinread. Null gives "spinread=true" and "a=b"
			// gives "spinread=true,a=b". "spinread=false" gives ",spinread=false", whose empty
			// leading token StringTokenizer skips.
			if (Config.tuneForLatency() && !Config.conserveCPU()) {
				linkParamsStr = (linkParamsStr != null && (linkParamsStr.toLowerCase().contains("eagerread") || linkParamsStr.toLowerCase().contains("spinread")) ?
						""
						: "spinread=true") + (linkParamsStr != null ?  "," + linkParamsStr : "");
			}
			if (linkParamsStr != null) {
				StringTokenizer tokenizer = new StringTokenizer(linkParamsStr, ",");
				while (tokenizer.hasMoreTokens()) {
					final String token = tokenizer.nextToken();
					// Each token needs exactly one '='. "a=b=c" is rejected, and so is "a=",
					// because split drops the trailing empty string; the outer catch wraps the
					// rejection in an OdsException. A repeated key keeps its last value.
					final String[] keyValue = token.split("=");
					if (keyValue.length != 2) throw new IllegalArgumentException("invalid replication link parameter '" + token + "'");
					this.linkParams.put(keyValue[0], keyValue[1]);
				}
			};
			int initWaitTime;
			try {
				// A non-numeric value is logged as a warning and replaced by the default instead
				// of failing construction.
				initWaitTime = Integer.parseInt(
					this.descriptor.getProperty("initWaitTime", "5000"));
			}
			catch (final Exception e) {
				tracer.log(
					this.getTracePrefix() + "failed to parse '" + "initWaitTime" + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING);
				initWaitTime = 5000;
			}
			this.initWaitTime = initWaitTime;
			int initWaitExtensionUnit;
			try {
				initWaitExtensionUnit = Integer.parseInt(
					this.descriptor.getProperty("initWaitExtensionUnit", "100"));
			}
			catch (final Exception e) {
				tracer.log(
					this.getTracePrefix() + "failed to parse '" + "initWaitExtensionUnit" + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING);
				initWaitExtensionUnit = 100;
			}
			this.initWaitExtensionUnit = initWaitExtensionUnit;
			boolean failOnMultiplePrimaries;
			try {
				// Boolean.parseBoolean yields true only for "true" in any case. Any other text,
				// including a typo, gives false.
				failOnMultiplePrimaries = Boolean.parseBoolean(
					this.descriptor.getProperty("failOnMultiplePrimaries", "true"));
			}
			catch (final Exception e) {
				tracer.log(
					this.getTracePrefix() + "failed to parse '" + "failOnMultiplePrimaries" + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING);
				failOnMultiplePrimaries = true;
			}
			this.failOnMultiplePrimaries = failOnMultiplePrimaries;
			short memberElectionPriority;
			try {
				// Out-of-range numbers are clamped: "300" becomes 255 and "-7" becomes 0. Text
				// outside the short range, such as "40000", fails parsing and takes the 255
				// fallback instead.
				memberElectionPriority = (short)Math.max(0, Math.min(255, Short.parseShort(
					this.descriptor.getProperty("memberElectionPriority", "255"))));
			}
			catch (final Exception e) {
				tracer.log(
					this.getTracePrefix() + "failed to parse '" + "memberElectionPriority" + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING);
				memberElectionPriority = 255;
			}
			this.memberElectionPriority = memberElectionPriority;
			boolean suppressDiscoveryShutdownHook;
			try {
				// Only "true", in any case, enables suppression; any other text leaves the hook in
				// place.
				suppressDiscoveryShutdownHook = Boolean.parseBoolean(
					this.descriptor.getProperty("suppressDiscoveryShutdownHook", "false"));
			}
			catch (final Exception e) {
				tracer.log(
					this.getTracePrefix() + "failed to parse '" + "suppressDiscoveryShutdownHook" + "' configuration parameter from descriptor [" + e.toString() + "].",
					Tracer.Level.WARNING);
				suppressDiscoveryShutdownHook = true;
			}
			this.suppressDiscoveryShutdownHook = suppressDiscoveryShutdownHook;
			this.instructionTracer = Tracer.get("nv.ods.replicator.instruction");
			// The instruction tracer follows the main tracer's verbosity, so the (E)/(A)
			// instruction traces appear at the same level.
			if (this.tracer.verbose)
				this.instructionTracer
					.setLevel(Tracer.Level.VERBOSE);
			else if (this.tracer.debug)
				this.instructionTracer
					.setLevel(Tracer.Level.DEBUG);
		}
		catch (final Throwable e) {
			// Everything, including Errors and the IllegalArgumentException for bad link
			// parameters, reaches callers as an OdsException.
			throw e instanceof OdsException ? ((OdsException)e) : new OdsException(e);
		}
	}

	/**
	 * Factory method to create a replicator for the given store binding. 
	 * 
	 * @param binding The store binding whose replication this manages.
	 * @param descriptor The store replicator descriptor.
	 * @param notificationHandler Query instruction handler or null for no callback.
	 * @return The store replicator.
	 * @throws OdsException 
	 */
	public static final StoreReplicator create(
		final StoreBindingImpl binding,
		final StoreReplicatorDescriptor descriptor,
		final IStoreReplicatorNotificationHandler notificationHandler) throws OdsException {
		
		// notificationHandler may be null; every dispatch site checks for it.
		if (binding == null) throw new IllegalArgumentException("store binding cannot be null");
		if (descriptor == null) throw new IllegalArgumentException("descriptor cannot be null");
		return new StoreReplicator(binding, descriptor, notificationHandler);
	}


	/**
	 * Set the state of the replicator. 
	 * 
	 * @param state The state of the replicator. 
	 */
	private final void setState(final State state) {
		this.state = state;
	}
	
	/**
	 * Returns true if the given entity is a store member we should connect to, false
	 * otherwise. We should connect to store members who's name fq names are <i>less than</i>
	 * our fq name.
	 * 
	 * @param entity The entity to check.
	 * @return true if the given entity is a store member we should connect to, false otherwise.
	 */
	private final boolean shouldConnectToMember(final IDiscoveryEntity entity) {
		// Only the member whose entity name sorts higher connects, to the lower one, so each pair
		// ends up with a single link. With store "s", member "b" ("s/b") connects to "a" ("s/a"),
		// and "a" waits for the connect request. The comparison is case-sensitive.
		return entity.getName()
			.compareTo(memberNameToEntityName(this.binding.getMemberName())) < 0;
	}

	/**
	 * Connects to the member and returns the link.
	 * <p>
	 * The ownership of the link is transferred to the caller of this method
	 * and needs to be closed by the caller.
	 * 
	 * @param linkDescriptor The descriptor of the link to connect to.
	 * @return The connected link.
	 * @throws Exception The exception causing failure to connect to the 
	 * given member.
	 */
	@SuppressWarnings("boxing")
	private final EmxNwLnk connectToMember(
		final String linkDescriptor) throws Exception {

		// When 'localIfAddr' is configured it is passed to the connector as an extra localifaddr
		// descriptor parameter.
		final String localHostAddr = this.descriptor.getProperty("localIfAddr");
		final String moddedDescriptor = linkDescriptor + (localHostAddr != null ? "&localifaddr=" + localHostAddr : "");
		this.tracer.log(
			this.getTracePrefix() + "connecting to peer with " + moddedDescriptor,
			Tracer.Level.VERBOSE);
		// The caller owns the returned link and must close it if attaching it to a member fails,
		// as processMemberFound does.
		return EmxNwLnkConnector.create(moddedDescriptor).connect();
	}

	/*
	 * Creates the discovery cache.
	 * @throws OdsException From discovery cache creation.
	 */
	@SuppressWarnings("boxing")
	private final void createDiscovery() throws OdsException {
		// get discovery descriptor
		boolean configuredDiscovery = true;
		// Without a 'discoveryDescriptor' property the factory default is used. The flag only
		// affects the INFO trace.
		String discoveryCacheDescriptorStr = this.descriptor.getProperty("discoveryDescriptor");
		if (discoveryCacheDescriptorStr == null) {
			this.tracer.log(
				this.getTracePrefix() + "using the default discovery cache descriptor.",
				Tracer.Level.VERBOSE);
			discoveryCacheDescriptorStr = DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR;
			configuredDiscovery = false;
		}
		
		// create the discovery cache without an initial wait
		discoveryCacheDescriptorStr += "&initWaitTime=0";
		this.tracer.log(
			this.getTracePrefix() + "opening discovery cache '" +
				UtlAddressDescriptor.parse(discoveryCacheDescriptorStr, null)
					.toPasswordSanitizedFullString() + "'...",
			Tracer.Level.VERBOSE);
		try {
			// The appended initWaitTime=0 keeps cache creation from waiting. The replicator does
			// its own waiting through initWaitTime and the member-table timer.
			this.discoveryCache = DiscoveryCacheFactory.getInstance()
				.createCache(discoveryCacheDescriptorStr, 1);
			// onEvent needs the sequencer, which open() opens before calling this method.
			this.discoveryCache.addEventHandler(this);
		} catch (final EDiscoveryException e) {
			throw new OdsException(e);
		}
		// Filled in only when not configured: a max entity age of 5 gives "5000". This must run
		// before openLinkAcceptor, which copies linkParams into the acceptor descriptor.
		if (this.linkParams.get("flushtimeout") == null)
			this.linkParams.put("flushtimeout", String.valueOf(this.discoveryCache.getMaxEntityAge() * 1000));
		if (this.tracer.isEnabled(Tracer.Level.INFO)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.getTracePrefix());
			final UtlAddressDescriptor discoveryDescriptor = UtlAddressDescriptor.parse(discoveryCacheDescriptorStr, null);
			sb.append(" [discovery: ");
			discoveryDescriptor.appendShortStringTo(sb);
			sb.append(" (").append(configuredDiscovery ? "configured" : "default").append(")]");
			this.tracer
				.log(sb.toString(), Tracer.Level.INFO);
		}
	}

	/**
	 * Opens discovery cache and advertises the replicator.
	 * 
	 * @param descriptors The descriptors to advertise with the instance is discovered on.
	 * @throws OdsException 
	 */
	private final void openDiscovery(
		final List<UtlAddressDescriptor> descriptors) throws OdsException {

		// advertise the entity
		final String myEntityName = memberNameToEntityName(this.binding.getMemberName());
		// The advertised entity carries the acceptor's connector descriptors, so openLinkAcceptor
		// has to run first. isEntityMyself later compares against this exact instance.
		this.self = new StoreReplicatorMember(
			this, this.binding.getMemberName(), this.discoveryCache.create(
				this.DISCOVERY_CACHE_ENTITY_TYPE, myEntityName, descriptors)); 
		try {
			int flags = 0;
			if (this.suppressDiscoveryShutdownHook) {
				this.tracer
					.log(
						this.getTracePrefix() + "Suppressing discovery JVM shutdown hook...",
						Tracer.Level.INFO);
				// Flag bit 1 asks the cache not to install its JVM shutdown hook.
				flags |= 1;
			}
			this.discoveryCache.open(flags);
		} catch (final EDiscoveryException e) {
			throw new OdsException(e);
		}
		if (this.tracer.isEnabled(Tracer.Level.INFO)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.getTracePrefix());
			sb.append("Advertising store cluster acceptor '").append(myEntityName).append("' with address ");
			((UtlAddressDescriptor)this.self.getEntity().getAddressDescriptors().get(0)).appendShortStringTo(sb);
			this.tracer
				.log(sb.toString(), Tracer.Level.INFO);
		}

		// and then add self to discovery
		this.tracer.log(
			this.getTracePrefix() + "adding myself to discovery cache...",
			Tracer.Level.VERBOSE);
		try {
			// Self is added only after the cache is open. A JVM shutdown in progress is traced and
			// otherwise ignored.
			this.discoveryCache.add(this.self.getEntity());
		}
		catch (final EDiscoveryJVMShuttingDownException e) {
			this.tracer.log(
				this.getTracePrefix() + "...JVM is shutting down.",
				Tracer.Level.VERBOSE);
		}
	}
	
	/**
	 * Closes the discovery cache.
	 */
	private final void closeDiscovery() {
		// The field is read, then re-read and nulled under the cache's monitor. When two closes
		// race, only the one that still sees a non-null value removes self and closes the cache;
		// the other does nothing.
		IDiscoveryCache cache = this.discoveryCache;
		if (cache != null ) {
			synchronized(cache) {
				cache = this.discoveryCache;
				this.discoveryCache = null;
			}
		}
		if (cache != null) {
			// self is null when openDiscovery never ran, for example when open() failed earlier.
			if (this.self != null) try{
				cache.remove(this.self.getEntity());
			}
			catch (final EDiscoveryJVMShuttingDownException e) {
				// noop
			}
			this.tracer.log(
				this.getTracePrefix() + "removed myself from discovery cache...",
				Tracer.Level.VERBOSE);
			try {
				cache.removeEventHandler(this);
			}
			catch (final EDiscoveryJVMShuttingDownException e) {
				// noop
			}
			// The cache is closed even when self or the handler could not be removed because the
			// JVM is shutting down.
			cache.close();
			this.tracer.log(
				this.getTracePrefix() + "closed the discovery cache.",
				Tracer.Level.VERBOSE);
		}
	}

	/**
	 * Opens the link acceptor and returns the list of descriptors that can be
	 * used to connect to this acceptor. An exception is thrown if it failed.
	 * 
	 * @throws OdsException
	 */
	@SuppressWarnings("boxing")
	private final List<UtlAddressDescriptor> openLinkAcceptor() throws OdsException {

		// pick local host address and port from config
		String localHostAddr;
		try {
			localHostAddr = this.descriptor.getProperty("localIfAddr");
			// Without 'localIfAddr' the host's own local address is used. A host address that
			// cannot be resolved fails the open.
			if (localHostAddr == null) localHostAddr = UtlNet.getLocalHostAddress();
		}
		catch (final UnknownHostException e) {
			throw new OdsException("Unable to determine local host's address");
		}
		// Port "0", the default, lets the system choose the port. The chosen port is read back
		// below.
		final String localPort = this.descriptor.getProperty("localPort", "0");

		// open the acceptor
		final UtlAddressDescriptor acceptorDescriptor = UtlAddressDescriptor.parse(
			"tcp://" + localHostAddr + ":" + localPort, this.linkParams);
		this.acceptor = new StoreReplicatorLinkAcceptor(this, acceptorDescriptor);
		this.acceptor.open();

		// get the port the acceptor is actually bound to and set it
		final Object localPortBoundVal = acceptorDescriptor.props.get(EmxNwLnkProps.Socket.localportbound.toString());
		// The acceptor reports the port it actually bound through the 'localportbound' property.
		// Without an Integer there no usable address can be advertised, so the acceptor is closed
		// before failing.
		if (localPortBoundVal == null || !(localPortBoundVal instanceof Integer)) {
			this.closeLinkAcceptor();
			throw new OdsException("Failed to determine the port the acceptor is actually bound to");
		}
		this.tracer.log(this.getTracePrefix() + "opened store acceptor '" + acceptorDescriptor.toFullString() + "'...", Tracer.Level.CONFIG);
		
		// return a list of connector descriptors...
		final List<UtlAddressDescriptor> connectorDescriptors = new LinkedList<UtlAddressDescriptor>();
		connectorDescriptors.add(UtlAddressDescriptor.parse(
			"tcp://" + localHostAddr + ":" + localPortBoundVal, null));
		return connectorDescriptors;
	}

	/**
	 * Closes the store acceptor.
	 */
	private final void closeLinkAcceptor() {
		// The field is cleared after the first close, so later calls do nothing.
		if (this.acceptor != null) {
			this.acceptor.close();
			this.acceptor = null;
		}
	}
	
	/**
	 * Opens the events sequencer.
	 * 
	 * @throws Exception from open failure.
	 */
	private final void openEventSequencer() throws Exception {
		this.sequencer.open();
	}
	
	/**
	 * Closes the event sequencer.
	 * @param dispatchMemberDownEvents Pass true to dispatch member down events, false otherwise.
	 */
	private final void closeEventSequencer(final boolean dispatchMemberDownEvents) {
		// sequencer is null when open() failed before allocating it.
		if (this.sequencer != null) this.sequencer.close(dispatchMemberDownEvents);
	}

	/**
	 * Returns the number of members in init state.
	 * @return The number of members in init state.
	 */
	private final int getInitMemberCount() {
		// processMemberTableOpenWaitCompletion keeps extending the INIT wait until this count is
		// 0.
		int initMemberCount = 0;
		final Iterator<StoreReplicatorMember> iterator = this.members.iterator();
		while (iterator.hasNext() ) {
			if (iterator.next().getState() == StoreReplicatorMember.State.Init) ++initMemberCount;
		}
		return initMemberCount;
	}

	/**
	 * Closes and clears the member table.
	 *  
	 * @param dispatchMemberDownEvents true to dispatch member down events. 
	 */
	private final void closeMemberTable(final boolean dispatchMemberDownEvents) {
		if (this.members != null) {
			this.tracer.log(this.getTracePrefix() + "closing member table (count=" + this.members.size() + ", dispatch member down=" + dispatchMemberDownEvents + ")...", Tracer.Level.VERBOSE);
			// onMemberDown is dispatched for every table entry before the table is closed.
			if (dispatchMemberDownEvents) { // being stopped.
				final ListIterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> iterator = this.members.fastEntryIterator();
				Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry;
				while (iterator.hasNext()) {
					entry = iterator.next();
					this.binding.onMemberDown(entry.getValue());
				}
			}
			this.members.close();
			// self and primary are closed here as well. The primary may be self or a table member.
			if (this.self != null) this.self.close();
			if (this.primary != null) this.primary.close();
		}
	}

	/**
	 * Returns the entity name of the member with the given member name.
	 * 
	 * @param memberName The member name to convert to entity name.
	 * @return The entity name of the member with the given member name.
	 */
	private final String memberNameToEntityName(final String memberName) {
		// Store "orders" and member "m1" give entity name "orders/m1".
		return this.getStoreName() + "/" + memberName;
	}
	
	/**
	 * Returns the member name corresponding to the specified entity name.
	 * @param entityName The name of the entity whose member name needs to be returned.
	 * @return The member name corresponding to the specified entity name.
	 */
	final String entityNameToMemberName(final String entityName) {
		// This is the inverse of memberNameToEntityName and keeps only the text after the last
		// '/'. "orders/m1" gives "m1", and a name without '/' is returned whole. A member name
		// that itself contains '/' does not round-trip.
		return entityName.substring(entityName.lastIndexOf('/') + 1);
	}

	/**
	 * Returns true if entity the given entity is a member of this store.
	 * 
	 * @param entity The entity to check.
	 * @return true if entity the given entity is a member of this store,
	 * false otherwise.
	 */
	private final boolean isEntityAMemberOfThisStore(final IDiscoveryEntity entity) {
		// Both the type and the "store/" prefix must match. The trailing '/' keeps store "s" from
		// matching members of store "st".
		return entity.getType().equals(this.DISCOVERY_CACHE_ENTITY_TYPE) &&
			entity.getName().startsWith(this.getStoreName() + "/");
	}
	
	/**
	 * Returns true if the given entity is myself.
	 * @param entity The entity to check.
	 * @return true if the given entity is myself, false otherwise.
	 */
	private final boolean isEntityMyself(final IDiscoveryEntity entity) {
		// Reference comparison: only the entity instance created in openDiscovery counts as self.
		return this.self.getEntity() == entity;
	}

	/*
	 * Dispatches operation data to the notification handler. Failures of the
	 * handler are traced and otherwise ignored.
	 * 
	 *  @param operation The operation being performed.
	 *  @param data The opaque data to be passed to the handler for the given
	 *  operation.
	 */
	private final void dispatchOperationNotification(
		final StoreReplicatorOperation operation, final Object data) {
		
		// Handler faults are logged and swallowed, so a notification never interrupts replication
		// processing. Callers check for a null handler first.
		try {
			this.notificationHandler.onOperation(operation, data);
		}
		catch (final Throwable e) {
			final StringBuilder sb = new StringBuilder();
			sb.append("Notification handler faulted with error [" + e.toString() + "] with the following stack trace:\n");
			sb.append(UtlThrowable.prepareStackTrace(e));
			this.tracer.log(this.getTracePrefix() + "" + sb.toString(), Tracer.Level.WARNING);
		}
	}

	/**
	 * Sets the given member as the primary and updates the role on the binding
	 * accordingly if we could be primary or backup as indicated by the primary
	 * election algorithm.
	 * 
	 * @param member The member to elect as primary.
	 */
	private final void setPrimary(
		final StoreReplicatorMember member) {

		// The elected member is always marked Primary, even when it is self.
		this.primary = member;	
		this.primary.setRole(IStoreBinding.Role.Primary);
		this.tracer.log(
			this.getTracePrefix() + "set primary to '" + this.primary + "'].",
			Tracer.Level.VERBOSE);

		// dispatch role change only if current role is different from elected role
		final IStoreBinding.Role role = this.getRole();
		// onRoleChange fires only on an actual change, so re-electing the current primary
		// dispatches nothing.
		IStoreBinding.Role newRole = null;
		if (this.primary == this.self) {
			if (role != IStoreBinding.Role.Primary) this.binding.onRoleChange(newRole = IStoreBinding.Role.Primary);
		}
		else {
			if (role != IStoreBinding.Role.Backup) {
				// As backup, both self's member role and the binding are updated. As primary only
				// the binding is told, because self's role was already set above.
				this.self.setRole(IStoreBinding.Role.Backup);
				this.binding.onRoleChange(newRole = IStoreBinding.Role.Backup);
			}
		}

		if (newRole != null)
			this.tracer
				.log(this.getTracePrefix() + "dispatched role change event [new role='" + newRole + "'].", Tracer.Level.VERBOSE);
	}
	
	/**
	 * Schedules a handshake with the given member so that the member can begin.
	 * 
	 * @param member The member to handshake with.
	 */
	private final void scheduleMemberHandshakeStart(final IStoreMember member) {
		this.tracer.log(this.getTracePrefix() + "scheduling synchronization handshake with member '" + member.getName() +  "'...", Tracer.Level.VERBOSE);
		try {
			this.sequencer.scheduleMemberHandshakeStartReady(member);
		}
		catch (Exception e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(this.getTracePrefix() + "failed to schedule member handshake ready processing for member '" + member.getName() +  "' [" + e.toString() + "]...").append("\n");
			sb.append("Stack Trace:").append("\n");
			sb.append(UtlThrowable.prepareStackTrace(e));
			sb.append("Failing member...").append("\n");
			this.tracer
				.log(sb.toString(), Tracer.Level.SEVERE);
			member.fail(e);
		}
	}

	/**
	 * Elects a primary and initiates a handshake with the other members in
	 * the cluster if we are the primary.
	 */
	private final void doPrimaryElect() {
		this.tracer.log(this.getTracePrefix() + "electing primary...", Tracer.Level.VERBOSE);
		// Self is the starting candidate, so with an empty member table self is elected.
		StoreReplicatorMember newPrimary = this.self;
		Iterator<StoreReplicatorMember> iterator = this.members.iterator();
		StoreReplicatorMember member;
		while (iterator.hasNext()) {
			member = iterator.next();
			// The lowest name wins, ignoring case. Self "a" with members "B" and "c" elects "a";
			// self "d" with the same members elects "B". Members that see the same table elect the
			// same primary.
			if (member.getName().compareToIgnoreCase(newPrimary.getName()) < 0) {
				newPrimary = member;
			}
		}
		this.setPrimary(newPrimary);
		if (this.primary == this.self) {
			 this.tracer
			 	.log(this.getTracePrefix() + "primary is self.", Tracer.Level.VERBOSE);
			if (this.state == State.INIT) {
				this.tracer.log(
					this.getTracePrefix() + "primary elected as self during initialization. completing initialization...",
					Tracer.Level.VERBOSE);
				// Completing the initializer releases open(), so NORMAL is set first. A self-elected
				// primary needs no init stream from anyone.
				this.setState(State.NORMAL);
				this.initializer.complete(null);
			}
			// As primary, a handshake is scheduled with every member. Each one is sent a primary
			// hello by startMemberHandshake.
			if (this.members.size() > 0) {
				// initiate handshake
				iterator = this.members.iterator();
				while (iterator.hasNext()) {
					this.scheduleMemberHandshakeStart(iterator.next());
				}
			}
			else {
				this.tracer
					.log(this.getTracePrefix() + "no members to handshake with.", Tracer.Level.VERBOSE);
			}
		}
		else {
			 this.tracer
			 	.log(this.getTracePrefix() + "primary is not self.", Tracer.Level.VERBOSE);
		}
	}


	/**
	 * Processes role propagated in member connect and returns true if the
	 * connection can be accepted, false otherwise.
	 * 
	 * @param member The member with which the primary is established.
	 * @return true if the connected member can be accepted, false otherwise.
	 */
	private final boolean processRoleInMemberConnect(final StoreReplicatorMember member) {
		// A null peer role means the peer has no cluster yet, and it is accepted. Backup is
		// accepted only if we have no role. Primary is adopted as our primary if we have no role
		// and rejected if we are backup. If we are primary, a peer Primary is rejected or causes
		// an OdsFatalException, depending on failOnMultiplePrimaries. Rejected members are failed
		// and false is returned.
		final IStoreBinding.Role memberRole = member.getRole(); 
		final IStoreBinding.Role myRole = this.getRole(); 
		if (memberRole == null) {
			 this.tracer
			 	.log(
			 		this.getTracePrefix() +"member is joining my cluster (myRole=" + myRole + "). all is good.",
			 		Tracer.Level.VERBOSE);
		}
		else if (memberRole == IStoreBinding.Role.Backup) {
			if (myRole != null) {
				this.tracer
					.log(
						this.getTracePrefix()  + "a backup member of a partitioned cluster is connecting to me (myRole=" + myRole + "). rejecting connection...",
						Tracer.Level.WARNING);
				member.fail(
					new Exception("newly connected member is a member (backup) of a partitioned cluster"));
				return false;
			}
		}
		else {
			if (myRole != null) {
				switch (myRole) {
					case Primary:
						// With the default policy (true), two primaries are fatal rather than just
						// refusing the peer.
						if (this.failOnMultiplePrimaries)
							throw new OdsFatalException("multiple cluster primaries");
						this.tracer
							.log(
								this.getTracePrefix() + "a primary member of a partitioned cluster is connecting to me (myRole=" + myRole + "). rejecting connection (per multiple primary configuration policy)...",
								Tracer.Level.WARNING);
						member.fail(
							new Exception("newly connected member is a member (primary) of a partitioned cluster"));
						return false;
					case Backup:
						this.tracer
							.log(
								this.getTracePrefix() + "a primary member of a partitioned cluster is connecting to me (myRole=" + myRole + "). rejecting connection...",
								Tracer.Level.WARNING);
						member.fail(
							new Exception("newly connected member is a member (primary) of a partitioned cluster"));
						return false;
					default:
						throw new IllegalStateException("unknown role '" + myRole + "'");
				}
			}
			// the connecting member is the primary of the cluster we are joining
			this.setPrimary(member);
		}
		// When we are primary, the accepted member is handshaken at once. During INIT primary may
		// still be null, and then nothing is scheduled.
		if (this.primary == this.self) this.scheduleMemberHandshakeStart(member);
		return true;
	}

	/**
	 * Closes the replicator cleaning up all of the associated resources.
	 * @param dispatchMemberDownEvents Pass true to dispatch member down events, false otherwise.
	 */
	private final void close(boolean dispatchMemberDownEvents) {
		// Teardown order: discovery goes first, which also unregisters onEvent, then the acceptor,
		// so no new entities or links are scheduled onto the sequencer after it has closed.
		if (this.stats != null) this.stats.close();
		this.closeDiscovery();
		this.closeLinkAcceptor();
		this.closeEventSequencer(dispatchMemberDownEvents);
	}

	// getters and setters
	/**
	 * Returns the trace prefix to use for the replicator of the given store instance.  
	 * 
	 * @return The trace prefix to use for the replicator of the given store.
	 */
	final String getTracePrefix() {
		return binding.getTracePrefix("R");
	}

	/**
	 * Returns the descriptor that defines this store replicator.
	 * 
	 * @return the descriptor that defines this store replicator.
	 */
	final StoreReplicatorDescriptor getDescriptor() {
		return this.descriptor;
	}

	/**
	 * Returns the store name for this replicator instance. 
	 * 
	 * @return The store name for this replicator instance.
	 */
	final String getStoreName() {
		// 'storeName' overrides the descriptor name. It prefixes every entity name this replicator
		// advertises or accepts.
		return this.descriptor.getProperty("storeName", this.descriptor.getName());
	}

	/**
	 * Returns the store member name for this replicator instance. 
	 * 
	 * @return the store member name for this replicator instance.
	 */
	final String getMemberName() {
		return this.binding.getMemberName();
	}

	/**
	 * Returns the election priority for this store member. 
	 * 
	 * @return The election priority for this store member.
	 */
	final short getMemberElectionPriority() {
		return this.memberElectionPriority;
	}

	/**
	 * Returns the role of the store binding.
	 *
	 * @return The role of the binding.
	 */
	final IStoreBinding.Role getRole() {
		return this.binding.getRole();
	}

	/**
	 * Returns the state the replicator is in.
	 * 
	 * @return The state the replicator is in.
	 */
	final State getState() { return this.state; }

	/**
	 * Returns the primary store member.
	 * 
	 * @return The store member corresponding to the primary store member.
	 */
	final StoreReplicatorMember getPrimary() { return this.primary; }
	
	/**
	 * Returns the store binding that this replicator corresponds to.
	 *
	 * @return The store corresponding to this replicator.
	 */
	final StoreBindingImpl getBinding() { return this.binding; }
	
	/**
	 * Returns the event sequencer associated with this replicator.
	 * 
	 * @return The event sequencer associated with this replicator.
	 */
	final StoreReplicatorEventSequencer getEventSequencer() { return this.sequencer; }

	/**
	 * Returns the outbound commit queue for this replicator.
	 * 
	 * @return The outbound commit queue for this replicator.
	 */
	final StoreReplicatorOutboundCommitQueue getOutboundCommitQueue() {
		return this.outboundCommits;
	}

	// event handlers
	/**
	 * Processed the handling of entity up.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * </pre>
	 * 
	 * @param entity The entity that has sprung into existence.
	 */
	final void handleEntityUp(
		final IDiscoveryEntity entity) {

		// With 'checked' set, discovery and timer events must run on the sequencer's inbound
		// dispatcher thread.
		if (checked &&	
			this.sequencer.getInboundDispatcherThread() != Thread.currentThread()) {
			throw new InternalError(
				"'HandleEntityUp' dispatched by a thread different from the sequencer dispatcher thread.");
		}
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleEntityUp' for processing in '" + this.state + "' state!");
		}
		// The notification handler sees every instruction, whatever the state, before it is traced
		// or processed.
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleEntityUp, entity);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleEntityUp (" + this.state + ") {" + entity.hashCode() + ", " + entity.getType() + ", " + entity.getName() + "}.",
					Tracer.Level.VERBOSE);
		switch(this.state) {
			case INIT: case NORMAL:
				if (this.isEntityAMemberOfThisStore(entity)) {
					this.tracer.log(
						this.getTracePrefix() + "entity is a member of this store.",
						Tracer.Level.VERBOSE);
					// Our own advertisement also arrives as an event; it is not a member.
					if (!this.isEntityMyself(entity)) this.binding.onMemberFound(entity);
					else {
						this.tracer.log(
							this.getTracePrefix() + "entity is myself. nothing to be done.",
							Tracer.Level.VERBOSE);
					}
				}
				else {
					this.tracer.log(
						this.getTracePrefix() + "entity is not member of this store. nothing to be done.",
						Tracer.Level.VERBOSE);
				}
				break;
			case FAILED:
				this.tracer.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE); break;
			default:
				this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE); break;
		}
	}
	
	/**
	 * Processed the handling of member table open wait completion.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT (allowed)
	 * 					   NORMAL,FAILED (ignored)
	 * 					   CLOSED (throw)
	 * </pre>
	 *
	 */
	final void handleMemberTableOpenWaitCompletion() {
		if (checked && this.sequencer.getInboundDispatcherThread() != Thread.currentThread())
			throw new InternalError(
				"'HandleMemberTableOpenWaitCompletion' dispatched by a thread different from the sequencer dispatcher thread.");
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberTableOpenWaitCompletion' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleMemberTableOpenWaitCompletion, null);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleMemberTableOpenWaitCompletion (" + this.state + ") {}.", Tracer.Level.VERBOSE);
		// Only INIT acts on the timer. Once initialization has completed the timer may still fire
		// and is ignored.
		if (this.state == State.INIT)
			this.binding.onMemberTableOpenWaitCompletion();
		else {
			switch (this.state) {
				case FAILED:
					this.tracer.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE); break;
				case NORMAL:
					this.tracer.log(this.getTracePrefix() + "store binding initialization already complete. Ignoring...", Tracer.Level.VERBOSE); break;
				default:
					this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE); break;
			}
		}
	}

	/**
	 * Processed the handling of member handshake start ready scheduled on the member at
	 * a future time. The member is obtained from the event arguments. This event can get ignored on failure.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT (allowed)
	 *                     NORMAL (allowed)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member with which we want to initiate a handshake start.
	 */
	final void handleMemberHandshakeStartReady(final IStoreMember member) {
		if (checked && this.sequencer.getInboundDispatcherThread() != Thread.currentThread())
			throw new InternalError(
				"'HandleMemberHandshakeStartReady' dispatched by a thread different from the sequencer dispatcher thread.");
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberHandshakeStartReady' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleMemberHandshakeStartReady, member);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleMemberHandshakeStartReady (" + this.state + ") {" + member.getName() +"}.", Tracer.Level.VERBOSE);
		switch(this.state) {
			case INIT: case NORMAL:
				this.binding.onMemberHandshakeStartReady(member);
				break;
			case FAILED:
				this.tracer.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE); break;
			default:
				this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE); break;
		}
	}

	/**
	 * Processed the handling of backup init ready scheduled on the primary
	 * member. This event can be ignored if the member has failed.
	 * 
	 * <pre>
	 * Pre-state behavior: INIT (allowed)
	 *                     NORMAL (allowed)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member that was sent backup hello by the given primary.
	 */
	final void handleMemberInitReady(final IStoreMember member) {
		if (checked && this.sequencer.getInboundDispatcherThread() != Thread.currentThread())
			throw new InternalError("'HandleMemberInitReady' dispatched by a thread different from the sequencer dispatcher thread.");
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberInitReady' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleMemberInitReady, member);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleMemberInitReady (" + this.state + ") {" + member.getName() +"}.", Tracer.Level.VERBOSE);

		switch(this.state) {
			case INIT: case NORMAL:
				this.binding.onMemberInitReady(member);
				break;
			case FAILED:
				this.tracer.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE); break;
			default:
				this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE); break;
		}
	}

	/**
	 * Processed the handling of entity down.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * </pre>
	 * 
	 * @param entity The entity that has gone down.
	 * @param calledFrom A context tag on which the entity went down passed for diagnosis. 
	 */
	final void handleEntityDown(
		final IDiscoveryEntity entity,
		final String calledFrom) {
		
		if (checked && this.sequencer.getInboundDispatcherThread() != Thread.currentThread())
			throw new InternalError("'HandleEntityDown' dispatched by a thread different from the sequencer dispatcher thread.");
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleEntityDown' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleEntityDown, entity);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleEntityDown (" + this.state + ") {" + 
					entity.hashCode() + ", " + entity.getType() + ", " + entity.getName() + ", " + calledFrom + "}.", Tracer.Level.VERBOSE);

		switch(this.state) {
			case INIT: case NORMAL:
				if (this.isEntityAMemberOfThisStore(entity)) {
					this.tracer.log(
						this.getTracePrefix() + "entity is a member of this store. scheduling for processing...",
						Tracer.Level.VERBOSE);
					this.binding.onMemberLost(entity);
				}
				else {
					this.tracer.log(
						this.getTracePrefix() + "entity is not member of this store. nothing to be done.",
						Tracer.Level.VERBOSE);
				}
				break;
			case FAILED:
				this.tracer.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE); break;
			default:
				this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE); break;
		}
	}	

	/**
	 * Processed the handling of link accept. Failures in processing the
	 * accepted link are traced and the link is closed.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * </pre>
	 * 
	 * @param newLink The new link that was accepted.
	 * @throws Exception In case an exception occurred while processing the new link accept.
	 */
	final void handleLinkAccept(final EmxNwLnk newLink) throws Exception {
		// Any Exception, including those thrown below for FAILED and other states, ends with the
		// link being closed and is not rethrown.
		try {
			if (this.state == State.CLOSED) {
				throw new InternalError("received 'HandleLinkAccept' for processing in '" + this.state + "' state!");
			}
			if (this.notificationHandler != null)
				this.dispatchOperationNotification(StoreReplicatorOperation.HandleLinkAccept, newLink);
			if (this.instructionTracer.verbose)
				this.instructionTracer
					.log(this.getTracePrefix() + "(E) HandleLinkAccept (" + this.state + ") {" + newLink + "}.", Tracer.Level.VERBOSE);
			
			switch (this.state) {
				case INIT: case NORMAL:
					// create a new member that will be opened in handshake...
					
					final StoreReplicatorMember member = new StoreReplicatorMember(this, null, null);
					// The accepted link gets a member with no name or entity yet.
					// processMemberConnectRequest fills both when the peer's connect request
					// arrives.
					member.setLink(newLink, this.linkParams);
					break;
				case FAILED:
					throw new Exception("store binding has failed");
				default:
					throw new Exception("store state=" + this.state);
			}
		}
		catch (final Exception e) {
			this.tracer.log(
				this.getTracePrefix() + "failure in processing accepted link [" + e.toString() + "]. Closing link...",
				Tracer.Level.WARNING);
			try { newLink.close(); } catch (final EEmxException e1) {
				this.tracer.log(
					this.getTracePrefix() + "failue in close link after accept processing failed [" + e1.toString() + "].",
					Tracer.Level.WARNING);
			}
		}
	}

	/**
	 * Processed the handling of member connect request.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * </pre>
	 * 
	 * @param replyToMember The member from the member connect request packet arrives.
	 * @param packet The handshake connect request packet.
	 * @throws Exception From packet processing.
	 */
	final void handleMemberConnectRequest(
		final IStoreMember replyToMember,
		final PktPacket packet) throws Exception {

		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberConnectRequest' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleMemberConnectRequest, replyToMember);

		final PktBodyOdsMemberConnectRequest memberConnectRequest = (PktBodyOdsMemberConnectRequest)packet.getBody();
		final String memberName = memberConnectRequest.getMemberName();
		// The role is converted by enum name. A null role means the peer has not joined a cluster.
		final IStoreBinding.Role role = memberConnectRequest.getRole() == null ? null : IStoreBinding.Role.valueOf(memberConnectRequest.getRole().toString());
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleMemberConnectRequest (" + this.state + ") {" + memberName + ", " + role + "}.", Tracer.Level.VERBOSE);

		switch (this.state) {
			case INIT: case NORMAL:
				this.binding.onMemberConnectRequest(replyToMember, memberName, role);
				break;
			case FAILED:
				throw new Exception("store binding has failed");
			default:
				throw new Exception("store binding state=" + this.state);
		}
	}
	
	/**
	 * Processes member connect request with the contents of the given
	 * connecting member. 
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * </pre>
	 * 
	 * @param connectingMember The connecting member whose values need to be used in
	 * member connect request processing.
	 */
	final void handleMemberConnectRequest(final IStoreMember connectingMember) throws Exception {
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberConnectRequest' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleMemberConnectRequest, connectingMember);

		// Name and role come from the member itself; processMemberConnectRequest stored them
		// before scheduling this retry.
		final String memberName = connectingMember.getName();
		final IStoreBinding.Role role = connectingMember.getRole();
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleMemberConnectRequest (" + this.state + ") {" + memberName + ", " + role + "}.", Tracer.Level.VERBOSE);

		switch (this.state) {
			case INIT: case NORMAL:
				this.binding.onMemberConnectRequest(connectingMember, memberName, role);
				break;
			case FAILED:
				throw new Exception("store binding has failed");
			default:
				throw new Exception("store binding state=" + this.state);
		}
	}

	/**
	 * Processes a member connect reply.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * </pre>
	 * 
	 * @param replyingMember The member from which the member connect reply arrives.
	 * @param packet The handshake request packet.
	 */
	final void handleMemberConnectReply(
		final StoreReplicatorMember replyingMember,
		final PktPacket packet) {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleMemberConnectReply' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleMemberConnectReply, replyingMember);

		final PktBodyOdsMemberConnectReply memberConnectReply = (PktBodyOdsMemberConnectReply)packet.getBody();
		final String memberName = memberConnectReply.getMemberName();
		// Same name-based conversion as for the request; null means the peer has no role.
		final IStoreBinding.Role role = memberConnectReply.getRole() == null ? null : IStoreBinding.Role.valueOf(memberConnectReply.getRole().toString());
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleMemberConnectReply (" + this.state + ") {" + replyingMember + ", " + memberName + ", " + role + "}", Tracer.Level.VERBOSE);
		switch (this.state) {
			case INIT: case NORMAL:
				// let binding make a decision
				this.binding.onMemberConnectReply(replyingMember, role);
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}
	
	/**
	 * Processes an init start received from backup in init mode.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT (please)
	 * 					   NORMAL,CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param source The source member from which the init start is received.
	 * @param packet The init start packet.
	 */
	final void handleInitStart(
		final StoreReplicatorMember source, final PktPacket packet) {
		
		// Only INIT accepts init packets; FAILED ignores them, and NORMAL and CLOSED throw.
		if (this.state == State.NORMAL || this.state == State.CLOSED) {
			throw new InternalError("received 'HandleInitStart' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleInitStart, source);

		final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
		// A packet without ODS subheader fails only the sending member, not the replicator.
		if (subheaderODS == null) {
			this.tracer
				.log(this.getTracePrefix() + "received a corrupt inbound init start packet from '" + source + "' (no ODS subheader). Discarding...", Tracer.Level.WARNING);
			source.fail(new Exception("corrupt inbound init start packet (no ODS subheader)"));
			return;
		}
		IOElasticBuffer persisterMetadata;
		int persisterMetadataOffset;
		int persisterMetadataLength;
		// Persister metadata is optional. When it is absent the binding gets null with offset 0,
		// and the length is only traced.
		if (subheaderODS.hasPersisterMetadata()) {
			persisterMetadata = subheaderODS.getBuffer();
			persisterMetadataOffset = subheaderODS.getPersisterMetadataOffset(); 
			persisterMetadataLength = subheaderODS.getPersisterMetadataLength(); 
		}
		else {
			persisterMetadata = null;
			persisterMetadataOffset = 0;
			persisterMetadataLength = 0;
		}
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleInitStart (" + this.state + ") {" + source + ", " + persisterMetadataLength + "}.", Tracer.Level.VERBOSE);

		switch (this.state) {
			case INIT:
				// sanity check
				if (checked && source != this.primary)
					throw new InternalError("received init start from a backup (primary='" + this.primary + "', source='" + source + "')!");
				// update stats
				this.stats.numPacketsReceived++;
				// process
				this.binding.onInitStart(source, persisterMetadata, persisterMetadataOffset);
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}
	
	/** 
	 * Processes an init entry received from backup in init mode.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT (please)
	 * 					   NORMAL,CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param source The source member from which the init start is received.
	 * @param packet The init start packet.
	 */
	final void handleInitEntry(
		final StoreReplicatorMember source, final PktPacket packet) {
		
		if (this.state == State.NORMAL || this.state == State.CLOSED) {
			throw new InternalError("received 'HandleInitEntry' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleInitEntry, source);

		final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
		if (subheaderODS == null) {
			this.tracer
				.log(this.getTracePrefix() + "received a corrupt inbound init entry packet from '" + source + "' (no ODS subheader). Discarding...", Tracer.Level.WARNING);
			source.fail(new Exception("corrupt inbound init entry packet (no ODS subheader)"));
			return;
		}
		// The entry is filled from the packet here and released in the finally below, whichever
		// branch runs.
		this.inboundCommitEntry.init(packet);
		if (this.instructionTracer.debug)this.instructionTracer
			.log(this.getTracePrefix() + "(E) HandleInitEntry (" + this.state + ") {" + source + ", " + this.inboundCommitEntry.commitEnd + "}.", Tracer.Level.DEBUG);
		try {
			switch (this.state) {
				case INIT:
					// sanity check
					if (checked && source != this.primary)
						throw new InternalError("received init entry from a backup (primary='" + this.primary + "', source='" + source + "')!");
					// update stats
					this.stats.numPacketsReceived++;
					// process
					if (this.tracer.debug) this.tracer
						.log(this.getTracePrefix() + "entry is an object " + this.inboundCommitEntry.operation.toString().toUpperCase() + " (objectId=" + this.inboundCommitEntry.oid + ").",
							Tracer.Level.DEBUG);
					this.binding.onInitEntry(this.inboundCommitEntry);
					break;
				case FAILED:
					if (this.tracer.debug)
						this.tracer
							.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.DEBUG);
					break;
				default:
					if (this.tracer.debug)
						this.tracer
							.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.DEBUG);
					break;
			}
		}
		finally {
			this.inboundCommitEntry.fin();
		}
	}
	
	/** 
	 * Processes an init complete received from backup in init mode.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT (please)
	 * 					   NORMAL,CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param source The source member from which the init start is received.
	 * @param packet The init start packet.
	 */
	final void handleInitComplete(
		final StoreReplicatorMember source, final PktPacket packet) {
		
		if (this.state == State.NORMAL || this.state == State.CLOSED) {
			throw new InternalError("received 'HandleInitComplete' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleInitComplete, source);

		final PktBodyOdsBackupInitEnd body = (PktBodyOdsBackupInitEnd)packet.getBody();
		final long transactionId = body.getTransactionId();
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleInitComplete (" + this.state + ") {" + source + ", " + transactionId + "}.", Tracer.Level.VERBOSE);
		switch (this.state) {
			case INIT:
				// sanity check
				if (checked && source != this.primary)
					throw new InternalError("received init complete from a backup (primary='" + this.primary + "', source='" + source + "')!");
				// update stats
				this.stats.numPacketsReceived++;
				// process
				this.binding.onInitComplete(source, transactionId);
				// open() is released only after the binding has taken the init end and the
				// replicator has left INIT.
				this.setState(State.NORMAL);
				this.initializer.complete(null);
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}

	/**
	 * Processes a commit entry received from backup in normal mode.
	 * 
 	 * <pre>
	 * Pre-state behavior: NORMAL (please)
	 * 					   FAILED (ignored)
	 * 					   INIT,CLOSED (throw)
	 * </pre>
	 * 
	 * @param source The source member from which the commit is received.
	 * @param packet The commit entry packet.
	 * @param postWireTs Timestamp after wire delivery is complete.
	 */
	final void handleCommitEntry(
		final StoreReplicatorMember source, final PktPacket packet, final long postWireTs) {
		
		// Commit entries are accepted only in NORMAL (or ignored in FAILED). INIT uses the init
		// stream instead.
		if (this.state == State.INIT || this.state == State.CLOSED) {
			throw new InternalError("received 'HandleCommitEntry' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleCommitEntry, source);

		final long preWireTs = packet.getHeader().getPreWireTs();
		final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
		if (subheaderODS == null) {
			this.tracer
				.log(this.getTracePrefix() + "received a corrupt inbound commit entry packet from '" + source + "' (no ODS subheader). Discarding...", Tracer.Level.WARNING);
			source.fail(new Exception("corrupt inbound commit entry packet (no ODS subheader)"));
			return;
		}
		
		final boolean commitAckRequired = subheaderODS.getFlagCommitAckRequired();
		this.inboundCommitEntry.init(packet);
		if (this.instructionTracer.debug)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleCommitEntry (" + this.state + ") {" + source + ", " + this.inboundCommitEntry.commitStart + ", " + this.inboundCommitEntry.commitEnd + ", " + commitAckRequired + "}.", Tracer.Level.DEBUG);
		try {
			switch (this.state) {
				case NORMAL:
					// sanity check
					if (checked && source != this.primary)
						throw new InternalError("received commit entry from a backup (primary='" + this.primary + "', source='" + source + "')!");
					// update stats
					this.stats.numPacketsReceived++;
					if (this.inboundCommitEntry.commitEnd) this.stats.numCommitsReceived++;
					// process
					if (this.tracer.debug)
						this.tracer
							.log(this.getTracePrefix() + "entry is an object " + this.inboundCommitEntry.operation.toString().toUpperCase() + " (objectId=" + this.inboundCommitEntry.oid + ").", Tracer.Level.DEBUG);
					// Each entry's one-way wire time is postWireTs minus the packet's preWireTs,
					// for example 1000250 - 1000200 = 50. The mean over the transaction goes back
					// with its ack.
					this.oneWayWireLatencyCalculator.add(postWireTs - preWireTs);
					long postProcTs = 0;
					postProcTs = this.binding.onCommitEntry(
						StoreBindingImpl.StoreCommitEntrySource.Replicator, this.inboundCommitEntry, commitAckRequired, postWireTs); 
					// Acks are per transaction. Only the last entry triggers one, and only when
					// the sender set the ack-required flag. The latency window is reset at every
					// commit end, acked or not.
					if (this.inboundCommitEntry.commitEnd) {
						// send ack if requested
						final long w = this.oneWayWireLatencyCalculator.compute();
						if (commitAckRequired) try {
							if (this.tracer.debug) this.tracer
								.log(this.getTracePrefix() + "ack required. Sending ack...", Tracer.Level.DEBUG);
							final long ackPreWireTs = source.sendCommitAck(
								this.inboundCommitEntry.transactionId, w);
							this.stats.numCommitAcksSent++;
							// The store-to-wire leg is ackPreWireTs minus postProcTs. It is
							// recorded only when both are positive; 0 means the timestamp was not
							// captured.
							if (this.binding.recordLegLatencies && postProcTs > 0 && ackPreWireTs > 0)
								this.binding.stats.s2w.add(ackPreWireTs - postProcTs);
						}
						catch (final EStoreReplicatorMemberLinkException e) {
							this.tracer
								.log(this.getTracePrefix() + "failure in sending commit ack [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + source.getName() + "'. failing member...", Tracer.Level.SEVERE);
							// A send failure fails only that member; the binding has already
							// received the entry.
							source.fail(e);
						}
						else if (this.tracer.debug) {
							this.tracer
								.log(this.getTracePrefix() + "ack not solicited.", Tracer.Level.DEBUG);
						}
					}
					break;
				case FAILED:
					if (this.tracer.debug)
						this.tracer
							.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.DEBUG);
					break;
				default:
					if (this.tracer.debug)
						this.tracer
							.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.DEBUG);
					break;
			}
		}
		finally {
			this.inboundCommitEntry.fin();
		}
	}


	/**
	 * Processes a commit ack received as a reply of the outbound commit.
	 * 
 	 * <pre>
	 * Pre-state behavior: NORMAL (please)
	 * 					   FAILED (ignored)
	 * 					   INIT,CLOSED (throw)
	 * </pre>
	 * 
	 * @param source The source member from commit ack is received.
	 * @param packet The packet from which the ack is being delivered. 
	 * @param postWireTs Timestamp after wire delivery is complete.
	 */
	final void handleCommitAck(
		final StoreReplicatorMember source,
		final PktPacket packet,
		final long postWireTs) {
		
		if (this.state == State.INIT || this.state == State.CLOSED) {
			throw new InternalError("received 'HandleCommitAck' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleCommitAck, source);

		final long preWireTs = packet.getHeader().getPreWireTs();
		final PktBodyOdsCommitAck commitAck = (PktBodyOdsCommitAck)packet.getBody();
		final long transactionId = commitAck.getTransactionId();
		final long meanCommitEntryWireTime = commitAck.getMeanCommitEntryWireTime();
		if (this.instructionTracer.debug)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleCommitAck (" + this.state + ") {" + source + ", " + transactionId + "}.", Tracer.Level.DEBUG);
		switch (this.state) {
			case NORMAL:
				this.stats.numCommitAcksReceived++;
				// An unknown transaction id is logged and dropped. This happens when the status
				// was already completed by member loss, failure or close.
				final StoreCommitCompletionStatus completionStatus = this.outboundCommits.get(transactionId);
				if (completionStatus != null) {
					// Null records success for this member. The commit completes only once every
					// member added in sendCommitEntry has acked.
					completionStatus.setReplicationStatus(source, null);
					if (completionStatus.isComplete()) {
						if (this.tracer.debug)
							this.tracer
								.log(this.getTracePrefix() + "transaction #" + transactionId + " is complete. Dispatching commit complete event...",
									Tracer.Level.DEBUG);
						// The status is removed before the callback, so the transaction cannot
						// complete twice.
						this.outboundCommits.remove(transactionId);
						// The binding receives this ack's own wire time and the backup's mean
						// entry wire time.
						this.binding.onCommitComplete(
							completionStatus, postWireTs, postWireTs - preWireTs, meanCommitEntryWireTime); 
					}
					else if (this.tracer.debug) {
						this.tracer
							.log(this.getTracePrefix() + "transaction #" + transactionId + " is not yet complete.",
								Tracer.Level.DEBUG);
					}
				}
				else {
					this.tracer
						.log(this.getTracePrefix() + "failed to find commit context for inbound commit ack (ACK source=" + source + ", transaction #=" + transactionId + "). Ignoring...", 
							Tracer.Level.WARNING);
				}
				break;
			case FAILED:
				if (this.tracer.debug) 
					this.tracer
						.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.DEBUG);
				break;
			default:
				if (this.tracer.debug) 
					this.tracer
						.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.DEBUG);
				break;
		}
	}
	
	/**
	 * Processed handling of primary hello. 
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param source The member from which the packet arrives.
	 * @param packet The packet containing the primary hello.
	 */
	final void handlePrimaryHello(
		final StoreReplicatorMember source, final PktPacket packet) {

		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandlePrimaryHello' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandlePrimaryHello, source);

		final PktBodyOdsPrimaryHello primaryHello = (PktBodyOdsPrimaryHello)packet.getBody();
		final long lastCommittedTransactionId = primaryHello.getLastCommittedTransactionId();
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandlePrimaryHello (" + this.state + ") {" + source + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);
		switch (this.state) {
			case INIT: case NORMAL:
				this.binding.onMemberHandshakePrimaryHello(source, lastCommittedTransactionId);
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}
	
	/**
	 * Processes backup hello.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param source The member from which the packet arrives.
	 * @param packet The backup hello packet.
	 */
	final void handleBackupHello(
		final StoreReplicatorMember source, final PktPacket packet) {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleBackupHello' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleBackupHello, source);

		final PktBodyOdsBackupHello backupHello = (PktBodyOdsBackupHello)packet.getBody();
		final long lastCommittedTransactionId = backupHello.getLastCommittedTransactionId();
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleBackupHello (" + this.state + ") {" + source + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);
		switch (this.state) {
			case INIT: case NORMAL:
				this.binding.onMemberHandshakeBackupHello(source, lastCommittedTransactionId);
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}

	/**
	 * This applies a failure scheduled through fail(). In INIT it completes the initializer with
	 * the failure, so open() throws it. In NORMAL it completes every outstanding commit with the
	 * failure, moves to FAILED and notifies the binding. FAILED ignores it.
	 */
	final void handleFailure(final Exception failure) {
		if (checked && this.sequencer.getInboundDispatcherThread() != Thread.currentThread())
			throw new InternalError("'HandleFailure' dispatched by a thread different from the sequencer dispatcher thread.");
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleFailure' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleFailure, failure);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleFailure (" + this.state + ") {" + failure + "}", Tracer.Level.VERBOSE);
		if (this.state == State.INIT) {
			// open() takes this failure from waitForCompletion, closes everything and throws it.
			this.initializer.complete(failure);
			this.setState(State.FAILED);
		}
		else if (this.state == State.NORMAL) {
			// complete all outstanding commits with faults
			final Iterator<StoreCommitCompletionStatus>	iterator = this.outboundCommits.completeAndClear(failure).iterator();
			// Outstanding commits are completed with the failure before the state changes.
			while(iterator.hasNext())
				this.binding.onCommitComplete(iterator.next()); 
			this.setState(State.FAILED);
			// onFail comes last, so anything it triggers already sees FAILED.
			this.binding.onFail(failure);
		}
		else {
			switch (this.state) {
				case FAILED:
					this.tracer.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE); break;
				default:
					this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE); break;
			}
		}
	}

	/**
	 * Processes a notification to close the replicator.
	 * @param dispatchMemberDownEvents true if to dispatch member down events, false otherwise.
	 */
	final void handleClose(final boolean dispatchMemberDownEvents) {
		if (checked && this.sequencer.getInboundDispatcherThread() != Thread.currentThread())
			throw new InternalError("'HandleClose' dispatched by a thread different from the sequencer dispatcher thread.");
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'HandleClose' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.HandleClose, null);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(E) HandleClose (" + this.state + ") {" + dispatchMemberDownEvents + "}", Tracer.Level.VERBOSE);
		switch(this.state) {
			case INIT: case NORMAL: case FAILED:
				// dispatchMemberDownEvents decides whether the binding gets onMemberDown for each
				// remaining member.
				this.closeMemberTable(dispatchMemberDownEvents);
				this.setState(State.CLOSED);
				// An open() still waiting for initialization is released with a failure.
				if (!this.initializer.isComplete())
					this.initializer.complete(new Exception("replicator closed during initialization"));
				break;
			default:
				this.tracer.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE); break;
		}
	}

	/**
	 * Returns the stats of this store replicator.
	 * 
	 * @return The stats of this store replicator.
	 */
	final StoreReplicatorStats getStats() {
		return this.stats;
	}
	
	/**
	 * Returns the store replicator member representing this store member.
	 * 
	 * @return the store replicator member representing this store member.
	 */
	final StoreReplicatorMember getMember() {
		return this.self;
	}

	/**
	 * Opens the replicator for access.
	 * 
	 * @throws OdsException From replicator open failure.
	 * @throws IllegalStateException if there was a failure in opening the replication.
	 */
	@SuppressWarnings("unchecked")
	final void open() throws OdsException {
		try {
			// open() runs once: the state is null only before the first open.
			if (this.state != null) throw new IllegalStateException("illegal state '" + this.state + "'");
	
			// allocate fields
			this.stats = new StoreReplicatorStats(this, this.binding.getMemberName(), "nv.ods.replicator.stats.interval");
			// The sequencer must exist before any sub-component opens, because discovery events
			// and accepted links are scheduled onto it.
			this.sequencer = new StoreReplicatorEventSequencer(this);
	
			// notify start of open
			if (this.notificationHandler != null)
				this.dispatchOperationNotification(StoreReplicatorOperation.Open, null);
			this.setState(State.INIT);
			if (this.instructionTracer.verbose)
				this.instructionTracer
					.log(this.getTracePrefix() + "(A) Open (" + this.state + ")", Tracer.Level.VERBOSE);
			
			// Order matters. The sequencer opens first because events go to it. The discovery
			// cache comes next because it sets the flushtimeout link parameter. The acceptor is
			// third because it uses the link parameters and yields the address to advertise. Only
			// then is self advertised in discovery.
			try {
				// open the various sub-components
				this.openEventSequencer();
				this.createDiscovery();
				List<UtlAddressDescriptor> connectorDescriptors = this.openLinkAcceptor();
				this.openDiscovery(connectorDescriptors);
				// 'initWaitTime' is the time we use in waiting for initialization to complete
				this.tracer.log(
					this.getTracePrefix() + "waiting for member initialization to complete (interval=" + this.initWaitTime + "ms)...",
					Tracer.Level.VERBOSE);
				// The first member-table check runs after initWaitTime ms. Later checks are
				// rescheduled by processMemberTableOpenWaitCompletion.
				this.sequencer.scheduleMemberTableOpenWaitCompletion(this.initWaitTime);
				Exception status = null;
				// This blocks until self-election, an init complete from the primary, a failure or a
				// close completes the initializer.
				try { status = this.initializer.waitForCompletion(); }
				finally {
					// clean up the timer if initialization failed with some and was partly complete.
					try {
						// The pending timer is cancelled whether initialization succeeded or
						// failed. A cancel failure is thrown only when initialization succeeded,
						// so it never hides the initialization failure.
						if (this.sequencer.getState() == StoreReplicatorEventSequencer.State.Open)
							this.sequencer.unscheduleMemberTableOpenWaitCompletion();
					}
					catch(final Exception e) {
						if (status == null) throw e; // let this fault be thrown
					}
				}
				if (this.instructionTracer.verbose)
					this.instructionTracer
						.log(this.getTracePrefix() + "(A) Open (continued...) (" + this.state + ")", Tracer.Level.VERBOSE);
				if (status != null) throw status;
				// success
				this.tracer.log(
					this.getTracePrefix() + "initialization successfully completed (primary is '" + (this.primary == this.self ? "self" : this.primary) + "').",
					Tracer.Level.VERBOSE);
				this.tracer.log(this.getTracePrefix() + "store successfully opened.", Tracer.Level.VERBOSE);
			} 
			catch (final Exception e) {
				// Member-down events are dispatched during this cleanup.
				try { this.close(true); } catch (final Exception e1) {
					this.tracer.log(
						this.getTracePrefix() + "failure while closing binding on open failure [open exception=" + e.toString() + ", close exception=" + e1.toString() + "]",
						Tracer.Level.WARNING);
				}
				throw e instanceof OdsException ? (OdsException)e : new OdsException(e);
			}
		} 
		catch (final Throwable e) {
			throw e instanceof OdsException ? (OdsException) e : new OdsException(e);
		}
	}
	
	/**
	 * Processes the scheduled action of processing a member found discovery event.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param entity Details on the newly discovered instance.
	 */
	final void processMemberFound(final IDiscoveryEntity entity) {
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberFound' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberFound, entity);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberFound (" + this.state + ") {" + entity.hashCode() + ", " + entity.getType() + "', " + entity.getName() + ", " + ((UtlAddressDescriptor)entity.getAddressDescriptors().get(0)).toFullString() + "}.", Tracer.Level.VERBOSE);
		switch(this.state) {
			case INIT: case NORMAL:
				// add to the linked list
				if (this.members.get(entity) == null) {
					// Members already in the table, for example ones that connected to us first,
					// are left alone. Only the higher-named side connects; the other side waits
					// for this member's connect request.
					if (this.shouldConnectToMember(entity)) {
						final String memberName = this.entityNameToMemberName(entity.getName());
						this.tracer
							.log(this.getTracePrefix() + "added entity as member '" + memberName + "'.", Tracer.Level.VERBOSE);
						final StoreReplicatorMember member = new StoreReplicatorMember(this, memberName, entity);
						// The member is put in the table before connecting, so every failure below
						// can clean up through processMemberLost. That call closes the member,
						// removes it from the table and removes the entity from the local
						// discovery cache.
						this.members.put(entity, member);
						// connect to the member whose fq-name is lexicographically less than us
						EmxNwLnk link = null;
						try {
							UtlAddressDescriptor connectDescriptor = (UtlAddressDescriptor)entity.getAddressDescriptors().get(0);
							// The peer's advertised address is re-parsed with our own link
							// parameters, so local link settings apply to this link.
							connectDescriptor = UtlAddressDescriptor.parse(connectDescriptor.toShortString(), this.linkParams);
							this.tracer.log(
								this.getTracePrefix() + "connecting to store member " + memberName + " using '" + connectDescriptor.toFullString() + "'",
								Tracer.Level.INFO);
							link = this.connectToMember(connectDescriptor.toFullString());
						}
						catch (final Exception e) {
							this.tracer.log(
								this.getTracePrefix() + "failure in connecting to store member [" +
									e.toString() + "].",
								Tracer.Level.SEVERE);
							this.processMemberLost(entity);
							return;
						}
						try {
							this.tracer.log(
								this.getTracePrefix() + "attaching established link to member...",
								Tracer.Level.VERBOSE);
							// Until setLink succeeds, the link belongs to this method and is
							// closed here on failure.
							member.setLink(link, this.linkParams);
						}
						catch (final Exception e) {
							this.tracer.log(
								this.getTracePrefix() + "failure in attaching link to member [" +
									e.toString() + "].",
								Tracer.Level.SEVERE);
							try { link.close(); }
							catch (final Exception e1) {
								this.tracer.log(
									this.getTracePrefix() + "failure in closing link after failure to attach to member [" + e1.toString() + "].",
									Tracer.Level.WARNING);
							}
							this.processMemberLost(entity);
							return;
						}
						try {
							this.tracer.log(
								this.getTracePrefix() + "opening member...",
								Tracer.Level.VERBOSE);
							// The connecting side opens with true; the accepting side in
							// processMemberConnectRequest uses false.
							member.open(true);
						}
						catch (final Exception e) {
							this.tracer.log(
								this.getTracePrefix() + "failure in opening member [" +	e.toString() + "].",
								Tracer.Level.SEVERE);
							this.processMemberLost(entity);
							return;
						}
					}
					else {
						// the member will connect to us...
						this.tracer.log(
							this.getTracePrefix() + "member will connect to me. nothing else to be done.",
							Tracer.Level.VERBOSE);
					}
				}
				else {
					this.tracer.log(
						this.getTracePrefix() + "member already in table. nothing to be done.",
						Tracer.Level.VERBOSE);
				}
				break;
			case FAILED:
				this.tracer.log(
					this.getTracePrefix() + "store binding has failed. ignoring...",
					Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer.log(
					this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...",
					Tracer.Level.VERBOSE);
				break;
		}
	}


	/**
	 * Processes the scheduled action of processing a member connect request to be dispatched on
	 * this member at a future time. The member is obtained from the event arguments. 
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param storeMember The member from which the packet arrives. A member passed as an interface
	 * to support the simulation of member connect requests
	 * @param memberName The name of the connected-to member.
	 * @param memberRole The role of the connected-to member.
	 */
	final void processMemberConnectRequest(
		final IStoreMember storeMember, final String memberName, final IStoreBinding.Role memberRole) {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberConnectRequest' for processing in '" + this.state + "' state!");
		}
		final StoreReplicatorMember member = (StoreReplicatorMember)storeMember;
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberConnectRequest, memberName);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberConnectRequest (" + this.state + ") {" + memberName + ", " + memberRole + "'}.", Tracer.Level.VERBOSE);
		switch(this.state) {
			case INIT: case NORMAL:
				// Name and role are stored before the entity lookup, so a delayed retry through
				// handleMemberConnectRequest(member) can read them back.
				member.setName(memberName);
				member.setRole(memberRole);
	
				// finds the entity
				this.tracer.log(this.getTracePrefix() + "finding member entity....", Tracer.Level.VERBOSE);
				final IDiscoveryEntity entity =
					this.discoveryCache.get(
						this.DISCOVERY_CACHE_ENTITY_TYPE, this.memberNameToEntityName(memberName));
				// A connect request can arrive before our discovery cache knows the peer. The
				// request is then rescheduled below and the member stays out of the table.
				if (entity != null) {
					// The connecting peer must sort higher than us; otherwise both sides would be
					// connecting to each other.
					if (checked && this.shouldConnectToMember(entity))
						throw new InternalError("received a member connect from a member (name='" + memberName + "') whom we should be connecting to!");
					member.setEntity(entity);
					this.tracer.log(
						this.getTracePrefix() + "adding to member table as member '" + memberName + "'...",
						Tracer.Level.VERBOSE);
					this.members.put(entity, member);
					// A member is expected to still be in Init when its connect request is
					// processed.
					if (member.getState() != StoreReplicatorMember.State.Init) {
						throw new InternalError("member '" + member + "' state in member connect processing is not in Init state (state=" + member.getState() + ")!");
					}
					this.tracer.log(
						this.getTracePrefix() + "opening member...",
						Tracer.Level.VERBOSE);
					try {
						member.open(false);
					}
					catch(final Exception e) {
						this.tracer.log(
							this.getTracePrefix() + "failure in opening member [" + e.toString() + "].",
							Tracer.Level.SEVERE);
						this.processMemberLost(entity);
						return;
					}
					// onMemberUp is dispatched only for members the role check accepts. Rejected
					// members were already failed there.
					if (this.processRoleInMemberConnect(member))
						this.binding.onMemberUp(member);
				}
				else {
					this.tracer
						.log(this.getTracePrefix() + "failure in processing member connect [connecting member discovery entity not found]. scheduling delayed processing...", Tracer.Level.VERBOSE);
					try {
						this.sequencer.scheduleHandleMemberConnectRequestDispatch(member);
					}
					catch (final Exception e) {
						this.tracer
							.log(this.getTracePrefix() + "failed to scheduled delayed processing of member connect request\n" + UtlThrowable.prepareStackTrace(e) + "\n. closing member...", Tracer.Level.SEVERE);
						// If even the retry cannot be scheduled, the member is closed; it was
						// never added to the table.
						member.close();
					}
				}
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}

	/**
	 * Processes member connect reply with from the replying member. 
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param storeMember The replying member on which the connect reply is processed (made into a
	 * interface to support the simulation of member connect replies.
	 * @param memberRole The role of the connected member.
	 */
	final void processMemberConnectReply(final IStoreMember storeMember, final IStoreBinding.Role memberRole) {

		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberConnectReply' for processing in '" + this.state + "' state!");
		}
		final StoreReplicatorMember member = (StoreReplicatorMember)storeMember;
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberConnectReply, member);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberConnectReply (" + this.state + ") {" + member + ", " + memberRole + "}.", Tracer.Level.VERBOSE);

		switch(this.state) {
			case INIT: case NORMAL:
				// persist the connected member information
				member.setRole(memberRole);
				// setOpen and onMemberUp happen only after the role check accepts the peer.
				if (this.processRoleInMemberConnect(member)) {
					member.setOpen();
					this.binding.onMemberUp(member);
				}
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}
	
	/**
	 * Starts a handshake with a member.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member to handshake with.
	 */
	final void startMemberHandshake(final IStoreMember member) {
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'StartMemberHandshake' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.StartMemberHandshake, member);
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) StartMemberHandshake (" + this.state + ") {" + member + "}.", Tracer.Level.VERBOSE);
		try {
			switch (this.state) {
				case INIT: case NORMAL:
					// The hello carries our last committed transaction id.
					dest.sendPrimaryHello(this.binding.getLastCommittedTransactionId());
					break;
				case FAILED:
					this.tracer
						.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
					break;
				default:
					this.tracer
						.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE);
					break;
			}
		}
		catch (final EStoreReplicatorMemberLinkException e) {
			this.tracer
				.log(this.getTracePrefix() + "failure in sending primary hello [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			dest.fail(e);
		}
	}

	/**
	 * Processes primary hello received from the given member.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member from which the primary hello is received.
	 * @param lastCommittedTransactionId The last committed transaction id of the primary.
	 */
	final void processMemberHandshakePrimaryHello(
		final IStoreMember member, final long lastCommittedTransactionId) {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberHandshakePrimaryHello' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberHandshakePrimaryHello, member);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberHandshakePrimaryHello (" + this.state + ") {" + member + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);

		switch (this.state) {
			case INIT: case NORMAL:
				final StoreReplicatorMember source = (StoreReplicatorMember)member;
				// Only one primary may talk to us, so a hello from any other member is fatal. A
				// member without a primary yet adopts the sender.
				if (this.primary != null && this.primary != source)
					throw new OdsFatalException("received primary hello from wrong primary (exp=" + this.primary + ", actual=" + source + ")");
				if (this.primary == null) this.setPrimary(source);
				
				// backup, handshake response with backup hello packet
				try {
					this.tracer
						.log(this.getTracePrefix() + "sending backup hello...", Tracer.Level.VERBOSE);
					// The reply reports our own last committed transaction id, which the primary
					// requires to be 0.
					source.sendBackupHello(this.binding.getLastCommittedTransactionId());
				}
				catch (final EStoreReplicatorMemberLinkException e) {
					this.tracer
						.log(this.getTracePrefix() + "failure in sending backup hello [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + source.getName() + "'. failing member...", Tracer.Level.SEVERE);
					source.fail(e);
				}
				break;
			case FAILED:
				this.tracer.log(
					this.getTracePrefix() + "store binding has failed. ignoring...",
					Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer.log(
					this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...",
					Tracer.Level.VERBOSE);
				break;
		}
	}
	
	/**
	 * Processes backup hello.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member from which backup hello is received.
	 * @param lastCommittedTransactionId The last committed transaction id of the backup.
	 */
	final void processMemberHandshakeBackupHello(
		final IStoreMember member, final long lastCommittedTransactionId) {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberHandshakeBackupHello' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberHandshakeBackupHello, member);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberHandshakeBackupHello (" + this.state + ") {" + member + ", " + lastCommittedTransactionId + "}", Tracer.Level.VERBOSE);

		switch (this.state) {
			case INIT: case NORMAL:
				// Only an empty backup can be initialized. A last committed transaction id of 0
				// gets an init scheduled; any other value is fatal.
				if (lastCommittedTransactionId != 0) 
					throw new OdsFatalException("multiple backups in cluster is currently not supported");
				// initialize the backup
				this.tracer.log(
					this.getTracePrefix() + "backup in INIT state. scheduling backup initialization...", Tracer.Level.VERBOSE);
				try {
					this.sequencer.scheduleMemberInitReady(member);
				}
				catch (final Exception e) {
					final StringBuilder sb = new StringBuilder();
					sb.append(this.getTracePrefix() + "failed to schedule member init processing for member '" + member.getName() +  "' [" + e.toString() + "]...").append("\n");
					sb.append("Stack Trace:").append("\n");
					sb.append(UtlThrowable.prepareStackTrace(e));
					sb.append("Failing member...").append("\n");
					this.tracer
						.log(sb.toString(), Tracer.Level.SEVERE);
					member.fail(e);
				}
				break;
			case FAILED:
				this.tracer.log(
					this.getTracePrefix() + "store binding has failed. ignoring...",
					Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer.log(
					this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...",
					Tracer.Level.VERBOSE);
				break;
		}
	}
	
	/**
	 * Starts a member initialization.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member to handshake with.
	 * @param persisterMetadata The metadata to send in init start.
	 * @return true if init was started, false if we are not in a valid state
	 * to invoke this method. 
	 */
	final boolean startMemberInit(
		final IStoreMember member, final IOElasticBuffer persisterMetadata) throws EStoreReplicatorMemberLinkException {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received StartMemberInit for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.StartMemberInit, member);
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) StartMemberInit (" + this.state + ") {" + member + "}", Tracer.Level.VERBOSE);
		try {
			switch (this.state) {
				case INIT: case NORMAL:
					// Link failures here are rethrown to the caller instead of failing the member.
					dest.sendBackupInitStart(persisterMetadata);
					this.stats.numPacketsSent++;
					this.tracer.log(
						this.getTracePrefix() + "member initialization started successfully.",
						Tracer.Level.VERBOSE);
					return true;
				default:
					switch (this.state) {
						case FAILED:
							this.tracer
								.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE); break;
						default:
							this.tracer
								.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE); break;
					}
					return false;
			}
		}
		catch (final EStoreReplicatorMemberLinkException e) {
			this.tracer
				.log(this.getTracePrefix() + "failure in sending member init start [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			throw e;
		}
	}
	
	/**
	 * Sends an init entry to a member.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member to which to send the init entry.
	 * @param commitEntry The commit entry to send.
	 * @return true if entry was successfully send, false if we are not in a valid state
	 * to invoke this method. 
	 */
	final boolean sendMemberInitEntry(
		final IStoreMember member, final StoreCommitEntry commitEntry) throws EStoreReplicatorMemberLinkException {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'SendMemberInitEntry' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.SendMemberInitEntry, commitEntry);
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;
		if (this.instructionTracer.debug)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) SendMemberInitEntry (" + this.state + ") {" + member + "}", Tracer.Level.DEBUG);
		try {
			switch (this.state) {
				case INIT: case NORMAL:
					final PktPacket packet = commitEntry.serializedObject;
					// The packet is flagged as an init-stream entry before it is sent.
					packet.getHeader().getODSSubheader().setFlagCommitEntryInInit(true);
					try {
						dest.sendCommitEntry(packet, false);
						this.stats.numPacketsSent++;
						if (this.tracer.debug) this.tracer.log(
							this.getTracePrefix() + "sent initialization entry to member.",
							Tracer.Level.DEBUG);
						return true;
					}
					finally {
						// The packet is disposed whether or not the send succeeds, so
						// commitEntry.serializedObject must not be used after this call.
						packet.dispose();
					}
				default:
					switch (this.state) {
						case FAILED:
							this.tracer
								.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE); break;
						default:
							this.tracer
								.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE); break;
					}
					return false;
			}
		}
		catch (final EStoreReplicatorMemberLinkException e) {
			this.tracer
				.log(this.getTracePrefix() + "failure in sending member init entry [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			throw e;
		}
	}
	
	/**
	 * Completes a member initialization.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param member The member to send the init complete to.
	 * @param transactionId The transaction id that was initialized. 
	 */
	final void completeMemberInit(
		final IStoreMember member, final long transactionId) throws EStoreReplicatorMemberLinkException {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'CompleteMemberInit' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.CompleteMemberInit, member);
		final StoreReplicatorMember dest = (StoreReplicatorMember)member;
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) CompleteMemberInit (" + this.state + ") {" + member + ", " + transactionId + "}", Tracer.Level.VERBOSE);
		try {
			switch (this.state) {
				case INIT: case NORMAL:
					dest.sendBackupInitEnd(transactionId);
					// Setting ready after the init end makes the member eligible for live commits,
					// since sendCommitEntry replicates only to ready members.
					dest.setReady();
					this.stats.numPacketsSent++;
					this.tracer.log(
						this.getTracePrefix() + "member initialization completed successfully.",
						Tracer.Level.VERBOSE);
					break;
				case FAILED:
					this.tracer
						.log(this.getTracePrefix() + "store binding has failed. Ignoring...", Tracer.Level.VERBOSE); break;
				default:
					this.tracer
						.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. Ignoring...", Tracer.Level.VERBOSE); break;
			}
		}
		catch (final EStoreReplicatorMemberLinkException e) {
			this.tracer
				.log(this.getTracePrefix() + "failure in sending member init complete [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString()) + "] to member '" + dest.getName() + "'. failing member...", Tracer.Level.SEVERE);
			throw e;
		}
	}
	
	/**
	 * Processes the expiry the initialization wait time.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 */
	final void processMemberTableOpenWaitCompletion() {
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberTableOpenWaitCompletion' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberTableOpenWaitCompletion, null);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberTableOpenWaitCompletion (" + this.state + ") {}.", Tracer.Level.VERBOSE);

		switch (this.state) {
			case INIT:
				// if a primary has not already been discovered, then if all other members of the cluster
				// have stabilized, then we can do an election, otherwise we extend the time for another 'initWaitExtensionUnit' milliseconds.
				if (!this.initializer.isComplete()) {
					// A primary that is already known, set by a primary hello, means
					// initialization finishes through the init stream instead of an election.
					if (this.primary == null) {
						int initMemberCount;
						// With initWaitTime 5000 and extension 100, the first check runs at 5000
						// ms. If 2 members are still in Init, it re-checks every 100 ms until none
						// are, then elects.
						if ((initMemberCount = this.getInitMemberCount()) == 0) {
							this.tracer.log(
								this.getTracePrefix() + "all members (count=" + this.members.size() + ") have stabilized.",
									Tracer.Level.VERBOSE);
							this.doPrimaryElect();
						}
						else {
							this.tracer.log(
								this.getTracePrefix() + "" + initMemberCount + " members have not yet stabilized. Continuing to wait for " + this.initWaitExtensionUnit + "ms...",
									Tracer.Level.VERBOSE);
							// Scheduling failures reach the sequencer as RuntimeExceptions.
							try { this.sequencer.scheduleMemberTableOpenWaitCompletion(this.initWaitExtensionUnit); }
							catch(final Exception e) { throw e instanceof RuntimeException ? ((RuntimeException)e) : new RuntimeException(e); }
						}
					}
					else {
						this.tracer.log(
							this.getTracePrefix() + "primary '" + this.primary + "' has already been elected. initialization is complete.",
							Tracer.Level.VERBOSE);
					}
				}
				else {
					this.tracer.log(
						this.getTracePrefix() + "initialization is already complete.",
						Tracer.Level.VERBOSE);
				}
				break;
			case FAILED:
				this.tracer.log(
					this.getTracePrefix() + "store binding has failed. ignoring...",
					Tracer.Level.VERBOSE);
				break;
			case NORMAL:
				this.tracer.log(
					this.getTracePrefix() + "store binding initialization already complete. Ignoring...",
					Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer.log(
					this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...",
					Tracer.Level.VERBOSE);
				break;
		}
	}

	/**
	 * Sends a commit entry to members if in NORMAL state and returns true if
	 * the commit is complete. Returns false otherwise. Passing in a non-null
	 * completionStatus indicates that the caller is interested in knowing
	 * the completion status of the operation.
	 * 
	 * <pre>
	 * Pre-state behavior: NORMAL (please)
	 * 					   FAILED (failure state -- ignored)
	 * 					   INIT (throw)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param commitEntry The commit entry to send. 
	 * @param completionStatus The completion status of the send. Pass in a
	 * non-null status to wait for completion. 
	 * @param postSerializeTs Timestamp after serialization is complete.
	 * @return true if the send is complete, false otherwise.
	 */
	final boolean sendCommitEntry(
		final StoreCommitEntry commitEntry, final IStoreCommitCompletionStatus completionStatus, final long postSerializeTs) {
				
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'SendCommitEntry' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null) {
			if (commitEntry.commitStart)
				this.dispatchOperationNotification(StoreReplicatorOperation.CommitStart, null);
			// The notifications are CommitStart, one per entry operation, then CommitEnd. An
			// unknown operation throws here even before any replication.
			switch (commitEntry.operation) {
				case Put:
					this.dispatchOperationNotification(StoreReplicatorOperation.CommitEntryPut, commitEntry);
					break;
				case Update:
					this.dispatchOperationNotification(StoreReplicatorOperation.CommitEntryUpdate, commitEntry);
					break;
				case Remove:
					this.dispatchOperationNotification(StoreReplicatorOperation.CommitEntryRemove, commitEntry);
					break;
				case Send:
					this.dispatchOperationNotification(StoreReplicatorOperation.CommitEntrySend, commitEntry);
					break;
				default:
					throw new InternalError("unknown store operation '" + commitEntry.operation + "'"); 
			}
			if (commitEntry.commitEnd)
				this.dispatchOperationNotification(StoreReplicatorOperation.CommitEnd, null);
		}
		if (this.instructionTracer.debug)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) SendCommitEntry (State='" + this.state + "') Args {transactionId=" + commitEntry.transactionId + "}", Tracer.Level.DEBUG);
		switch (this.state) {
			case NORMAL:
				final StoreCommitCompletionStatus completionStatusImpl = (StoreCommitCompletionStatus)completionStatus;
				final boolean solicitAck = completionStatusImpl != null;
				// Acks may only be solicited on the last entry of a transaction.
				if (solicitAck && !commitEntry.commitEnd)
					throw new InternalError("ack solicited on a commit entry that is not the last entry!");
				
				// add to the status prior to sending out.
				try {
					int numMembersSentTo = 0;
					// With no members nothing is sent and nothing is queued. The result then
					// depends only on commitEnd, even when a completion status was passed.
					if (this.members.size() > 0) {
						// Registering before the send means the ack handler always finds the
						// status, however fast the ack comes back.
						if (solicitAck) this.outboundCommits.put(commitEntry.transactionId, completionStatusImpl);
						// The ack-required flag travels in the ODS subheader, where
						// handleCommitEntry on the receiving side reads it.
						if (solicitAck)
							commitEntry.serializedObject.getHeader().getODSSubheader().setFlagCommitAckRequired(true);
						final StoreReplicatorEventSequencer.MemberList memberList = this.sequencer.getFreshReplicationMemberList();
						final ListIterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> iterator = this.members.fastEntryIterator();
						Map.Entry<IDiscoveryEntity, StoreReplicatorMember> memberEntry;
						StoreReplicatorMember member;
						while(iterator.hasNext()) {
							memberEntry = iterator.next();
							member = memberEntry.getValue();
							// Only ready members receive live commits and count toward the ack.
							if (member.isReady())
								try {
									if(solicitAck) completionStatusImpl.addMember(member);
									memberList.members[numMembersSentTo++] = member;
								}
								catch (final Exception e) {
									throw new InternalError("failed to add member to completion status object [" + e.toString() + "]");
								}
						}
						memberList.memberCount = numMembersSentTo;
						this.sequencer.sendCommitEntry(
							commitEntry,
							memberList,
							completionStatusImpl,
							postSerializeTs,
							this.binding.recordLegLatencies ? this.binding.stats.s2w : null);
						// This counts once per entry, however many members it went to.
						this.stats.numPacketsSent++;
						if (commitEntry.commitEnd) this.stats.numCommitsSent++;
						// An ack was wanted but no member was ready, so the commit is complete
						// now.
						if (solicitAck && numMembersSentTo == 0) {
							// no one to send to. just remove from the list
							this.outboundCommits.remove(commitEntry.transactionId);
							return true;
						}
						// The result is false while acks are awaited; otherwise it is true only on
						// the last entry. A three-entry transaction without acks returns false,
						// false, true.
						return solicitAck ? false : commitEntry.commitEnd;
					}
					else {
						// nothing to send
						return commitEntry.commitEnd;
					}
				}
				finally { 	
					// Member addition is closed on every exit path, including exceptions.
					if (solicitAck) completionStatusImpl.closeMemberAddition();
				}
			// In FAILED the commit is reported complete so the caller is not left waiting.
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				// return "already complete, just notify user"
				return true;
			default:
				// INIT has no replication path; sending there throws IllegalStateException.
				throw new IllegalStateException("send of commit entry requested in '" + this.state + "' state");
		}
	}
	
	/**
	 * Processes a lost member. Member should be removed and cleaned up and clients 
	 * given a chance to process the failure.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param entity Details of the instance that has gone down.
	 */
	final void processMemberLost(
		final IDiscoveryEntity entity) {
		
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'ProcessMemberLost' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.ProcessMemberLost, entity);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) ProcessMemberLost (" + this.state + ") {" + entity.hashCode() + ", " + entity.getType() + "', " + entity.getName() + "}.", Tracer.Level.VERBOSE);

		switch(this.state) {
			case INIT: case NORMAL:
				final StoreReplicatorMember member = this.members.get(entity);
				if (member != null) {
					// This is captured before close(), which changes the member's state.
					final boolean isMemberOpen = member.getState() == StoreReplicatorMember.State.Open;
					this.tracer.log(
						this.getTracePrefix() + "closing member...",
						Tracer.Level.VERBOSE);
					member.close();
					// remove from link table
					this.tracer.log(
						this.getTracePrefix() + "removing from table...",
						Tracer.Level.VERBOSE);
					this.members.remove(entity);
					// now remove from the discovery cache
					this.tracer.log(
						this.getTracePrefix() + "removing from discovery cache.",
						Tracer.Level.VERBOSE);
					// closeDiscovery clears the field on the closing thread, which counts as closed
					final IDiscoveryCache discoveryCache = this.discoveryCache;
					if (discoveryCache != null && discoveryCache.opened() && !discoveryCache.closed()) {
						try {
							discoveryCache.remove(entity);
						}
						catch (final EDiscoveryJVMShuttingDownException e) {
							this.tracer.log(
								this.getTracePrefix() + "...JVM is shutting down.",
								Tracer.Level.VERBOSE);
						}
					}
					else if (discoveryCache != null && !discoveryCache.opened()) {
						this.tracer.log(
							this.getTracePrefix() + "...cache is not opened.",
							Tracer.Level.VERBOSE);
					}
					else {
						this.tracer.log(
							this.getTracePrefix() + "...cache is closed.",
							Tracer.Level.VERBOSE);
					}
					// Commit failures and onMemberDown are dispatched only for members that had
					// reached Open. Members lost while connecting are dropped without callbacks.
					if (isMemberOpen) {
						// complete any and all requested commit status
						Iterator<StoreCommitCompletionStatus> iterator =
							this.outboundCommits.setStatusAndRemoveCompleted(member, new Exception("member failed"))
								.iterator();
						while(iterator.hasNext()) this.binding.onCommitComplete(iterator.next());
						// finally notify user
						this.binding.onMemberDown(member);
					}
					else {
						this.tracer
							.log(this.getTracePrefix() + "member is not open.", Tracer.Level.VERBOSE);
					}
					// if the member went down is the primary, then elect a new primary
					if (member == this.primary) {
						this.tracer
							.log(this.getTracePrefix() + "primary is down.", Tracer.Level.VERBOSE);
						// The primary is cleared before either branch, so a re-election starts
						// with no primary.
						this.primary = null;
						// if we're in INIT state, then the primary just died and therefore
						// initialization has failed. otherwise, elect a new primary
						if (this.state == State.INIT) {
							this.tracer
								.log(this.getTracePrefix() + " primary went down during initialization. completing initialization with failure...", Tracer.Level.VERBOSE);
							// Losing the primary in INIT fails initialization, and open() throws
							// this exception. The state stays INIT here.
							this.initializer.complete(new Exception("primary failed before initialization was complete"));
						}
						else {
							this.tracer
								.log(this.getTracePrefix() + "electing new primary...", Tracer.Level.VERBOSE);
							// In NORMAL the remaining members elect again, and the lowest
							// remaining name wins.
							this.doPrimaryElect();
						}
					}
					else {
						this.tracer
							.log(this.getTracePrefix() + "down member is not primary.", Tracer.Level.VERBOSE);
					}
				}
				else {
					this.tracer.log(
						this.getTracePrefix() + "entity is not present as a member. nothing to be done.",
						Tracer.Level.VERBOSE);
				}
				break;
			case FAILED:
				this.tracer.log(
					this.getTracePrefix() + "store binding has failed. ignoring...",
					Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer.log(
					this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...",
					Tracer.Level.VERBOSE);
				break;
		}
	}
	
	
	/**
	 * Schedules a failure with the replicator whereby it is scheduled
	 * to be failed so that the member can be failed with the error
	 * and user callbacks can be made to the binding itself.
	 * 
 	 * <pre>
	 * Pre-state behavior: INIT,NORMAL (passed on, see processing below)
	 * 					   CLOSED (throw already in EXPECTED state)
	 * </pre>
	 * 
	 * @param e The cause of the failure.
	 */
	final void fail(final Exception e) {
		if (this.state == State.CLOSED) {
			throw new InternalError("received 'Fail' for processing in '" + this.state + "' state!");
		}
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.Fail, e);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) Fail (" + this.state + ") {" + (e == null ? "null" : e.toString()) + "}.", Tracer.Level.VERBOSE);
		e.printStackTrace();
		switch(this.state) {
			// The failure is deferred to the sequencer so handleFailure and its binding callbacks
			// run on the dispatcher thread.
			case INIT: case NORMAL:
				// schedule so that we can callback the user
				this.sequencer.scheduleFail(e);
				break;
			case FAILED:
				this.tracer
					.log(this.getTracePrefix() + "store binding has failed. ignoring...", Tracer.Level.VERBOSE);
				break;
			default:
				this.tracer
					.log(this.getTracePrefix() + "store binding is  '" + this.state + "'. ignoring...", Tracer.Level.VERBOSE);
				break;
		}
	}

	/**
	 * Closes the replicator for further access.
	 * 
	 * <pre>
	 * Pre-state behavior: INIT,NORMAL,FAILED (passed on, see processing below)
	 * 					   CLOSED (silently passed)
	 * </pre>
	 * 
	 * @param flags Close flags.
	 */
	final void close(final int flags) {
		// Unlike the handlers, close may be called after CLOSED; it then only logs.
		if (this.notificationHandler != null)
			this.dispatchOperationNotification(StoreReplicatorOperation.Close, null);
		if (this.instructionTracer.verbose)
			this.instructionTracer
				.log(this.getTracePrefix() + "(A) Close (" + this.state + ")", Tracer.Level.VERBOSE);
		if (this.state != State.CLOSED) {
			// cancel pending completions
			if (this.outboundCommits != null) {
				this.tracer.log(
					this.getTracePrefix() + "completing incomplete commits....",
					Tracer.Level.VERBOSE);
				// Outstanding commits are failed with "binding closed by user" before the
				// components shut down.
				final Set<StoreCommitCompletionStatus> completed =
					this.outboundCommits.completeAndClear(new Exception("binding closed by user"));
				this.tracer.log(
					this.getTracePrefix() + "..." + completed.size() + " commits.",
					Tracer.Level.VERBOSE);
				final Iterator<StoreCommitCompletionStatus> iterator = completed.iterator();
				while(iterator.hasNext()) {
					final StoreCommitCompletionStatus status = iterator.next();
					// flag bit 1 suppresses the commit completion callbacks
					if ((flags & 1) == 0)
						this.binding.onCommitComplete(status);
				}
			}
			// clean up everything
			this.tracer.log(
				this.getTracePrefix() + "shutting down the binding....",
				Tracer.Level.VERBOSE);
			// With false, no member-down events are dispatched on this close.
			this.close(false);
			this.tracer.log(
				this.getTracePrefix() + "binding is closed.",
				Tracer.Level.VERBOSE);
		}
		else {
			this.tracer.log(
				this.getTracePrefix() + "binding is already closed.",
				Tracer.Level.VERBOSE);
		}
	}

	/**
	 * Discovery cache event handler callback.
	 * <p>
	 * <b>NOTE</b> that this method is invoked on a thread that is different
	 * from the sequencer thread and hence serves as a producer for
	 * event handlers to the sequencer.
	 * 
	 * @param type The type of the event.
	 * @param data The data attached with the event. 
	 */
	public final void onEvent(
		final IDiscoveryCache cache, final int type, final Object data) {
		
		if (checked && this.sequencer == null)
			throw new InternalError("discovery cache event handler invoked but sequencer not opened!");
		if (this.state == State.CLOSED) {
			throw new InternalError("received event from discovery cache for processing in '" + this.state + "' state!");
		}
		// Only INIT and NORMAL act on discovery events. FAILED drops them without a trace, and
		// event types other than 0 and 1 are ignored.
		switch (this.state) {
			case INIT: case NORMAL:
				// discovery callback processing (0 = entity add, 1 = entity remove)
				switch (type) {
					case 0: {
						final DiscoveryCacheEvents.DiscoveryCacheAddEventData eventData = (DiscoveryCacheEvents.DiscoveryCacheAddEventData)data;
						if (this.instructionTracer.verbose)
							this.instructionTracer
								.log(this.getTracePrefix() + "(E) HandleEntityAdd (" + this.state + ") {" + (eventData.oldEntity != null) + "}...", Tracer.Level.VERBOSE);
						try {
							// overwrite if already present
							if (eventData.oldEntity != null) {
								// A replaced entity is reported down before the new one comes up,
								// so the member is dropped and then rediscovered with the new
								// entity.
								if (this.notificationHandler != null)
									this.dispatchOperationNotification(StoreReplicatorOperation.HandleEntityRemove, eventData.oldEntity);
								this.sequencer.scheduleEntityDown(eventData.oldEntity);
							}
							// then invoke the add
							if (this.notificationHandler != null)
								this.dispatchOperationNotification(StoreReplicatorOperation.HandleEntityAdd, eventData.newEntity);
							this.sequencer.scheduleEntityUp(eventData.newEntity); 
						}
						catch(final Exception e) {
							// Scheduling failures are logged and the event is dropped; the
							// discovery thread never sees the exception.
							StringBuilder sb = new StringBuilder();
							sb.append(
								this.getTracePrefix() +
									"failure in processing discovery cache entity ADD event [" + e.toString() + "]...").append("\n");
							sb.append("Stack Trace:").append("\n");
							sb.append(UtlThrowable.prepareStackTrace(e));
							this.tracer
								.log(sb.toString(), Tracer.Level.WARNING); 
						}
					}
					break;
					case 1: {
						if (this.instructionTracer.verbose)
							this.instructionTracer
								.log(this.getTracePrefix() + "(E) HandleEntityRemove (" + this.state + ")...", Tracer.Level.VERBOSE);
						final DiscoveryCacheEvents.DiscoveryCacheRemoveEventData eventData = (DiscoveryCacheEvents.DiscoveryCacheRemoveEventData)data;
						// Removals with cause ExplicitLocal are not forwarded; only removals from
						// other causes schedule an entity-down.
						if (eventData.cause != DiscoveryCacheEvents.EntityRemovalCause.ExplicitLocal) {
							try {
								if (this.notificationHandler != null)
									this.dispatchOperationNotification(StoreReplicatorOperation.HandleEntityRemove, eventData.removedEntity);
								this.sequencer.scheduleEntityDown(eventData.removedEntity); 
							}
							catch(final Exception e) {
								StringBuilder sb = new StringBuilder();
								sb.append(
									this.getTracePrefix() +
										"failure in processing discovery cache entity REMOVE event [" + e.toString() + "]...").append("\n");
								sb.append("Stack Trace:").append("\n");
								sb.append(UtlThrowable.prepareStackTrace(e));
								this.tracer
									.log(sb.toString(), Tracer.Level.WARNING); 
							}
						}
					}
					break;
				}
		}
	}
}
