package com.prilavia.ods.impl;

import com.prilavia.discovery.IDiscoveryEntity;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The members of the cluster by discovery entity. The sequencer thread changes it while
 * application threads iterate it to send commits, so iterators work on a snapshot.
 */
final class StoreReplicatorMemberTable {

	private final CopyOnWriteArrayList<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> entries =
		new CopyOnWriteArrayList<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>>();

	final void put(final IDiscoveryEntity entity, final StoreReplicatorMember member) {
		this.entries.add(new AbstractMap.SimpleImmutableEntry<IDiscoveryEntity, StoreReplicatorMember>(entity, member));
	}

	final StoreReplicatorMember get(final IDiscoveryEntity entity) {
		for (final Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry : this.entries) {
			if (entry.getKey().equals(entity)) return entry.getValue();
		}
		return null;
	}

	final void remove(final IDiscoveryEntity entity) {
		this.entries.removeIf(entry -> entry.getKey().equals(entity));
	}

	final int size() {
		return this.entries.size();
	}

	final Iterator<StoreReplicatorMember> iterator() {
		return this.entries.stream().map(Map.Entry::getValue).iterator();
	}

	final ListIterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> fastEntryIterator() {
		return this.entries.listIterator();
	}

	/**
	 * Closes every member and empties the table.
	 */
	final void close() {
		for (final Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry : this.entries) {
			entry.getValue().close();
		}
		this.entries.clear();
	}
}
