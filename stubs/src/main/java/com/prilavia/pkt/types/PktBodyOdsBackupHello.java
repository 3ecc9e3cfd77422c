/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

/**
 * Body type 763: backup hello.
 */
public final class PktBodyOdsBackupHello extends PktBodyOdsHello {
}
