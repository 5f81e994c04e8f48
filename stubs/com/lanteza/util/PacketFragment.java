// Stand-in for the media server's packet fragment: a slice of a byte buffer.
package com.lanteza.util;

public class PacketFragment implements IPacketFragment {
	private final byte[] buffer;
	private final int offset;
	private final int len;

	public PacketFragment(byte[] buffer, int offset, int len) {
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getOffset() {
		return offset;
	}

	public int getLen() {
		return len;
	}
}
