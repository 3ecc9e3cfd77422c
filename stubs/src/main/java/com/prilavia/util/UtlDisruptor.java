/*
 * Replacement of the platform's util module (UtlDisruptor), written from this project's callers.
 */
package com.prilavia.util;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;

/**
 * Disruptor helpers.
 */
public final class UtlDisruptor {

	private UtlDisruptor() {
	}

	/**
	 * Returns the wait strategy of the given name ("Blocking", "Sleeping", "Yielding" or
	 * "BusySpin", in any case). Null or empty gives Blocking when blockingByDefault is set,
	 * BusySpin otherwise.
	 * 
	 * @param name The name of the strategy.
	 * @param blockingByDefault Whether the default is Blocking.
	 * @return A new wait strategy.
	 * @throws IllegalArgumentException For an unknown name.
	 */
	public static final WaitStrategy getWaitStrategy(final String name, final boolean blockingByDefault) {
		if (name == null || name.isEmpty()) return blockingByDefault ? new BlockingWaitStrategy() : new BusySpinWaitStrategy();
		switch (name.toLowerCase(Locale.ROOT)) {
			case "blocking": return new BlockingWaitStrategy();
			case "sleeping": return new SleepingWaitStrategy();
			case "yielding": return new YieldingWaitStrategy();
			case "busyspin": return new BusySpinWaitStrategy();
			default: throw new IllegalArgumentException("unknown wait strategy '" + name + "'");
		}
	}

	/**
	 * Returns the short name of the wait strategy, as accepted by getWaitStrategy.
	 * 
	 * @param waitStrategy The wait strategy.
	 * @return Its short name, for example "Blocking".
	 */
	public static final String waitStrategyToStr(final WaitStrategy waitStrategy) {
		final String name = waitStrategy.getClass().getSimpleName();
		return name.endsWith("WaitStrategy") ? name.substring(0, name.length() - "WaitStrategy".length()) : name;
	}

	/**
	 * Returns the name of the producer type.
	 * 
	 * @param producerType The producer type.
	 * @return Its name.
	 */
	public static final String toProducerTypeStr(final ProducerType producerType) {
		return producerType.name();
	}

	/**
	 * Creates a disruptor with one event handler. The disruptor is not started: the caller
	 * starts it.
	 * 
	 * @param factory The event factory.
	 * @param size The ring size (a power of two, or the disruptor constructor throws).
	 * @param threadFactory The factory of the handler's thread.
	 * @param producerType The producer type.
	 * @param waitStrategy The wait strategy.
	 * @param handler The event handler.
	 * @return The disruptor.
	 */
	public static final <T> Disruptor<T> createSingleConsumerDisruptor(
		final EventFactory<T> factory,
		final int size,
		final ThreadFactory threadFactory,
		final ProducerType producerType,
		final WaitStrategy waitStrategy,
		final EventHandler<T> handler) {

		final Disruptor<T> disruptor = new Disruptor<T>(factory, size, threadFactory, producerType, waitStrategy);
		disruptor.handleEventsWith(handler);
		return disruptor;
	}
}
