// Stand-in for the media server's AMFPacket: the body of one FLV tag.
package com.lanteza.wms.amf;

public class AMFPacket {
	private final byte[] data;

	public AMFPacket(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getFirstByte() {
		return data[0] & 0xff;
	}
}
