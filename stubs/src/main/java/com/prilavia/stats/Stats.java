/*
 * Replacement of the platform's stats module, written from this project's callers.
 */
package com.prilavia.stats;

/**
 * Holder of the statistics collectors.
 */
public final class Stats {

	private Stats() {
	}

	/**
	 * Collects count, minimum, mean and maximum of latency samples.
	 */
	public static final class LatencyManager {

		private final String name;
		private long count;
		private long sum;
		private long min;
		private long max;

		public LatencyManager(final String name) {
			this.name = name;
		}

		/**
		 * Records one sample.
		 * 
		 * @param value The sample.
		 */
		public final synchronized void add(final long value) {
			if (this.count == 0 || value < this.min) this.min = value;
			if (this.count == 0 || value > this.max) this.max = value;
			this.count++;
			this.sum += value;
		}

		@Override
		public final synchronized String toString() {
			return this.name + " [count=" + this.count + ", min=" + this.min + ", mean=" + (this.count == 0 ? 0 : this.sum / this.count) + ", max=" + this.max + "]";
		}
	}
}
