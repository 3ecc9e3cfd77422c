/*
 * Serializes a store replicator's discovery, membership, packet and failure events onto one
 * inbound sequencer thread that runs an event dispatcher, and sends commit entries to replica
 * members. Other threads call the schedule methods, which require the Open state and invoke a
 * preallocated action on that dispatcher. When detachedDispatch is configured, the forwarding
 * actions, alarm handlers and onPacket publish into a single-producer disruptor ring instead, and
 * its consumer thread calls the replicator. With detachedSend, commit entries are copied into a
 * second ring and written to members from a sender thread; otherwise they are written inline.
 * State goes from Init to Open through open(), then to Closed through the close action.
 */
package com.prilavia.ods.impl;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxActionExecutor;
import com.prilavia.emx.EmxFactory;
import com.prilavia.emx.IEmxAction;
import com.prilavia.emx.IEmxAlarmEvent;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxDispatcherRunCompletionChecker;
import com.prilavia.emx.IEmxEvent;
import com.prilavia.emx.IEmxEventHandler;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsFatalException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.pkt.EPktCorruptException;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlConcurrentRingBuffer;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends OdsObject with a null argument; the tracer field used throughout is not declared here,
 * so it comes from that superclass. Each forwarding action checks detachedDispatcher to pick one
 * of two paths for an event: the ring or a direct call to the replicator.
 */
final class StoreReplicatorEventSequencer extends OdsObject {

    /*************************************************************************
     * enums
     */

    enum State {
        /**
         * The lifecycle runs one way only: the constructor sets Init, open() moves Init to Open,
         * and the close action moves Open to Closed. A second open(), or a schedule call outside
         * Open, gets the IllegalStateException built by prepareStateValidationErrorException.
         */
        Init, Open, Closed
    }

    /*************************************************************************
     * static members
     */

    private static final int HANDLE_MEMBER_CONNECT_REQUEST_DISPATCH_ALARM_INTERVAL_MILLIS = 200;

    /**
     * Preallocates the contexts of the 256-slot ring buffer created in the constructor. Each
     * context builds its alarm event once, so scheduling a member connect request dispatch later
     * reuses an existing alarm instead of creating one.
     */
    private final class HandleMemberConnectRequestDispatchAlarmContextFactory implements UtlConcurrentRingBuffer.ItemFactory<HandleMemberConnectRequestDispatchAlarmContext> {
        @Override
        public HandleMemberConnectRequestDispatchAlarmContext createItem() {
            return new HandleMemberConnectRequestDispatchAlarmContext();
        }
        @Override
        public HandleMemberConnectRequestDispatchAlarmContext[] createItemArray(int size) {
            return new HandleMemberConnectRequestDispatchAlarmContext[size];
        }
    }

    /**
     * Pairs one pending member with one alarm. A context is live from its write in
     * ScheduleHandleMemberConnectRequestDispatchAlarmAction until its read, either in the alarm
     * handler or in the drain at sequencer shutdown.
     */
    private final class HandleMemberConnectRequestDispatchAlarmContext {

        final IEmxAlarmEvent alarmEvent;
        StoreReplicatorMember member;

        HandleMemberConnectRequestDispatchAlarmContext() {
            // Every context's alarm uses the same handler and the same 200 ms interval, so alarms
            // scheduled in slot order are expected to fire in slot order; the handler relies on
            // this to match a firing alarm with the oldest slot.
            this.alarmEvent = EmxFactory.getInstance().createAlarmEvent(EmxFactory.EmxImpl.DEFAULT,
                    handleMemberConnectRequestDispatchAlarmEventHandler, HANDLE_MEMBER_CONNECT_REQUEST_DISPATCH_ALARM_INTERVAL_MILLIS);
            // The attachment points back to this context, which lets the handler compare the
            // firing alarm with the context it read from the ring.
            alarmEvent.setAttachment(this);
        }

        /**
         * Returns this so the caller can chain; the member reference is overwritten each time the
         * slot is reused.
         */
        final HandleMemberConnectRequestDispatchAlarmContext init(StoreReplicatorMember member) {
            this.member = member;
            return this;
        }

        /**
         * Called only when the sequencer thread drains contexts whose alarms never fired. The
         * alarm is unscheduled first so it can no longer fire, and then the waiting member is
         * closed.
         */
        final void close(IEmxDispatcher dispatcher) {
            dispatcher.unschedAlarmEv(alarmEvent);
            this.member.close();
        }
    }

    /*************************************************************************
     * inner classes
     */

    private final class InboundSequencerThread extends Thread implements IEmxDispatcherRunCompletionChecker {

        /**
         * Monitor that open() waits on. isStarted is written and read only inside blocks
         * synchronized on this object, which makes the flag visible across the opening thread and
         * the started thread without volatile.
         */
        final class StartCoordinator {
            boolean isStarted = false;
        }

        /**
         * The inbound sequencer owns one dispatcher and one action executor. Every schedule method
         * of the outer class hands its action to invoke, and run() keeps the dispatcher going
         * until shutdown has been called.
         */
        private final StartCoordinator         startCoordinator = new StartCoordinator();
        private final IEmxDispatcher            dispatcher;
        private final EmxActionExecutor<Object, Object> actionExecutor;
        /**
         * Set by shutdown, which the close action calls; isDone reports it, so dispatcher.run
         * returns and run() moves on to cleanup.
         */
        private boolean stopped;

        InboundSequencerThread() throws EEmxException {
            // The dispatcher and the thread share one name built from the store and member names,
            // so each replicator's sequencer can be told apart in traces.
            this.dispatcher =
                    EmxFactory.getInstance().createDispatcher(
                            EmxFactory.EmxImpl.DEFAULT,
                            "X-ODS-StoreReplicatorInboundSequencer-" + replicator.getStoreName() + "-" + replicator.getMemberName(),
                            IEmxDispatcher.Params.create(false, true));
            this.actionExecutor = new EmxActionExecutor<Object, Object>();
            setName(this.dispatcher.getName());
            // Daemon, so a sequencer thread that never receives the close action does not keep the
            // JVM from exiting.
            setDaemon(true);
        }

        final StartCoordinator startCoordinator() {
            return startCoordinator;
        }

        /**
         * Passes the action and its argument to the dispatcher through the executor. The schedule
         * methods pass flags 0 and close passes 1, and exceptions from the executor propagate to
         * the caller.
         */
        final void invoke(IEmxAction<Object, Object> action, Object object, int flags) throws Exception {
            this.actionExecutor.invoke(this.dispatcher, action, object, flags);
        }

        /**
         * Only sets the flag. The dispatcher sees it through isDone, and run() then unschedules
         * alarms, drains pending connect contexts and closes the dispatcher.
         */
        final void shutdown() {
            this.stopped = true;
        }

        /**
         * Order matters: the owner call runs before isStarted is signalled, so open() returns only
         * after that call is done. Cleanup after the loop runs on this same thread because the
         * alarms and contexts being released were scheduled on this dispatcher.
         */
        @Override
        public final void run() {

            // reset affinity
            UtlThread.setDefaultCPUAffinityMask();

            // set owner thread
            dispatcher.setOwner(1);

            // notify of startup
            synchronized(startCoordinator) {
                startCoordinator.isStarted = true;
                startCoordinator.notifyAll();
            }

            // core run loop
            for (;;) {
                // dispatcher.run returns once isDone reports true, and the loop breaks. A
                // Throwable escaping run goes to onFatalError and the dispatcher is run again, so
                // a failure does not end the thread by itself.
                try {

                    // run the dispatcher until completion
                    dispatcher.run(-1, this);

                    // done?
                    break;
                }
                catch (Throwable t) {
                    // The current thread here is the sequencer. Without a detached dispatcher it
                    // is also the inbound dispatcher thread, so onFatalError calls handleFailure
                    // directly; with one, onFatalError schedules a fail action instead.
                    onFatalError(t);
                }
            }

            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "replicator inbound sequencer thread done.", Tracer.Level.DEBUG);
            }

            // cleanup alarm
            if (memberTableOpenWaitCompletionAlarmEvent != null) {
                // An armed member table wait alarm is unscheduled so it cannot fire while the
                // dispatcher is closing.
                dispatcher.unschedAlarmEv(memberTableOpenWaitCompletionAlarmEvent);
            }

