/*
 * Replacement of the platform's pkt module, written from this project's callers.
 */
package com.prilavia.pkt;

import com.prilavia.pkt.types.PktBodyOdsBackupHello;
import com.prilavia.pkt.types.PktBodyOdsBackupInitEnd;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectReply;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequest;
import com.prilavia.pkt.types.PktBodyOdsPrimaryHello;

/**
 * Creates packets by body type. Every packet carries an ODS subheader; the body types without a
 * typed body (data, object remove, backup init start) carry raw bytes.
 */
public final class PktFactory {

	private static final PktFactory INSTANCE = new PktFactory();

	private PktFactory() {}

	public static PktFactory getInstance() {
		return INSTANCE;
	}

	public final PktPacket createPacket(final int bodyType) {
		final PktBody body;
		switch (bodyType) {
			case 756: body = new PktBodyOdsMemberConnectRequest(); break;
			case 757: body = new PktBodyOdsMemberConnectReply(); break;
			case 761: body = new PktBodyOdsCommitAck(); break;
			case 762: body = new PktBodyOdsPrimaryHello(); break;
			case 763: body = new PktBodyOdsBackupHello(); break;
			case 778: body = new PktBodyOdsBackupInitEnd(); break;
			default: body = new PktBody(); break;
		}
		return new PktPacket(new PktHeader(bodyType), body);
	}
}
