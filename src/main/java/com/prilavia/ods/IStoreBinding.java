package com.prilavia.ods;

/**
 * A store binding: one member of a store cluster.
 */
public interface IStoreBinding {

	/**
	 * The role of a store member in its cluster.
	 */
	enum Role {
		Primary,
		Backup
	}
}
