// Stand-in for the media server's IPacketFragment: a slice of a byte buffer.
package com.lanteza.util;

public interface IPacketFragment {
	byte[] getBuffer();

	int getOffset();

	int getLen();
}
