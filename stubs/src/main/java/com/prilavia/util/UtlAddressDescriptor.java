/*
 * Replacement of the platform's util module (UtlAddressDescriptor), written from this project's
 * callers.
 */
package com.prilavia.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An address of the form 'scheme://host[:port][&amp;key=value]*'.
 */
public final class UtlAddressDescriptor {

	private final String scheme;
	private final String host;
	private final int port;
	/**
	 * The properties: the extra properties given to parse, then those of the descriptor string.
	 */
	public final Map<String, Object> props;

	private UtlAddressDescriptor(final String scheme, final String host, final int port, final Map<String, Object> props) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.props = props;
	}

	/**
	 * Parses a descriptor.
	 * 
	 * @param descriptor The descriptor, 'scheme://host[:port][&amp;key=value]*'.
	 * @param extraProps Properties to start with (may be null).
	 * @return The descriptor.
	 * @throws IllegalArgumentException When the descriptor is malformed.
	 */
	public static final UtlAddressDescriptor parse(final String descriptor, final Map<String, ?> extraProps) {
		final int schemeEnd = descriptor.indexOf("://");
		if (schemeEnd <= 0) throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' (no scheme)");
		final String[] parts = descriptor.substring(schemeEnd + 3).split("&", -1);
		// The last ':' starts the port, so a host holding ':' (IPv6) keeps its own.
		final int portStart = parts[0].lastIndexOf(':');
		final String host = portStart >= 0 ? parts[0].substring(0, portStart) : parts[0];
		if (host.isEmpty()) throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' (no host)");
		int port = -1;
		if (portStart >= 0) {
			try {
				port = Integer.parseInt(parts[0].substring(portStart + 1));
			}
			catch (final NumberFormatException e) {
				throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' (bad port)");
			}
		}
		final Map<String, Object> props = new LinkedHashMap<String, Object>();
		if (extraProps != null) props.putAll(extraProps);
		for (int i = 1; i < parts.length; i++) {
			final int eq = parts[i].indexOf('=');
			if (eq < 0) throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' (property '" + parts[i] + "' without '=')");
			props.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		return new UtlAddressDescriptor(descriptor.substring(0, schemeEnd), host, port, props);
	}

	public final String getHost() {
		return this.host;
	}

	/**
	 * Returns the port, or -1 when the descriptor has none.
	 */
	public final int getPort() {
		return this.port;
	}

	/**
	 * Appends 'scheme://host[:port]' to the builder.
	 * 
	 * @param sb The builder.
	 * @return The builder.
	 */
	public final StringBuilder appendShortStringTo(final StringBuilder sb) {
		sb.append(this.scheme).append("://").append(this.host);
		if (this.port >= 0) sb.append(':').append(this.port);
		return sb;
	}

	/**
	 * Returns 'scheme://host[:port]'.
	 */
	public final String toShortString() {
		return this.appendShortStringTo(new StringBuilder()).toString();
	}

	/**
	 * Returns the short string followed by '&amp;key=value' for each property.
	 */
	public final String toFullString() {
		return this.toFullString(false);
	}

	/**
	 * Returns the full string with the values of the keys containing 'password' hidden.
	 */
	public final String toPasswordSanitizedFullString() {
		return this.toFullString(true);
	}

	private final String toFullString(final boolean sanitize) {
		final StringBuilder sb = this.appendShortStringTo(new StringBuilder());
		for (final Map.Entry<String, Object> prop : this.props.entrySet()) {
			sb.append('&').append(prop.getKey()).append('=');
			sb.append(sanitize && prop.getKey().toLowerCase(Locale.ROOT).contains("password") ? "*****" : prop.getValue());
		}
		return sb.toString();
	}

	@Override
	public final String toString() {
		return this.toFullString();
	}
}
