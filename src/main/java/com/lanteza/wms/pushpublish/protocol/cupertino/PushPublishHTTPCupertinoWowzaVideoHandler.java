/*
 * Pushes a stream's playlists and segments through the base cloud storage handler, adapting it to
 * the bucket-proxy controller. load puts the handler registered for a stream target into the
 * controller properties, then runs the base load. The send methods write duration values into the
 * controller's WMSProperties just before delegating, which is where the controller's header
 * builder reads them. getDstStreamName names the destination after the smaller video dimension,
 * and getPlaylistCount caps how many entries a playlist may hold using a maximum duration.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.video.BucketProxyRequestHandler;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Map;

public class PushPublishHTTPCupertinoWowzaVideoHandler extends PushPublishHTTPCupertinoCloudStorageHandler2
{
	/**
	 * 28800000 milliseconds is eight hours; init replaces it with the application property when
	 * that property is set.
	 */
	private static final int MAX_PLAYLIST_DURATION = 28800000; // 8h
	private int maxPlaylistDuration = MAX_PLAYLIST_DURATION;
	/**
	 * Cached once worked out; it stays null while no codec packet gives a nonzero size, so later
	 * calls try again.
	 */
	private String rendition;

	public PushPublishHTTPCupertinoWowzaVideoHandler() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream,
			Map<String, String> profileData, Map<String, String> args, IPushPublisher manager, boolean streamDebug)
	{
		super.init(appInstance, streamName, stream, profileData, args, manager, streamDebug);
		maxPlaylistDuration = appInstance.getProperties().getPropertyInt("wowzaVideoMaxPlaylistDuration", MAX_PLAYLIST_DURATION);
	}

	@Override
	public void load(HashMap<String, String> dataMap)
	{
		String streamTargetId = PushPublishUtils.getMapString(dataMap, "cloudstorage.streamTargetId");
		if (!StringUtils.isEmpty(streamTargetId))
		{
			// The key carries the target id, so one application can hold a separate handler for
			// each target; when none is found nothing is set here.
			BucketProxyRequestHandler bucketProxyRequestHandler = (BucketProxyRequestHandler) appInstance.getProperties()
					.getProperty("bucketProxyRequestHandler-" + streamTargetId);
			if (bucketProxyRequestHandler != null)
			{
				cloudStorageControllerProps.setProperty("bucketProxyRequestHandler", bucketProxyRequestHandler);
			}
		}

		super.load(dataMap);
	}

	@Override
	public String getDstStreamName()
	{
		if (rendition == null && srcStream != null)
		{
			AMFPacket codecPacket = srcStream.getVideoCodecConfigPacket(srcStream.getMaxTimecode());
			if (codecPacket != null)
			{
				// The low four bits of the first byte select the codec used to parse the
				// configuration data.
				int codec = codecPacket.getFirstByte() & 0x0f;
				MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo(codecPacket.getData(), codec);
				
				int width = codecInfo.getVideoWidth();
				if (width == 0)
				{
					width = codecInfo.getDisplayWidth();
				}
				
				int height = codecInfo.getVideoHeight();
				if (height == 0)
				{
					height = codecInfo.getDisplayHeight();
				}
				
				// Takes the smaller side, so 1920x1080 gives "1080" and 720x1280 gives "720"; when
				// one side is zero the other is used.
				int size = Math.min(width, height);
				if (size == 0)
				{
					size = Math.max(width, height);
				}
				
				if (size > 0)
				{
					this.rendition = String.valueOf(size);
				}
			}
		}
		return this.rendition != null ? this.rendition : dstStreamName;
	}
	
	@Override
	public int deleteMediaSegment(MediaSegmentModel mediaSegment)
	{
		return super.deleteMediaSegment(mediaSegment);
	}

	@Override
	public int sendMediaPlaylist(PlaylistModel playlist)
	{
		WMSProperties props = cloudStorageController.getWmsProp();
		// Written only when the key is absent, so the values are set once per properties object; a
		// count of 5 with a 6000 ms target gives 6 and 30.
		if (!props.containsKey("playlistDuration"))
		{
			int playlistCount = getPlaylistCount();
			int chunkDuration = chunkDurationTarget / 1000;
			int playlistDuration = playlistCount * chunkDuration;
			props.setProperty("playlistDuration", String.valueOf(playlistDuration));
			props.setProperty("staleChunklistDuration", String.valueOf(playlistDuration));
			props.setProperty("segmentDuration", String.valueOf(chunkDuration));
		}

		return super.sendMediaPlaylist(playlist);
	}

	@Override
	public int sendMediaSegment(MediaSegmentModel mediaSegment)
	{
		// The chunk's own duration replaces the target when it is present; the controller turns
		// this value into the segment headers.
		long duration = chunkDurationTarget;
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk) mediaSegment.getChunkInfoCupertino();
		if (chunk != null)
		{
			duration = chunk.getDuration();
		}

		cloudStorageController.getWmsProp().setProperty("segmentDurationMillis", duration);

		return super.sendMediaSegment(mediaSegment);
	}

	@Override
	public int getPlaylistCount()
	{
		int playlistCount = super.getPlaylistCount();
		// With a 6000 ms target the cap is 4800 entries; a zero or negative target falls back to
		// 10000 ms, giving 2880, and a count of -1 is replaced by the cap.
		int maxCount = maxPlaylistDuration / (chunkDurationTarget > 0 ? chunkDurationTarget : 10000);
		if (playlistCount == -1 || playlistCount > maxCount)
		{
			playlistCount = maxCount;
		}

		return playlistCount;
	}
}
