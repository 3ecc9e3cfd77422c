/*
 * Starts one binding per member name on a single shared configuration, opening them in the order
 * given. It stages the objects on whichever member reports Primary and commits them. It then
 * prints each member's view of every key. Finally it closes the primary, polls the remaining
 * members' roles until one reports Primary or ten seconds pass, and closes the rest.
 */
package com.prilavia.ods.example;

import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.ods.impl.StoreBindingImpl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs a replicated store in this JVM: opens its members on loopback, commits objects on the
 * primary, shows what each backup holds, closes the primary and shows a backup take over.
 * <p>
 * Arguments: [store [member,member,... [key=value ...]]], by default 'orders m1,m2 apple=3 pear=5'.
 */
public final class ReplicatedStoreExample {

	public static void main(final String[] args) throws Exception {
		// the store's own trace stays quiet unless asked for
		if (System.getProperty("nv.ods.trace") == null) System.setProperty("nv.ods.trace", "severe");
		final String store = args.length > 0 ? args[0] : "orders";
		final String[] memberNames = (args.length > 1 ? args[1] : "m1,m2").split(",");
		// Every argument after the second is taken as one key=value object.
		final List<String> objects = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : Arrays.asList("apple=3", "pear=5");

		final Properties properties = new Properties();
		// This one Properties object backs every member's descriptor, so all members get the same
		// settings.
		properties.setProperty("localIfAddr", "127.0.0.1");
		properties.setProperty("initWaitTime", "500");
		// Insertion order keeps the output in argument order and makes primaryOf check members in
		// that order.
		final Map<String, StoreBindingImpl> members = new LinkedHashMap<String, StoreBindingImpl>();
		for (final String memberName : memberNames) {
			final StoreBindingImpl member = StoreBindingImpl.create(memberName, new StoreReplicatorDescriptor(store, properties), null);
			member.open();
			members.put(memberName, member);
		}

		String primary = primaryOf(members);
		for (final String object : objects) {
			// A limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
			// "b=c", and "a" alone gives an empty value.
			final String[] keyValue = object.split("=", 2);
			members.get(primary).put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		// The commit waits for the backups' acks before it returns, so the reads below follow the
		// replication.
		members.get(primary).commit();
		System.out.println("store '" + store + "': committed " + objects + " on the primary " + primary);
		for (final Map.Entry<String, StoreBindingImpl> member : members.entrySet()) {
			final StringBuilder held = new StringBuilder();
			for (final String object : objects) {
				final String key = object.split("=", 2)[0];
				// A key that a member does not hold is printed as null.
				held.append(' ').append(key).append('=').append(member.getValue().get(key));
			}
			System.out.println(member.getKey() + " (" + member.getValue().getRole() + ") holds" + held);
		}

		// Removing the primary first means the polling below checks only the remaining members.
		members.remove(primary).close();
		System.out.println("closed the primary " + primary);
		if (!members.isEmpty()) {
			final long end = System.currentTimeMillis() + 10000;
			while ((primary = primaryOf(members)) == null && System.currentTimeMillis() < end) Thread.sleep(10);
			System.out.println(primary != null ? primary + " has become Primary" : "no backup has become Primary");
		}
		for (final StoreBindingImpl member : members.values()) member.close();
	}

	/**
	 * Returns the first member in map order whose role is Primary, or null while none is, for
	 * example while roles are still unset.
	 */
	private static String primaryOf(final Map<String, StoreBindingImpl> members) {
		for (final Map.Entry<String, StoreBindingImpl> member : members.entrySet()) {
			if (member.getValue().getRole() == IStoreBinding.Role.Primary) return member.getKey();
		}
		return null;
	}
}
