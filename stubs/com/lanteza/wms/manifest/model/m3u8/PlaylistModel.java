// Stand-in for the media server's PlaylistModel: an HLS media playlist of its chunks.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

import java.util.List;
import java.util.Locale;

public class PlaylistModel {
	private final List<MediaSegmentModel> segments;

	public PlaylistModel(List<MediaSegmentModel> segments) {
		this.segments = List.copyOf(segments);
	}

	@Override
	public String toString() {
		StringBuilder entries = new StringBuilder();
		long maxDuration = 0;
		for (MediaSegmentModel segment : segments) {
			long duration = ((LiveStreamPacketizerCupertinoChunk) segment.getChunkInfoCupertino()).getDuration();
			maxDuration = Math.max(maxDuration, duration);
			entries.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%s\n", duration / 1000.0, segment.getUri()));
		}
		return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (maxDuration + 999) / 1000
				+ "\n#EXT-X-MEDIA-SEQUENCE:" + (segments.isEmpty() ? 0 : segments.get(0).getSequence()) + "\n" + entries;
	}
}