            // cleanup pending member connect request dispatches
            HandleMemberConnectRequestDispatchAlarmContext pendingMemberConnectRequestDispatch = null;
            long slot;
            // A negative slot from nextRead means the ring is empty. Each remaining context's
            // alarm never fired, so its member was never handed to the replicator and is closed
            // here; read releases the slot afterwards.
            while((slot = memberConnectRequestProcessingAlarmContexts.nextRead()) >= 0) {
                pendingMemberConnectRequestDispatch = memberConnectRequestProcessingAlarmContexts.get(slot);
                pendingMemberConnectRequestDispatch.close(dispatcher);
                memberConnectRequestProcessingAlarmContexts.read(slot);
            }

            // close dispatcher
            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "closing replicator inbound sequencer dispatcher...", Tracer.Level.DEBUG);
            }
            // A close failure is only logged. The thread exits either way, which releases any
            // close() caller blocked in join.
            try {
                dispatcher.close(true);
            }
            catch (Exception e) {
                tracer.log(replicator.getTracePrefix() + "failed to close replicator inbound sequencer dispatcher [" + e.toString() + "].", Tracer.Level.WARNING);
            }
        }

        /**
         * Used by the dispatcher through the completion checker passed to run; returning true lets
         * run return.
         */
        @Override
        public final boolean isDone() {
            return stopped;
        }

        /**
         * No completion value is produced; the checker only signals when to stop.
         */
        @Override
        public final Object getCompletion() throws Exception {
            return null;
        }
    }

    /**
     * Like the other forwarding actions, this publishes to the detached dispatcher ring while that
     * thread exists and otherwise calls the dispatch method directly. The ring has a single
     * consumer, so the replicator sees events in the order the sequencer executed these actions.
     */
    private final class EntityUpAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.EntityUp, object, null, null);
            }
            else {
                dispatchHandleEntityUp((IDiscoveryEntity) object);
            }
            return null;
        }
    }

    /**
     * Arms the member table wait alarm only when none is pending, so a repeated schedule while one
     * is armed keeps the earlier deadline. The argument is the Integer wait time passed to
     * scheduleMemberTableOpenWaitCompletion, given in the same argument position as the 200 ms
     * interval of the connect request alarms.
     */
    private final class ScheduleMemberTableOpenWaitCompletionAlarmAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (memberTableOpenWaitCompletionAlarmEvent == null) {
                dispatcher.schedAlarmEv(
                        memberTableOpenWaitCompletionAlarmEvent = EmxFactory.getInstance().createAlarmEvent(
                                EmxFactory.EmxImpl.DEFAULT,
                                memberTableOpenWaitCompletionAlarmEventHandler, (Integer) object));
            }
            return null;
        }
    }

    /**
     * Fires once. The field is cleared first so a later schedule can arm a new alarm; then
     * completion is forwarded to the ring or dispatched directly.
     */
    private final class MemberTableOpenWaitCompletionAlarmEventHandler implements IEmxEventHandler {
        @Override
        public final boolean onEvent(final IEmxDispatcher dispatcher, final IEmxEvent alarmEvent) {
            memberTableOpenWaitCompletionAlarmEvent = null;
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberTableOpenWaitCompletion, null, null, null);
            }
            else {
                dispatchHandleMemberTableOpenWaitCompletion();
            }
            // Returning false, as the connect request handler does with its no-re-arm note, leaves
            // the alarm disarmed.
            return false;
        }
    }

    /**
     * Does nothing when no alarm is armed or when the alarm already fired and cleared the field,
     * so calling unschedule twice has no extra effect.
     */
    private final class UnscheduleMemberTableOpenWaitCompletionAlarmAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (memberTableOpenWaitCompletionAlarmEvent != null) {
                dispatcher.unschedAlarmEv(memberTableOpenWaitCompletionAlarmEvent);
                memberTableOpenWaitCompletionAlarmEvent = null;
            }
            return null;
        }
    }

    /**
     * Queues the member in the context ring and arms that slot's alarm, so each connect request is
     * handed on 200 ms later, in arrival order. When all 256 slots hold pending requests, the
     * member is closed at once instead of being queued.
     */
    private final class ScheduleHandleMemberConnectRequestDispatchAlarmAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {

            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "Scheduling 'handle member connect request' dispatch...", Tracer.Level.DEBUG);
            }

            // get member from object
            StoreReplicatorMember member = (StoreReplicatorMember) object;

            // get a slot in the processing context
            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "Allocating available slot in handle member connect request context buffer...", Tracer.Level.DEBUG);
            }
            if (memberConnectRequestProcessingAlarmContexts.hasSpace()) {

                // The slot is filled and committed with write before its alarm is scheduled, so by
                // the time the alarm fires, the handler's nextRead already sees this slot.
                final long slot = memberConnectRequestProcessingAlarmContexts.nextWrite();
                if (tracer.debug) {
                    tracer.log(replicator.getTracePrefix() + "Got slot #" + slot + ".", Tracer.Level.DEBUG);
                }

                // prepare the processing context
                if (tracer.debug) {
                    tracer.log(replicator.getTracePrefix() + "Preparing context in slot...", Tracer.Level.DEBUG);
                }
                final HandleMemberConnectRequestDispatchAlarmContext ctx = memberConnectRequestProcessingAlarmContexts.get(slot);
                ctx.init(member);
                memberConnectRequestProcessingAlarmContexts.write(slot);
                dispatcher.schedAlarmEv(ctx.alarmEvent);
                if (tracer.debug) {
                    tracer.log(replicator.getTracePrefix() + "Scheduled alarm to dispatch 'handle member connect request'", Tracer.Level.DEBUG);
                }
            }
            else {
                if (tracer.debug) {
                    tracer.log(replicator.getTracePrefix() + "No slot available in handle member connect request context buffer. closing member", Tracer.Level.DEBUG);
                }
                // Closing instead of queuing means a burst of more than 256 pending connect
                // requests is refused one member at a time, and the replicator never hears of
                // those members.
                member.close();
            }
            return null;
        }
    }

    /**
     * Takes the oldest ring slot each time an alarm fires. With equal intervals and in-order
     * scheduling, the oldest slot should own this alarm; the attachment check confirms this before
     * the member is forwarded or dispatched.
     */
    private final class HandleMemberConnectRequestDispatchAlarmEventHandler implements IEmxEventHandler {
        @Override
        public final boolean onEvent(final IEmxDispatcher dispatcher, final IEmxEvent alarmEvent) {

            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "'handle member connect request' dispatch alarm has triggered.", Tracer.Level.DEBUG);
            }

            // get slot and return to indicate consuming
            long slot = memberConnectRequestProcessingAlarmContexts.nextRead();
            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "Got slot #" + slot + ".", Tracer.Level.DEBUG);
            }
            HandleMemberConnectRequestDispatchAlarmContext ctx = memberConnectRequestProcessingAlarmContexts.get(slot);
            // The slot is released whether or not the attachment matches, so a mismatch does not
            // leave the ring stuck on that slot.
            memberConnectRequestProcessingAlarmContexts.read(slot);

            // ensure context matches
            if ((HandleMemberConnectRequestDispatchAlarmContext) alarmEvent.getAttachment() == ctx) {

                // dispatch up onto worker (or detached dispatcher thread)
                final StoreReplicatorMember member = ctx.member;
                // Only the member reference travels in the ring event; the context itself is not
                // carried over.
                if (detachedDispatcher != null) {
                    publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberConnectRequest, member, null, null);
                }
                else {
                    dispatchHandleMemberConnectRequest(ctx.member);
                }
            }
            else {

                // this cannot happen
                String error = "INTERNAL ERROR: 'handle member connect request' dispatch alarm triggered in unexpected order.";
                // A mismatch means alarms fired out of slot order. It is treated as a store
                // failure through scheduleFail instead of dispatching what could be the wrong
                // member.
                tracer.log(replicator.getTracePrefix() + "INTERNAL ERROR: 'handle member connect request' dispatch alarm triggered in unexpected order.", Tracer.Level.SEVERE);
                scheduleFail(new RuntimeException("INTERNAL ERROR: 'handle member connect request' dispatch alarm triggered in unexpected order."));
            }
            return false; // no need to re-arm
        }
    }

    /**
     * The member travels as untyped data and is cast back to IStoreMember on whichever path
     * handles it.
     */
    private final class MemberHandshakeStartReadyAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberHandshakeStartReady, object, null, null);
            }
            else {
                dispatchHandleMemberHandshakeStartReady((IStoreMember) object);
            }
            return null;
        }
    }

    /**
     * Same forwarding pattern, for a member that is ready for init; the cast to IStoreMember
     * happens on the handling path.
     */
    private final class MemberInitReadyAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberInitReady, object, null, null);
            }
            else {
                dispatchHandleMemberInitReady((IStoreMember) object);
            }
            return null;
        }
    }

    /**
     * The entity is later given to handleEntityDown with the reason discovery, which tells it
     * apart from downs raised by member failure.
     */
    private final class EntityDownAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.EntityDown, object, null, null);
            }
            else {
                dispatchHandleEntityDown((IDiscoveryEntity) object);
            }
            return null;
        }
    }

    /**
     * dispatchHandleMemberFail does not check failScheduled, so member failures are still
     * processed after a store fail has been scheduled, as long as state is not Closed.
     */
    private final class MemberFailAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberFail, object, null, null);
            }
            else {
                dispatchHandleMemberFail((StoreReplicatorMember) object);
            }
            return null;
        }
    }

    /**
     * The argument is the Exception passed to scheduleFail; it reaches handleFailure unless state
     * has become Closed by then.
     */
    private final class FailAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            if (detachedDispatcher != null) {
                publishToDetachedDispatcher(DetachedDispatchCarrierEventType.Fail, object, null, null);
            }
            else {
                dispatchHandleFail((Exception) object);
            }
            return null;
        }
    }

    /**
     * Queued by close() as the final action. A failure in handleClose is logged and ignored so the
     * sequencer is still shut down, and the finally block sets Closed even if shutdown throws;
     * close() callers joined on the thread see Closed once it has exited.
     */
    private final class CloseAction implements IEmxAction<Object, Object> {
        @Override
        public final Object execute(final IEmxDispatcher dispatcher, final Object object) throws Exception {
            // The Boolean is the dispatchMemberDownEvents argument passed through close().
            try {
                replicator.handleClose((Boolean) object);
            }
            catch (Throwable e) {
                final StringBuilder sb = new StringBuilder();
                sb.append(replicator.getTracePrefix() + "store replicator close handler faulter with error ' [" + e.toString() + "]").append("\n");
                sb.append("Stack Trace:").append("\n");
                sb.append(UtlThrowable.prepareStackTrace(e));
                sb.append("Ignoring...").append("\n");
                tracer.log(sb.toString(), Tracer.Level.WARNING);
            }
            try {
                if (tracer.debug) {
                    tracer.log(replicator.getTracePrefix() + "shutting down the replicator inbound sequencer thread...", Tracer.Level.DEBUG);
                }
                inboundSequencer.shutdown();
            }
            finally {
                state = State.Closed;
            }
            return null;
        }
    }

    /**
     * One list per send. The attached list has no carrier event, while each detached send ring
     * slot owns a list that points back at that slot; sendCommitEntry uses this pointer to choose
     * between publishing the slot and sending inline.
     */
    final class MemberList {
        private final DetachedSendCarrierEvent carrierEvent;
        MemberList(final DetachedSendCarrierEvent carrierEvent) {
            this.carrierEvent = carrierEvent;
        }
        /**
         * Fixed capacity of 255 members; sendCommitEntryCore sends only to indexes 0 through
         * memberCount minus one.
         */
        final StoreReplicatorMember[] members = new StoreReplicatorMember[255];
        int memberCount;
        /**
         * Only the count is cleared. Stale member references past memberCount stay in the array
         * but are never sent to.
         */
        final void reset() {
            memberCount = 0;
        }
    }

    /**
     * Preallocated for each detached send ring slot and reused. Its fields are set by
     * getFreshReplicationMemberList and sendCommitEntry on the producing thread and read by
     * DetachedSendCarrierEventProcessor on the sender thread.
     */
    private final class DetachedSendCarrierEvent {
        private final MemberList                         memberList       = new MemberList(this);
        /**
         * Holds a copy of the serialized commit entry, so the sender reads this copy and not the
         * producer's object; created with 128.
         */
        private final IOElasticBuffer                    serializedPacket = IOElasticBuffer.create(128);
        private StoreCommitCompletionStatus completionStatus;
        private boolean commitEnd;
        /**
         * Timestamp taken after serialization; with s2w it produces a sample of preWireTs minus
         * this value.
         */
        private long postSerializeTs;
        private Stats.LatencyManager s2w;
        private long publishTs;
        /**
         * Ring sequence claimed in getFreshReplicationMemberList and published in sendCommitEntry.
         */
        private long sequence;

        /**
         * publishTs is zeroed so an event published without leg latency recording adds no latency
         * sample. With conserveMemory the buffer is reset; otherwise only its length goes to zero.
         */
        final void reset() {
            publishTs = 0;
            memberList.reset();
            if (Config.conserveMemory()) {
                this.serializedPacket.reset();
            }
            else {
                this.serializedPacket.setLength(0);
            }
        }
    }

    private final class DetachedSendCarrierEventFactory implements EventFactory<DetachedSendCarrierEvent> {
        @Override
        public final DetachedSendCarrierEvent newInstance() {
            return new DetachedSendCarrierEvent();
        }
    }

    /**
     * Runs on the detached sender thread. Passing a null packet makes sendCommitEntryCore send the
     * copied serialized bytes, and the finally block resets the slot even after a failure, so the
     * next producer gets an empty member list.
     */
    private final class DetachedSendCarrierEventProcessor implements EventHandler<DetachedSendCarrierEvent> {
        @Override
        public final void onEvent(final DetachedSendCarrierEvent event, final long sequence, final boolean endOfBatch) throws Exception {
            try {
                // publishTs is set only when leg latencies are recorded; zero means no
                // publish-to-process sample is taken.
                if (event.publishTs > 0) {
                    stats.dso2p.add(UtlTime.now() - event.publishTs);
                }
                sendCommitEntryCore(
                        null,
                        event.serializedPacket,
                        event.memberList,
                        event.completionStatus,
                        event.commitEnd,
                        event.postSerializeTs, event.s2w);
            }
            catch (Throwable e) {
                // Any Throwable other than a member link failure becomes a fatal store error. From
                // this thread onFatalError always takes the scheduleFail path, because the sender
                // thread is never the one getInboundDispatcherThread returns.
                onFatalError(e);
            }
            finally {
                event.reset();
            }
        }
    }

    /**
     * Applies the configured sender CPU affinity mask before running the disruptor's consumer
     * loop.
     */
    private final class DetachedSendCarrierEventProcessorThread extends Thread {

        private final Runnable r;

        DetachedSendCarrierEventProcessorThread(final String name, final Runnable r) {
            setDaemon(true);
            setName(name);
            this.r = r;
        }

        @Override
        public final void run() {
            UtlThread.setCPUAffinityMask(detachedSenderCpuAffinityMask);
            r.run();
        }
    }

    /**
     * Records the created thread in detachedSender. isDetachedSend, the capacity accessors and
     * getFreshReplicationMemberList all depend on that field, so they report no detached sender
     * until the disruptor has created this thread, and again after close clears it.
     */
    private final class DetachedSendCarrierEventProcessorThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(final Runnable r) {
            return detachedSender = new DetachedSendCarrierEventProcessorThread(
                    "X-ODS-StoreReplicatorSender-" + replicator.getStoreName() + "-" + replicator.getMemberName(), r);
        }
    }

    /**
     * One value per kind of forwarded event. MemberPacket is the only one whose payload is a
     * copied packet plus its member; the others carry a single object or nothing.
     */
    private enum DetachedDispatchCarrierEventType {
        EntityUp,
        MemberTableOpenWaitCompletion,
        MemberConnectRequest,
        MemberHandshakeStartReady,
        MemberInitReady,
        MemberPacket,
        MemberFail,
        EntityDown,
        Fail
    };

    /**
     * Preallocated for each detached dispatch ring slot. data carries object references, while
     * packet owns a private buffer into which publishToDetachedDispatcher copies inbound bytes.
     */
    private final class DetachedDispatchCarrierEvent {
        private DetachedDispatchCarrierEventType       type;
        private Object data;
        private final IOBufferPacket                   packet       = new IOBufferPacket();
        private StoreReplicatorMember packetMember;
        private long publishTs;

        /**
         * type and packetMember are not cleared, because each publish overwrites both. With
         * conserveMemory the packet buffer is disposed so idle slots hold no buffer, and the next
         * packet publish gets a new one through ensureCapacity.
         */
        final void reset() {
            this.publishTs = 0;
            this.data = null;
            if (this.packet.buf != null && Config.conserveMemory()) {
                this.packet.buf.dispose();
                this.packet.buf = null;
            }
            this.packet.length = this.packet.offset = 0;
            this.packet.ioTs = 0;
        }
    }

    private final class DetachedDispatchCarrierEventFactory implements EventFactory<DetachedDispatchCarrierEvent> {
        @Override
        public final DetachedDispatchCarrierEvent newInstance() {
            return new DetachedDispatchCarrierEvent();
        }
    }

    /**
     * Runs on the detached dispatcher thread, which getInboundDispatcherThread then returns, so
     * onFatalError called here invokes handleFailure directly instead of scheduling a fail.
     */
    private final class DetachedDispatchCarrierEventProcessor implements EventHandler<DetachedDispatchCarrierEvent> {
        @Override
        public final void onEvent(final DetachedDispatchCarrierEvent event, final long sequence, final boolean endOfBatch) throws Exception {
            try {
                if (event.publishTs > 0) {
                    stats.ddo2p.add(UtlTime.now() - event.publishTs);
                }
                // Each case calls the same dispatch method the sequencer would call inline, so the
                // failScheduled and Closed checks apply on this thread as well.
                switch (event.type) {
                case EntityUp:
                    dispatchHandleEntityUp((IDiscoveryEntity) event.data);
                    break;

                case MemberTableOpenWaitCompletion:
                    dispatchHandleMemberTableOpenWaitCompletion();
                    break;

                case MemberConnectRequest:
                    dispatchHandleMemberConnectRequest((StoreReplicatorMember) event.data);
                    break;

                case MemberHandshakeStartReady:
                    dispatchHandleMemberHandshakeStartReady((IStoreMember) event.data);
                    break;

                case MemberInitReady:
                    dispatchHandleMemberInitReady((IStoreMember) event.data);
                    break;

                case MemberPacket:
                    dispatchHandleMemberPacket(event.packetMember, event.packet);
                    break;

                case MemberFail:
                    dispatchHandleMemberFail((StoreReplicatorMember) event.data);
                    break;

                case EntityDown:
                    dispatchHandleEntityDown((IDiscoveryEntity) event.data);
                    break;

                case Fail:
                    dispatchHandleFail((Exception) event.data);
                    break;

                // An unknown type throws InternalError, which the catch below turns into a fatal
                // store error.
                default:
                    throw new InternalError("unknown detached dispatch event type '" + event.type + "'");
                }
            }
            catch (Throwable e) {
                onFatalError(e);
            }
            finally {
                // Reset runs even after a failure, so the slot drops its data reference and, when
                // conserving memory, its buffer.
                event.reset();
            }
        }
    }

    /**
     * Applies the configured dispatcher CPU affinity mask before running the disruptor's consumer
     * loop.
     */
    private final class DetachedDispatchCarrierEventProcessorThread extends Thread {

        private final Runnable r;

        DetachedDispatchCarrierEventProcessorThread(final String name, final Runnable r) {
            setDaemon(true);
            setName(name);
            this.r = r;
        }

        @Override
        public final void run() {
            UtlThread.setCPUAffinityMask(detachedDispatcherCpuAffinityMask);
            r.run();
        }
    }

    /**
     * Records the thread in detachedDispatcher. Every forwarding action and onPacket publishes to
     * the ring only while this field is non-null, and close sets it back to null after the thread
     * has stopped.
     */
    private final class DetachedDispatchCarrierEventProcessorThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(final Runnable r) {
            return detachedDispatcher = new DetachedDispatchCarrierEventProcessorThread(
                    "X-ODS-StoreReplicatorDispatcher-" + replicator.getStoreName() + "-" + replicator.getMemberName(), r);
        }

    }

    /**************************************************************************
     * members
     */

    private final AtomicBoolean                             closeInitiated                                        = new AtomicBoolean();
    /**
     * Cached from the replicator; dso2p and ddo2p receive the publish-to-process latencies of the
     * two rings.
     */
    private final StoreReplicatorStats                      stats;
    private final StoreReplicator                           replicator;

    // inbound sequencer
    private final InboundSequencerThread                    inboundSequencer;

    // actions
    private final EntityUpAction                            entityUpAction;
    /**
     * All actions and handlers are created once and reused for every invoke, so scheduling
     * allocates no action objects.
     */
    private final MemberInitReadyAction                     memberInitReadyAction;
    private final ScheduleMemberTableOpenWaitCompletionAlarmAction scheduleMemberTableOpenWaitCompletionAlarmAction;
    private final MemberTableOpenWaitCompletionAlarmEventHandler memberTableOpenWaitCompletionAlarmEventHandler;
    private final UnscheduleMemberTableOpenWaitCompletionAlarmAction unscheduleMemberTableOpenWaitCompletionAlarmAction;
    private final ScheduleHandleMemberConnectRequestDispatchAlarmAction scheduleHandleMemberConnectRequestDispatchAlarmAction;
    private final HandleMemberConnectRequestDispatchAlarmEventHandler handleMemberConnectRequestDispatchAlarmEventHandler;
    private final MemberHandshakeStartReadyAction           memberHandshakeStartReadyAction;
    private final EntityDownAction                          entityDownAction;
    private final MemberFailAction                          memberFailAction;
    private final FailAction                                failAction;
    private final CloseAction                               closeAction;

    // alarms
    private IEmxAlarmEvent memberTableOpenWaitCompletionAlarmEvent;
    /**
     * Holds up to 256 member connect requests waiting for their dispatch alarm, in arrival order.
     * The sequencer's schedule action writes to it, the alarm handler reads from it, and run()
     * drains it when the thread ends.
     */
    private final UtlConcurrentRingBuffer<HandleMemberConnectRequestDispatchAlarmContext> memberConnectRequestProcessingAlarmContexts;

    // attached members
    private final MemberList                          attachedSendMemberList;

    // detached sender
    private final boolean recordLegLatencies;
    /**
     * Text forms of the detached send ring's producer type and wait strategy, or N/A when detached
     * send is off; used only by the accessors.
     */
    private final String detachedSendClaimStrategyStr;
    private final String detachedSendWaitStrategyStr;
    private final Disruptor<DetachedSendCarrierEvent> detachedSendDisruptor;
    private final RingBuffer<DetachedSendCarrierEvent> detachedSendRingBuffer;
    /**
     * Zero when detached send is off. Otherwise it is parsed from senderCpuAffinityMask,
     * defaulting to the platform default mask, and the sender thread applies it.
     */
    private final long                                detachedSenderCpuAffinityMask;
    /**
     * Null until the send disruptor creates its thread and null again after close; this field
     * alone decides whether sends are detached.
     */
    private Thread                                    detachedSender;

    // detached dispatcher
    private final String detachedDispatchClaimStrategyStr;
    private final String detachedDispatchWaitStrategyStr;
    private final Disruptor<DetachedDispatchCarrierEvent> detachedDispatchDisruptor;
    private final RingBuffer<DetachedDispatchCarrierEvent> detachedDispatchRingBuffer;
    /**
     * Zero when detached dispatch is off; otherwise parsed from dispatcherCpuAffinityMask and
     * applied by the dispatch thread.
     */
    private final long                                    detachedDispatcherCpuAffinityMask;
    /**
     * Null until the dispatch disruptor creates its thread and null again after close; the actions
     * check it on every event to choose between publishing and calling the replicator.
     */
    private Thread                                        detachedDispatcher;

    // internal packets
    private final PktPacket                           memberConnectRequestPacket;
    /**
     * Each internal packet is deserialized into again for every inbound packet of its body type,
     * so any reference the replicator keeps would see the next packet's contents.
     */
    private final PktPacket                           memberConnectReplyPacket;
    private final PktPacket                           primaryHelloPacket;
    private final PktPacket                           backupHelloPacket;
    private final PktPacket                           backupInitStartPacket;
    private final PktPacket                           backupInitEndPacket;
    private final PktPacket                           objectRemovePacket;
    private final PktPacket                           commitAckPacket;
    private final PktPacket                           dataPacket;

    // state
    private volatile State                                state;
    /**
     * Volatile because scheduleFail sets it from any thread while the dispatch methods read it on
     * the sequencer or detached dispatcher thread. It is never cleared once set, and from then on
     * most dispatch methods drop their events.
     */
    private volatile boolean                              failScheduled;

    /*************************************************************************
     * constructor
     */

    StoreReplicatorEventSequencer(final StoreReplicator replicator) throws Exception {
        super(null);

        // set replicator
        this.replicator = replicator;

        // Cache stats
        this.stats = this.replicator.getStats();

        // cache leg latencies recording flag
        this.recordLegLatencies = replicator.getBinding().recordLegLatencies;

        // create dispatcher
        this.inboundSequencer = new InboundSequencerThread();

        // allocate actions
        this.entityUpAction = new EntityUpAction();
        this.memberInitReadyAction = new MemberInitReadyAction();
        this.scheduleMemberTableOpenWaitCompletionAlarmAction = new ScheduleMemberTableOpenWaitCompletionAlarmAction();
        this.memberTableOpenWaitCompletionAlarmEventHandler = new MemberTableOpenWaitCompletionAlarmEventHandler();
        this.unscheduleMemberTableOpenWaitCompletionAlarmAction = new UnscheduleMemberTableOpenWaitCompletionAlarmAction();
        this.scheduleHandleMemberConnectRequestDispatchAlarmAction = new ScheduleHandleMemberConnectRequestDispatchAlarmAction();
        this.handleMemberConnectRequestDispatchAlarmEventHandler = new HandleMemberConnectRequestDispatchAlarmEventHandler();
        this.memberHandshakeStartReadyAction = new MemberHandshakeStartReadyAction();
        this.entityDownAction = new EntityDownAction();
        this.memberFailAction = new MemberFailAction();
        this.failAction = new FailAction();
        this.closeAction = new CloseAction();

        // allocate member connect request processing context
        this.memberConnectRequestProcessingAlarmContexts = UtlConcurrentRingBuffer.<HandleMemberConnectRequestDispatchAlarmContext>create(256, new HandleMemberConnectRequestDispatchAlarmContextFactory());

        // allocate attached member lists
        this.attachedSendMemberList = new MemberList(null);

        // check for detached sender
        boolean detachedSend = false;
        // Boolean.parseBoolean treats anything other than true, ignoring case, as false, so this
        // catch only sees failures from reading the descriptor.
        try {
            detachedSend = Boolean.parseBoolean(replicator.getDescriptor().getProperty("detachedSend", "false"));
        }
        catch(final Exception e) {
            tracer.log(replicator.getTracePrefix() + "failed to parse 'detachedSend' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
            throw new OdsException(e);
        }
        // The send ring and its thread factory are built only when detachedSend is true; the
        // sender thread itself appears once open() starts the disruptor.
        if (detachedSend) {

            // check queue depth
            int queueDepth;
            try {
                // The ring size defaults to 1024. A non-numeric value raises
                // NumberFormatException, which is logged and rethrown as OdsException, so
                // construction fails.
                queueDepth = Integer.parseInt(replicator.getDescriptor().getProperty("senderQueueDepth", "1024"));
            }
            catch(final Exception e) {
                tracer.log(replicator.getTracePrefix() + "failed to parse 'senderQueueDepth' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
                throw new OdsException(e);
            }

            // create disruptor
            final ProducerType producerType = ProducerType.SINGLE;
            this.detachedSendClaimStrategyStr = UtlDisruptor.toProducerTypeStr(producerType);
            final WaitStrategy waitStrategy = UtlDisruptor.getWaitStrategy(replicator.getDescriptor().getProperty("senderQueueWaitStrategy", null), true);
            this.detachedSendWaitStrategyStr = UtlDisruptor.waitStrategyToStr(waitStrategy);
            // One consumer, DetachedSendCarrierEventProcessor, runs on the thread made by
            // DetachedSendCarrierEventProcessorThreadFactory.
            this.detachedSendDisruptor = UtlDisruptor.<DetachedSendCarrierEvent>createSingleConsumerDisruptor(
                    new DetachedSendCarrierEventFactory(), queueDepth, new DetachedSendCarrierEventProcessorThreadFactory(),
                    producerType, waitStrategy, new DetachedSendCarrierEventProcessor());
            this.detachedSendRingBuffer = this.detachedSendDisruptor.getRingBuffer();

            this.detachedSenderCpuAffinityMask = UtlThread.parseAffinityMask(replicator.getDescriptor().getProperty("senderCpuAffinityMask", UtlThread.getDefaultCPUAffinityMask()));
        }
        else {
            // With detached send off, the disruptor and ring stay null, and the accessors report
            // -1 because detachedSender is never set.
            this.detachedSenderCpuAffinityMask = 0;
            this.detachedSendClaimStrategyStr = "N/A";
            this.detachedSendWaitStrategyStr = "N/A";
            this.detachedSendDisruptor = null;
            this.detachedSendRingBuffer = null;
        }

        // check for detached dispatcher
        boolean detachedDispatch = false;
        try {
            detachedDispatch = Boolean.parseBoolean(replicator.getDescriptor().getProperty("detachedDispatch", "false"));
        }
        catch(final Exception e) {
            tracer.log(replicator.getTracePrefix() + "failed to parse 'detachedDispatch' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
            throw new OdsException(e);
        }
        // Built the same way as the send ring but from the dispatcher-prefixed properties, with
        // DetachedDispatchCarrierEventProcessor as the consumer.
        if (detachedDispatch) {

            // check queue depth
            int queueDepth;
            try {
                queueDepth = Integer.parseInt(replicator.getDescriptor().getProperty("dispatcherQueueDepth", "1024"));
            }
            catch(final Exception e) {
                tracer.log(replicator.getTracePrefix() + "failed to parse 'dispatcherQueueDepth' configuration parameter from descriptor [" + e.toString() + "].", Tracer.Level.SEVERE);
                throw new OdsException(e);
            }

            // create disruptor
            final ProducerType producerType = ProducerType.SINGLE;
            // SINGLE producer here too: publishToDetachedDispatcher must not run on two threads at
            // once. Its callers are the sequencer's forwarding actions and alarm handlers, plus
            // onPacket.
            this.detachedDispatchClaimStrategyStr = UtlDisruptor.toProducerTypeStr(producerType);
            final WaitStrategy waitStrategy =
                    UtlDisruptor.getWaitStrategy(replicator.getDescriptor().getProperty("dispatcherQueueWaitStrategy", null), true);
            this.detachedDispatchWaitStrategyStr = UtlDisruptor.waitStrategyToStr(waitStrategy);
            this.detachedDispatchDisruptor = UtlDisruptor.<DetachedDispatchCarrierEvent>createSingleConsumerDisruptor(
                    new DetachedDispatchCarrierEventFactory(), queueDepth, new DetachedDispatchCarrierEventProcessorThreadFactory(),
                    producerType, waitStrategy, new DetachedDispatchCarrierEventProcessor());
            this.detachedDispatchRingBuffer = this.detachedDispatchDisruptor.getRingBuffer();

            this.detachedDispatcherCpuAffinityMask = UtlThread.parseAffinityMask(replicator.getDescriptor().getProperty("dispatcherCpuAffinityMask", UtlThread.getDefaultCPUAffinityMask()));
        }
        else {
            // With detached dispatch off, the actions call the replicator on the sequencer thread.
            this.detachedDispatcherCpuAffinityMask = 0;
            this.detachedDispatchClaimStrategyStr = "N/A";
            this.detachedDispatchWaitStrategyStr = "N/A";
            this.detachedDispatchDisruptor = null;
            this.detachedDispatchRingBuffer = null;
        }


        // allocate internal packets
        this.memberConnectRequestPacket = PktFactory.getInstance().createPacket(756);
        this.memberConnectReplyPacket = PktFactory.getInstance().createPacket(757);
        this.primaryHelloPacket = PktFactory.getInstance().createPacket(762);
        this.backupHelloPacket = PktFactory.getInstance().createPacket(763);
        this.backupInitStartPacket = PktFactory.getInstance().createPacket(779);
        this.backupInitEndPacket = PktFactory.getInstance().createPacket(778);
        this.objectRemovePacket = PktFactory.getInstance().createPacket(759);
        this.commitAckPacket = PktFactory.getInstance().createPacket(761);
        this.dataPacket = PktFactory.getInstance().createPacket(257);

        // set state
        this.state = State.Init;

        // trace
        if (tracer.debug) {
            tracer.log(replicator.getTracePrefix() + "created replicator event sequencer...", Tracer.Level.DEBUG);
        }
    }

    /*************************************************************************
     * utilities
     */

    private final IllegalStateException prepareStateValidationErrorException() {
        // Builds, but does not throw, the exception that describes the current state; callers
        // throw it. For example, scheduleEntityUp before open() throws 'sequencer has not been
        // opened', and a second open() throws 'sequencer is open'.
        switch (this.state) {
        case Init:
            return new IllegalStateException("sequencer has not been opened");
        case Open:
            return new IllegalStateException("sequencer is open");
        case Closed:
            return new IllegalStateException("sequencer is closed");
        default:
            throw new InternalError("Unknown state!!");
        }
    }

    /**
     * Logs the cause with its stack trace, wraps it in OdsFatalException unless it already is one,
     * and routes it by thread. On the inbound dispatcher thread the replicator is failed at once;
     * on any other thread a fail action is scheduled through the sequencer.
     */
    private final void onFatalError(final Throwable cause) {
        final StringBuilder sb = new StringBuilder();
        sb.append(replicator.getTracePrefix() + "store replicator event sequencer encountered fatal exception ' [" + cause.toString() + "]")
                .append("\n");
        sb.append("Stack Trace:").append("\n");
        sb.append(UtlThrowable.prepareStackTrace(cause));
        sb.append("Shutting down store...").append("\n");
        tracer.log(sb.toString(), Tracer.Level.SEVERE);
        final OdsFatalException e =
                cause instanceof OdsFatalException ? ((OdsFatalException) cause) : new OdsFatalException(
                        cause);
        if (Thread.currentThread() == getInboundDispatcherThread()) {
            this.replicator.handleFailure(e);
        }
        else {
            // scheduleFail also sets failScheduled, so events queued before the fail action runs
            // are dropped.
            scheduleFail(e);
        }
    }

    /**
     * Claims the next ring slot, fills it and publishes it. next() waits for a free slot when the
     * consumer is behind, so a full ring holds up the publishing thread instead of losing events.
     */
    private final void publishToDetachedDispatcher(final DetachedDispatchCarrierEventType eventType, final Object eventData, final IOBufferPacket packet, final StoreReplicatorMember packetMember) {
        final long sequence = detachedDispatchRingBuffer.next();
        final DetachedDispatchCarrierEvent carrierEvent = detachedDispatchRingBuffer.get(sequence);
        carrierEvent.type = eventType;
        carrierEvent.data = eventData;
        // Packet bytes are copied because the ring event is handled later, on another thread.
        // Example: offset 40 and length 300 ensure a slot buffer of 300 bytes and copy source
        // bytes 40 through 339 to 0 through 299; the slot's offset stays 0 from reset.
        if (packet != null && packet.length > 0) {
            carrierEvent.packet.buf = IOBuffer.ensureCapacity(carrierEvent.packet.buf, packet.length, false);
            packet.buf.getTo(packet.offset, carrierEvent.packet.buf, 0, carrierEvent.packet.length = packet.length);
            carrierEvent.packet.ioTs = packet.ioTs;
        }
        else {
            // Events without a packet, and empty packets, carry length 0.
            carrierEvent.packet.length = 0;
        }
        carrierEvent.packetMember = packetMember;
        // Without leg latency recording, publishTs stays 0 from reset and the consumer skips its
        // latency sample.
        if (recordLegLatencies) {
            carrierEvent.publishTs = UtlTime.now();
        }
        detachedDispatchRingBuffer.publish(sequence);
    }

    /*************************************************************************
     * runtime implementation
     */

    private final void dispatchHandleEntityUp(final IDiscoveryEntity entity) {
        // Events are dropped once a fail is scheduled or the sequencer has closed. The other
        // dispatch methods use the same two checks, except member fail and fail, which check only
        // Closed.
        if (failScheduled) return;
        if (state != State.Closed) {
            this.replicator.handleEntityUp(entity);
        }
    }

    private final void dispatchHandleMemberTableOpenWaitCompletion() {
        if (failScheduled) return;
        if (state != State.Closed) {
            this.replicator.handleMemberTableOpenWaitCompletion();
        }
    }

    /**
     * Every path ends with the member either handed to the replicator or closed. It is closed when
     * dropped because of a scheduled fail or the Closed state, and also when the handler throws.
     */
    private final void dispatchHandleMemberConnectRequest(final StoreReplicatorMember member) {
        if (!failScheduled && state != State.Closed) {
            try {
                this.replicator.handleMemberConnectRequest(member);
            }
            catch(final Exception failure) {
                tracer.log("Received exception on processing of member connect request\n" + UtlThrowable.prepareStackTrace(failure)
                        + "\nClosing member...", Tracer.Level.WARNING);
                member.close();
            }
        }
        else {
            member.close();
        }
    }

    private final void dispatchHandleMemberHandshakeStartReady(final IStoreMember member) {
        if (failScheduled) return;
        if (state != State.Closed) {
            this.replicator.handleMemberHandshakeStartReady(member);
        }
    }

    private final void dispatchHandleMemberInitReady(final IStoreMember member) {
        if (failScheduled) return;
        if (state != State.Closed) {
            this.replicator.handleMemberInitReady(member);
        }
    }

    private final void dispatchHandleEntityDown(final IDiscoveryEntity entity) {
        if (failScheduled) return;
        if (state != State.Closed) {
            this.replicator.handleEntityDown(entity, "discovery");
        }
    }

    /**
     * Reads the flags of the packet's ODS subheader straight from native memory. Example: flags
     * 0xC1 masked with 0x80 give 0x80, so it is an init entry; 0x41 gives 0, so it is a commit
     * entry. A missing subheader raises EPktCorruptException, which ends up in onFatalError.
     */
    private final boolean isInitEntry(final StoreReplicatorMember member, final IOBufferPacket packet) {
        long addr = packet.buf.getNativeAddress();
        // locate the ODS subheader (id 7) and test its init entry flag
        int eoffset = PktHeader.getSubheaderOffset(addr, packet.offset, 7);
        if (eoffset >= 0) {
            return (PktSubheaderODS.getFlags(addr, eoffset) & 0x80) == 0x80;
        }
        throw new EPktCorruptException("corrupt packet [no ODS subheader]");
    }

    /**
     * Packets are routed first by member state, then by the body type read from the header. An
     * Init member may send only the three body types listed, and anything else fails the member.
     * An Open member's packets go to the matching replicator handler. Packets for a member in any
     * other state are logged and discarded.
     */
    private final void dispatchHandleMemberPacket(final StoreReplicatorMember member, final IOBufferPacket packet) throws Exception {
        if (failScheduled) return;
        if (state != State.Closed) {
            switch (member.getState()) {
            case Init:
                switch (PktHeader.getBodyType(packet.buf, packet.offset)) {

                case 756:
                    // Deserializing into the preallocated packet overwrites its previous contents,
                    // and the replicator receives that shared instance.
                    this.memberConnectRequestPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handleMemberConnectRequest(member, this.memberConnectRequestPacket);
                    break;

                case 757:
                    this.memberConnectReplyPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handleMemberConnectReply(member, this.memberConnectReplyPacket);
                    break;

                case 762:
                    this.primaryHelloPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handlePrimaryHello(member, this.primaryHelloPacket);
                    break;

                default:
                    tracer.log(replicator.getTracePrefix() + "received packet with body type '"
                            + PktHeader.getBodyType(packet.buf, packet.offset) + "' before member is opened. Fatal error. Failing member...",
                            Tracer.Level.WARNING);
                    // Only this member is failed; the store itself keeps running.
                    member.fail(new Exception("received packet with body type '"
                            + PktHeader.getBodyType(packet.buf, packet.offset) + "' that is not permissible in Init state"));
                    break;
                }
                break;

            case Open:

                // handle packet depending on body type
                switch (PktHeader.getBodyType(packet.buf, packet.offset)) {

                // Object removals and generic data packets are both split by the ODS init flag.
                // Init entries go to handleInitEntry without a timestamp, and commit entries go to
                // handleCommitEntry with the packet's I/O timestamp.
                case 759:
                    this.objectRemovePacket.deserialize(packet.buf, packet.offset, true, true);
                    if (isInitEntry(member, packet)) {
                        this.replicator.handleInitEntry(member, this.objectRemovePacket);
                    }
                    else {
                        this.replicator.handleCommitEntry(member, this.objectRemovePacket, packet.ioTs);
                    }
                    break;

                case 761:
                    this.commitAckPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handleCommitAck(member, this.commitAckPacket, packet.ioTs);
                    break;

                case 762:
                    this.primaryHelloPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handlePrimaryHello(member, this.primaryHelloPacket);
                    break;

                case 763:
                    this.backupHelloPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handleBackupHello(member, this.backupHelloPacket);
                    break;

                case 778:
                    this.backupInitEndPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handleInitComplete(member, this.backupInitEndPacket);
                    break;

                case 779:
                    this.backupInitStartPacket.deserialize(packet.buf, packet.offset, true, true);
                    this.replicator.handleInitStart(member, this.backupInitStartPacket);
                    break;

                // Every body type without its own case ends up here and is treated as a data
                // entry.
                default:
                    this.dataPacket.deserialize(packet.buf, packet.offset, true, true);
                    if (isInitEntry(member, packet)) {
                        this.replicator.handleInitEntry(member, this.dataPacket);
                    }
                    else {
                        this.replicator.handleCommitEntry(member, this.dataPacket, packet.ioTs);
                    }
                    break;
                }
                break;

            // Covers any member state other than Init and Open; the packet is dropped without
            // failing anything.
            default:
                tracer.log(replicator.getTracePrefix() + "received packet after member '" + member.getName()
                        + "' has closed or failed. Discarding packet...", Tracer.Level.WARNING);
                break;
            }
        }
    }

    /**
     * A failed member with a discovery entity is taken down as that entity with the reason
     * memberFail; a member without an entity is simply closed.
     */
    private final void dispatchHandleMemberFail(final StoreReplicatorMember member) {
        if (state != State.Closed) {
            if (member.getEntity() != null) {
                this.replicator.handleEntityDown(member.getEntity(), "memberFail");
            }
            else {
                member.close();
            }
        }
    }

    /**
     * Does not check failScheduled, which scheduleFail set before queuing the action that leads
     * here.
     */
    private final void dispatchHandleFail(final Exception e) {
        if (state != State.Closed) {
            this.replicator.handleFailure(e);
        }
    }

    /**
     * Entry point for inbound member packets, running on the calling thread. With detached
     * dispatch the packet bytes are copied into the ring and handled on the dispatcher thread;
     * otherwise they are handled before return. Either way the caller's buffer is needed only for
     * the duration of this call.
     */
    final void onPacket(final StoreReplicatorMember member, final IOBufferPacket packet) {
        try {
            try {
                if (detachedDispatcher != null) {
                    publishToDetachedDispatcher(DetachedDispatchCarrierEventType.MemberPacket, null, packet, member);
                }
                else {
                    dispatchHandleMemberPacket(member, packet);
                }
            }
            catch (Exception e) {
                tracer.log(replicator.getTracePrefix() + "failure in processing inbound packet [" + e.toString() + "].", Tracer.Level.WARNING);
                // Exceptions are logged as warnings and rethrown to the outer catch, which also
                // catches Errors, so any failure while handling a packet becomes a fatal store
                // error. A packet with no ODS subheader, for example, is logged here and then
                // passed to onFatalError.
                throw e;
            }
        }
        catch (Throwable e) {
            onFatalError(e);
        }
    }


    /**
     * Sends one commit entry to each listed member, from the inline packet when packet is non-null
     * and otherwise from the serialized copy. A link exception fails only that member and the loop
     * goes on; any other exception propagates to the caller.
     */
    private final void sendCommitEntryCore(final PktPacket packet, final IOElasticBuffer serializedPacket, final MemberList memberList, final StoreCommitCompletionStatus completionStatus, final boolean commitEnd, final long postSerializeTs, final Stats.LatencyManager s2w) {
        // preWireTs keeps the value from the last member whose send returned. Example: with three
        // members where the third throws a link exception, the second member's timestamp is kept.
        // With zero members it stays 0, and no completion timestamp or latency is recorded.
        long preWireTs = 0;
        for (int i = 0; i < memberList.memberCount; i++) {
            try {
                if (packet != null) {
                    preWireTs = memberList.members[i].sendCommitEntry(packet, commitEnd);
                }
                else {
                    preWireTs = memberList.members[i].sendCommitEntry(serializedPacket, commitEnd);
                }
            }
            catch (final EStoreReplicatorMemberLinkException e) {
                tracer.log(
                        this.replicator.getTracePrefix() + "failure in sending commit entry [cause=" + (e.getMessage() != null ? e.getMessage() : e.toString())
                                + "] to member '" + memberList.members[i].getName() + "'. failing member...",
                        Tracer.Level.SEVERE);
                memberList.members[i].fail(e);
            }
        }
        if (completionStatus != null && preWireTs > 0) {
            completionStatus.getCompletionEvent().setPreWireTs(preWireTs);
            if (s2w != null && postSerializeTs > 0) {
                // s2w receives preWireTs minus postSerializeTs; for example, 5200 minus 5000 adds
                // 200 in the timestamps' own units.
                s2w.add(preWireTs - postSerializeTs);
            }
        }
    }

    /*************************************************************************
     * accessors
     */

    final boolean isDetachedSend() {
        // True only from the moment the send disruptor creates its thread until close clears
        // detachedSender, not merely whenever detached send is configured.
        return detachedSender != null;
    }

    /**
     * Returns -1 when there is no sender thread; otherwise returns the ring size, such as the
     * default 1024.
     */
    final int getDetachedSendDisruptorCapacity() {
        return detachedSender != null ? detachedSendRingBuffer.getBufferSize() : -1;
    }

    /**
     * Free slots in the send ring, narrowed to int; -1 when there is no sender thread.
     */
    final int getDetachedSendDisruptorRemaining() {
        return detachedSender != null ? (int) detachedSendRingBuffer.remainingCapacity() : -1;
    }

    final String getDetachedSendDisruptorClaimStrategy() {
        return detachedSendClaimStrategyStr;
    }

    final String getDetachedSendDisruptorWaitStrategy() {
        return detachedSendWaitStrategyStr;
    }

    /**
     * Follows the same rule as isDetachedSend, applied to the dispatch thread.
     */
    final boolean isDetachedDispatch() {
        return detachedDispatcher != null;
    }

    final int getDetachedDispatchDisruptorCapacity() {
        return detachedDispatcher != null ? detachedDispatchRingBuffer.getBufferSize() : -1;
    }

    final int getDetachedDispatchDisruptorRemaining() {
        return detachedDispatcher != null ? (int) detachedDispatchRingBuffer.remainingCapacity() : -1;
    }

    final String getDetachedDispatchDisruptorClaimStrategy() {
        return detachedDispatchClaimStrategyStr;
    }

    final String getDetachedDispatchDisruptorWaitStrategy() {
        return detachedDispatchWaitStrategyStr;
    }

    /**
     * Read without locking; state is volatile, so callers see the latest transition, though it can
     * change right after the read.
     */
    final State getState() {
        return state;
    }

    /*************************************************************************
     * operations
     */

    final void open() {

        // Allowed only from Init. The disruptors are started before the sequencer thread, so their
        // consumers are running before the first action can forward events to them.
        if (tracer.debug) {
            tracer.log(replicator.getTracePrefix() + "opening event sequencer...", Tracer.Level.DEBUG);
        }

        // fire on state
        if (state == State.Init) {

            // start disruptors
            if (detachedSendDisruptor != null) {
                detachedSendDisruptor.start();
            }
            if (detachedDispatchDisruptor != null) {
                detachedDispatchDisruptor.start();
            }

            // start dispatcher
            final InboundSequencerThread.StartCoordinator startCoordinator = inboundSequencer.startCoordinator();
            // The sequencer thread is started, and this thread then waits on the start coordinator
            // until run() has made its owner call and signalled. The loop on isStarted covers
            // spurious wakeups; interrupts are swallowed and the wait is retried, and Open is set
            // only afterwards.
            inboundSequencer.start();

            // wait for start to complete
            synchronized(inboundSequencer.startCoordinator) {
                while(!startCoordinator.isStarted) {
                    try {inboundSequencer.startCoordinator.wait();} catch(final InterruptedException e) {}
                }
            }

            // set state
            state = State.Open;
        }
        else {
            // In Open or Closed, open() throws that state's IllegalStateException instead of
            // restarting.
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * Returns the thread on which replicator handlers run: the detached dispatcher when it exists,
     * otherwise the sequencer. onFatalError compares the current thread with it to choose between
     * failing at once and scheduling a fail.
     */
    final Thread getInboundDispatcherThread() {
        return detachedDispatcher != null ? detachedDispatcher : inboundSequencer;
    }

    /**
     * The inbound sequencer's dispatcher. Member links are attached to it, so that their packets
     * reach onPacket on the inbound sequencer thread.
     */
    final IEmxDispatcher getInboundDispatcher() {
        return inboundSequencer.dispatcher;
    }

    /**
     * Each schedule method follows this pattern. In Open it hands its preallocated action and
     * argument to the sequencer with flags 0; in any other state it throws that state's
     * IllegalStateException.
     */
    final void scheduleEntityUp(final IDiscoveryEntity entity) throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.entityUpAction, entity, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * The wait time becomes the alarm interval; if an alarm is already armed, the new value is
     * ignored.
     */
    final void scheduleMemberTableOpenWaitCompletion(final int memberTableOpenWaitTime) throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.scheduleMemberTableOpenWaitCompletionAlarmAction, memberTableOpenWaitTime, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * Disarms a pending member table wait alarm so its completion is never dispatched; does
     * nothing when no alarm is armed.
     */
    final void unscheduleMemberTableOpenWaitCompletion() throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.unscheduleMemberTableOpenWaitCompletionAlarmAction, null, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * The member is handed on once the 200 ms connect request alarm fires, or closed at once when
     * 256 requests are already pending.
     */
    final void scheduleHandleMemberConnectRequestDispatch(final StoreReplicatorMember member) throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.scheduleHandleMemberConnectRequestDispatchAlarmAction, member, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    final void scheduleMemberHandshakeStartReady(final IStoreMember member) throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.memberHandshakeStartReadyAction, member, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    final void scheduleMemberInitReady(final IStoreMember member) throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.memberInitReadyAction, member, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * The replicator later receives this entity with the reason discovery.
     */
    final void scheduleEntityDown(final IDiscoveryEntity entity) throws Exception {
        if (state == State.Open) {
            inboundSequencer.invoke(this.entityDownAction, entity, 0);
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * An invoke failure is turned into an unchecked InternalError, so callers have no checked
     * exception to handle.
     */
    final void scheduleMemberFail(final StoreReplicatorMember member) {
        if (state == State.Open) {
            try {
                inboundSequencer.invoke(this.memberFailAction, member, 0);
            }
            catch (Exception e) {
                throw new InternalError("failed to schedule member fail in replicator inbound sequencer thread");
            }
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * failScheduled is set before invoking, so the sequencer and dispatcher threads start dropping
     * events right away, before FailAction runs; the flag stays set afterwards.
     */
    final void scheduleFail(final Exception cause) {
        if (state == State.Open) {
            try {
                this.failScheduled = true;
                inboundSequencer.invoke(this.failAction, cause, 0);
            }
            catch (Exception e) {
                throw new InternalError("failed to schedule fail in replicator inbound sequencer thread");
            }
        }
        else {
            throw prepareStateValidationErrorException();
        }
    }

    /**
     * Starts a send. With a detached sender it claims the next send ring slot, waiting if the ring
     * is full, and returns that slot's list, which the processor left empty; the caller fills it
     * and must pass it to sendCommitEntry, which publishes the slot. Without a detached sender,
     * the same attached list is returned every time.
     */
    final MemberList getFreshReplicationMemberList() {
        if (this.detachedSender != null) {
            final long sequence = detachedSendRingBuffer.next();
            final DetachedSendCarrierEvent carrierEvent = detachedSendRingBuffer.get(sequence);
            // The sequence is stored so that sendCommitEntry can later publish this exact slot.
            carrierEvent.sequence = sequence;
            return carrierEvent.memberList;
        }
        return this.attachedSendMemberList;
    }

    final void sendCommitEntry(final StoreCommitEntry commitEntry, final MemberList memberList, final StoreCommitCompletionStatus completionStatus, final long postSerializeTs, final Stats.LatencyManager s2w) {

        // Set standard values
        final PktHeader header = commitEntry.serializedObject.getHeader();
        // Zeroes the source and destination addresses and ports in the entry's header before any
        // copy or send, so both paths send the same header values.
        header.setSrc(0);
        header.setSrcPort((short) 0);
        header.setDest(0);
        header.setDestPort((short) 0);

        // hand off to the detached sender or send inline
        if (memberList.carrierEvent != null) {
            // The copy starts at offset 0 of the slot's buffer; after publishing, the sender reads
            // only this copy, never commitEntry.
            commitEntry.serializedObject.getTo(memberList.carrierEvent.serializedPacket, 0);
            memberList.carrierEvent.completionStatus = completionStatus;
            memberList.carrierEvent.commitEnd = commitEntry.commitEnd;
            memberList.carrierEvent.postSerializeTs = postSerializeTs;
            memberList.carrierEvent.s2w = s2w;
            if (recordLegLatencies) {
                memberList.carrierEvent.publishTs = UtlTime.now();
            }
            // Publishing makes the filled member list and the copy visible to the sender thread,
            // which resets the slot after sending.
            detachedSendRingBuffer.publish(memberList.carrierEvent.sequence);
        }
        else {
            // An inline send passes the packet object with no serialized copy and writes to the
            // members on the caller's thread.
            sendCommitEntryCore(commitEntry.serializedObject, null, memberList, completionStatus, commitEntry.commitEnd, postSerializeTs, s2w);
        }
    }

    /**
     * Can be called repeatedly. In Init it does nothing, and in Closed it returns at once. In Open
     * the first caller, chosen by compareAndSet, stops the detached dispatcher, then the detached
     * sender, and then queues the close action with flags 1; every caller other than the sequencer
     * thread then waits for that thread to exit.
     */
    final void close(final Boolean dispatchMemberDownEvents) {

        if (tracer.debug) {
            tracer.log(replicator.getTracePrefix() + "closing event sequencer...", Tracer.Level.DEBUG);
        }

        // have we already closed?
        if (state == State.Closed) {
            if (tracer.debug) {
                tracer.log(replicator.getTracePrefix() + "already closed.", Tracer.Level.DEBUG);
            }
            return;
        }

        // check state, close if running and in open state
        if (state == State.Open) {
            try {

                // only if we're the first
                if (closeInitiated.compareAndSet(false, true)) {

                    // shutdown detached dispatcher thread first
                    if (this.detachedDispatchDisruptor != null) {
                        if (tracer.debug) {
                            tracer.log(replicator.getTracePrefix() + "shutting down the detached dispatcher thread...", Tracer.Level.DEBUG);
                        }
                        if (detachedDispatcher != null) {
                            // halt is repeated and join is limited to 500 ms per pass until the
                            // thread is no longer alive; interrupts are ignored, so close does not
                            // return early.
                            while(detachedDispatcher.isAlive()) {
                                try {
                                    detachedDispatchDisruptor.halt();
                                    detachedDispatcher.join(500);
                                }
                                catch(final InterruptedException e) {}
                            }
                            UtlThread.deregister(detachedDispatcher);
                            // Clearing the field makes actions still queued on the sequencer call
                            // the replicator directly instead of publishing to a ring that has no
                            // consumer.
                            detachedDispatcher = null;
                        }
                    }

                    // shutdown detached sender thread
                    if (this.detachedSendDisruptor != null) {
                        if (tracer.debug) {
                            tracer.log(replicator.getTracePrefix() + "shutting down the detached sender thread...", Tracer.Level.DEBUG);
                        }
                        if (detachedSender != null) {
                            while(detachedSender.isAlive()) {
                                try {
                                    detachedSendDisruptor.halt();
                                    detachedSender.join(500);
                                }
                                catch(final InterruptedException e) {}
                            }
                            UtlThread.deregister(detachedSender);
                            // With detachedSender null, getFreshReplicationMemberList hands out
                            // the attached list, so later commit sends run inline.
                            detachedSender = null;
                        }
                    }

                    // dispatch close
                    inboundSequencer.invoke(this.closeAction, dispatchMemberDownEvents, 1);
                }

                // if not in dispatcher, wait for close to complete
                if (Thread.currentThread() != this.inboundSequencer) {
                    // The sequencer thread skips this wait because joining itself would never
                    // return. A caller that lost the compareAndSet also joins, so it too returns
                    // only after close has finished.
                    for(;;) {
                        try {
                            // join has no timeout; it returns once run() has closed the
                            // dispatcher, and interrupts only cause a retry.
                            inboundSequencer.join();
                            break;
                        }
                        catch(final InterruptedException e) {
                            // retry
                        }
                    }
                }
            }
            catch (Exception e) {
                // Failures here, such as invoke rejecting the close action, surface as an
                // InternalError with the original exception as its cause.
                InternalError error = new InternalError("Failure encountered while shutting down ODS event replicator inbound sequencer thread [" + e.toString() + "]...");
                error.initCause(e);
                throw error;
            }
        }
    }
}
