/*
 * Keeps packet, commit and ack counters plus two leg latency managers for a replicator, and can
 * trace them periodically. The constructor reads the interval property, in seconds, once; a
 * positive value starts a daemon timer that calls trace at a fixed rate, and close cancels it.
 * Each trace builds one INFO line from the counters, the latencies and, when the replicator has an
 * event sequencer, that sequencer's detached send and dispatch settings.
 */
package com.prilavia.ods.impl;

import com.prilavia.ods.OdsObject;
import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The replicator's counters and leg latencies. When the interval property (seconds) is set,
 * they are traced once per interval, with the event sequencer's detached send and dispatch
 * figures, until close.
 */
final class StoreReplicatorStats extends OdsObject {

	/**
	 * Plain counters that trace reports as they stand at the moment it runs.
	 */
	long numPacketsSent;
	long numPacketsReceived;
	long numCommitsSent;
	long numCommitsReceived;
	long numCommitAcksSent;
	long numCommitAcksReceived;
	/**
	 * Detached send: publish to processing on the sender thread.
	 */
	final Stats.LatencyManager dso2p = new Stats.LatencyManager("dso2p");
	/**
	 * Detached dispatch: publish to processing on the dispatcher thread.
	 */
	final Stats.LatencyManager ddo2p = new Stats.LatencyManager("ddo2p");

	private final StoreReplicator replicator;
	/**
	 * Null when the interval is not positive, which close relies on.
	 */
	private final Timer timer;

	StoreReplicatorStats(final StoreReplicator replicator, final String memberName, final String intervalPropertyName) {
		super(null);
		this.replicator = replicator;
		// Long.getLong gives 0 when the property is absent or not a number; a value of 1 becomes
		// 1000 ms, so the first trace runs after one second and then every second.
		final long interval = Long.getLong(intervalPropertyName, 0) * 1000;
		if (interval > 0) {
			// Daemon thread, so an active stats timer does not keep the JVM from exiting.
			this.timer = new Timer("X-ODS-StoreReplicatorStats-" + memberName, true);
			this.timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public final void run() {
					StoreReplicatorStats.this.trace();
				}
			}, interval, interval);
		}
		else {
			this.timer = null;
		}
	}

	private final void trace() {
		final StoreReplicatorEventSequencer sequencer = this.replicator.getEventSequencer();
		final StringBuilder sb = new StringBuilder(this.replicator.getTracePrefix()).append("stats [packets sent=").append(this.numPacketsSent)
			.append(", packets received=").append(this.numPacketsReceived)
			.append(", commits sent=").append(this.numCommitsSent)
			.append(", commits received=").append(this.numCommitsReceived)
			.append(", acks sent=").append(this.numCommitAcksSent)
			.append(", acks received=").append(this.numCommitAcksReceived)
			.append(", ").append(this.dso2p).append(", ").append(this.ddo2p);
		// The sequencer may be null, in which case the line carries only counters and latencies.
		if (sequencer != null) {
			sb.append(", detached send=").append(sequencer.isDetachedSend())
				.append(" (capacity=").append(sequencer.getDetachedSendDisruptorCapacity())
				.append(", remaining=").append(sequencer.getDetachedSendDisruptorRemaining())
				.append(", claim=").append(sequencer.getDetachedSendDisruptorClaimStrategy())
				.append(", wait=").append(sequencer.getDetachedSendDisruptorWaitStrategy())
				.append("), detached dispatch=").append(sequencer.isDetachedDispatch())
				.append(" (capacity=").append(sequencer.getDetachedDispatchDisruptorCapacity())
				.append(", remaining=").append(sequencer.getDetachedDispatchDisruptorRemaining())
				.append(", claim=").append(sequencer.getDetachedDispatchDisruptorClaimStrategy())
				.append(", wait=").append(sequencer.getDetachedDispatchDisruptorWaitStrategy()).append(")");
		}
		this.tracer.log(sb.append("]").toString(), Tracer.Level.INFO);
	}

	final void close() {
		// A trace already running finishes, but no later run starts.
		if (this.timer != null) this.timer.cancel();
	}
}
