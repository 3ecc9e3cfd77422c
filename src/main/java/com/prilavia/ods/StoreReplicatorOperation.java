package com.prilavia.ods;

/**
 * The operations a store replicator reports to its notification handler: events it handles
 * (Handle...), actions it takes (the others).
 */
public enum StoreReplicatorOperation {
	Close,
	CommitEnd,
	CommitEntryPut,
	CommitEntryRemove,
	CommitEntrySend,
	CommitEntryUpdate,
	CommitStart,
	CompleteMemberInit,
	Fail,
	HandleBackupHello,
	HandleClose,
	HandleCommitAck,
	HandleCommitEntry,
	HandleEntityAdd,
	HandleEntityDown,
	HandleEntityRemove,
	HandleEntityUp,
	HandleFailure,
	HandleInitComplete,
	HandleInitEntry,
	HandleInitStart,
	HandleLinkAccept,
	HandleMemberConnectReply,
	HandleMemberConnectRequest,
	HandleMemberHandshakeStartReady,
	HandleMemberInitReady,
	HandleMemberTableOpenWaitCompletion,
	HandlePrimaryHello,
	Open,
	ProcessMemberConnectReply,
	ProcessMemberConnectRequest,
	ProcessMemberFound,
	ProcessMemberHandshakeBackupHello,
	ProcessMemberHandshakePrimaryHello,
	ProcessMemberLost,
	ProcessMemberTableOpenWaitCompletion,
	SendMemberInitEntry,
	StartMemberHandshake,
	StartMemberInit
}
