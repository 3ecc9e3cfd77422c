/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

/**
 * Body type 762: primary hello.
 */
public final class PktBodyOdsPrimaryHello extends PktBodyOdsHello {
}
