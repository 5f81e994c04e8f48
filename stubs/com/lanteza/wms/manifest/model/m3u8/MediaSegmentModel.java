// Stand-in for the media server's MediaSegmentModel: one HLS chunk, its bytes and its chunk info.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

public class MediaSegmentModel {
	private final String uri;
	private final long sequence;
	private final PacketFragmentList fragmentList = new PacketFragmentList();
	private final LiveStreamPacketizerCupertinoChunk chunkInfo;

	public MediaSegmentModel(String uri, long sequence, byte[] data, LiveStreamPacketizerCupertinoChunk chunkInfo) {
		this.uri = uri;
		this.sequence = sequence;
		this.chunkInfo = chunkInfo;
		fragmentList.add(new PacketFragment(data, 0, data.length));
	}

	public String getUri() {
		return uri;
	}

	public long getSequence() {
		return sequence;
	}

	public PacketFragmentList getFragmentList() {
		return fragmentList;
	}

	public Object getChunkInfoCupertino() {
		return chunkInfo;
	}
}
