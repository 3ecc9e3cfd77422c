/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

/**
 * Body type 756: member connect request.
 */
public final class PktBodyOdsMemberConnectRequest extends PktBodyOdsMemberConnect {
}
