// Stand-in for the media server's MediaStreamBase: a published stream whose packetizer hands each
// finished HLS chunk to its listeners. sinfo holds the server's info, filled by the start.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MediaStreamBase implements IMediaStream {
	public static final Map<String, Object> sinfo = new ConcurrentHashMap<>();

	private final AMFPacket videoCodecConfig;
	private final List<Consumer<MediaSegmentModel>> chunkListeners = new CopyOnWriteArrayList<>();
	private long maxTimecode = 0;
	private long sequence = 0;

	public MediaStreamBase(AMFPacket videoCodecConfig) {
		this.videoCodecConfig = videoCodecConfig;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode) {
		return videoCodecConfig;
	}

	public long getMaxTimecode() {
		return maxTimecode;
	}

	public void addChunkListener(Consumer<MediaSegmentModel> listener) {
		chunkListeners.add(listener);
	}

	public void removeChunkListener(Consumer<MediaSegmentModel> listener) {
		chunkListeners.remove(listener);
	}

	public void addChunk(String name, byte[] data, long durationMillis) {
		maxTimecode += durationMillis;
		MediaSegmentModel segment = new MediaSegmentModel(name, sequence++, data, new LiveStreamPacketizerCupertinoChunk(durationMillis));
		chunkListeners.forEach(listener -> listener.accept(segment));
	}
}
