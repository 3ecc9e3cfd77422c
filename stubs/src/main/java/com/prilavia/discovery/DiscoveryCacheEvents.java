/*
 * Replacement of the platform's discovery module, written from this project's callers.
 */
package com.prilavia.discovery;

/**
 * The data of the discovery cache events.
 */
public final class DiscoveryCacheEvents {

	private DiscoveryCacheEvents() {
	}

	/**
	 * Why an entity left a cache.
	 */
	public enum EntityRemovalCause {
		/**
		 * Removed through this cache.
		 */
		ExplicitLocal,
		/**
		 * Removed by its owner through another cache.
		 */
		ExplicitRemote
	}

	/**
	 * Data of an add event (type 0).
	 */
	public static final class DiscoveryCacheAddEventData {
		/**
		 * The entity of the same type and name that was replaced, or null.
		 */
		public final IDiscoveryEntity oldEntity;
		public final IDiscoveryEntity newEntity;

		public DiscoveryCacheAddEventData(final IDiscoveryEntity oldEntity, final IDiscoveryEntity newEntity) {
			this.oldEntity = oldEntity;
			this.newEntity = newEntity;
		}
	}

	/**
	 * Data of a remove event (type 1).
	 */
	public static final class DiscoveryCacheRemoveEventData {
		public final IDiscoveryEntity removedEntity;
		public final EntityRemovalCause cause;

		public DiscoveryCacheRemoveEventData(final IDiscoveryEntity removedEntity, final EntityRemovalCause cause) {
			this.removedEntity = removedEntity;
			this.cause = cause;
		}
	}
}
