// Stand-in for the media server's MediaCodecInfoVideo: the picture size from the H.264 SPS of an
// FLV AVC sequence header, read with jcodec.
package com.lanteza.wms.media.model;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;

public class MediaCodecInfoVideo {
	public static final int CODEC_VIDEO_H264 = 7;
	// frame type and codec byte, AVC packet type and composition time come before the AVC config
	private static final int AVC_CONFIG_OFFSET = 5;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public MediaCodecInfoVideo(byte[] data, int codec) {
		if (codec == CODEC_VIDEO_H264 && data.length > AVC_CONFIG_OFFSET) {
			AvcCBox avcC = H264Utils.parseAVCCFromBuffer(ByteBuffer.wrap(data, AVC_CONFIG_OFFSET, data.length - AVC_CONFIG_OFFSET));
			if (!avcC.getSpsList().isEmpty()) {
				Size size = H264Utils.getPicSize(H264Utils.readSPS(avcC.getSpsList().get(0)));
				videoWidth = size.getWidth();
				videoHeight = size.getHeight();
			}
		}
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	// no aspect ratio is read, so the display size is the picture size
	public int getDisplayWidth() {
		return videoWidth;
	}

	public int getDisplayHeight() {
		return videoHeight;
	}
}
