package com.prilavia.ods;

/**
 * Receives every operation a store replicator performs, in order, with its data.
 */
public interface IStoreReplicatorNotificationHandler {
	void onOperation(StoreReplicatorOperation operation, Object data);
}
