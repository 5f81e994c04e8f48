// Stand-in for the media server's PacketFragmentList: the fragments that make up one file.
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList {
	private final List<IPacketFragment> fragments = new ArrayList<>();

	public void add(IPacketFragment fragment) {
		fragments.add(fragment);
	}

	public List<IPacketFragment> getFragments() {
		return fragments;
	}

	public int size() {
		return fragments.stream().mapToInt(IPacketFragment::getLen).sum();
	}
}
