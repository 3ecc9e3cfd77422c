/*
 * Replacement of the platform's pkt.types module, written from this project's callers.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The body shared by the member connect request and reply: the sender's member name and role
 * (null while it has none).
 */
public abstract class PktBodyOdsMemberConnect extends PktBody {

	public enum Role {
		Primary,
		Backup
	}

	private String memberName;
	private Role role;

	public final String getMemberName() {
		return this.memberName;
	}

	public final void setMemberName(final String memberName) {
		this.memberName = memberName;
	}

	public final Role getRole() {
		return this.role;
	}

	public final void setRole(final Role role) {
		this.role = role;
	}

	@Override
	protected final void write(final DataOutputStream out) throws IOException {
		out.writeUTF(this.memberName);
		out.writeByte(this.role != null ? this.role.ordinal() : -1);
	}

	@Override
	protected final void read(final DataInputStream in, final int length) throws IOException {
		this.memberName = in.readUTF();
		final int role = in.readByte();
		this.role = role >= 0 ? Role.values()[role] : null;
	}
}
