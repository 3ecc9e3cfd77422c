package com.prilavia.ods;

/**
 * The completion status of a committed transaction's replication.
 */
public interface IStoreCommitCompletionStatus {
}
