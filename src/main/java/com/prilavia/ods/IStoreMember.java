package com.prilavia.ods;

/**
 * A member of a store cluster.
 */
public interface IStoreMember {

	String getName();

	/**
	 * Returns the member's role, or null while it has none.
	 */
	IStoreBinding.Role getRole();

	/**
	 * Fails the member: it is taken down and dropped from the cluster.
	 */
	void fail(Exception e);
}
