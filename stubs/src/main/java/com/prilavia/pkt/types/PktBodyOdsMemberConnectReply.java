/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

/**
 * Body type 757: member connect reply.
 */
public final class PktBodyOdsMemberConnectReply extends PktBodyOdsMemberConnect {
}
