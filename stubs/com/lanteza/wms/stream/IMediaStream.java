// Stand-in for the media server's IMediaStream: the codec config and the finished HLS chunks.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;

import java.util.function.Consumer;

public interface IMediaStream {
	AMFPacket getVideoCodecConfigPacket(long timecode);

	long getMaxTimecode();

	void addChunkListener(Consumer<MediaSegmentModel> listener);

	void removeChunkListener(Consumer<MediaSegmentModel> listener);
}
