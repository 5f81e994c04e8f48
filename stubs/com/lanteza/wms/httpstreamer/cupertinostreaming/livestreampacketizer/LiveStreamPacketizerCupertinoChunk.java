// Stand-in for the media server's HLS chunk info: the chunk's duration in milliseconds.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamPacketizerCupertinoChunk {
	private final long duration;

	public LiveStreamPacketizerCupertinoChunk(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}
}
