// Stand-in for the media server's HLS cloud storage push session: creates the controller that its
// profile names and hands it each finished chunk, the media playlist and the master playlist.
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController2;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Consumer;

public class PushPublishHTTPCupertinoCloudStorageHandler2 {
	private static final String PLAYLIST_TYPE = "application/vnd.apple.mpegurl";

	protected IApplicationInstance appInstance;
	protected IMediaStream srcStream;
	protected String dstStreamName;
	protected int chunkDurationTarget;
	protected final WMSProperties cloudStorageControllerProps = new WMSProperties();
	protected IPushPublishCloudStorageController2 cloudStorageController;
	private Map<String, String> profileData;
	private boolean debugLog;
	private WMSLogger logger;
	private String groupName;
	private boolean masterPlaylistSent = false;
	private final LinkedList<MediaSegmentModel> playlist = new LinkedList<>();
	private final Consumer<MediaSegmentModel> chunkListener = this::chunkDone;

	public PushPublishHTTPCupertinoCloudStorageHandler2() throws LicensingException {
	}

	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream,
			Map<String, String> profileData, Map<String, String> args, IPushPublisher manager, boolean streamDebug) {
		this.appInstance = appInstance;
		this.srcStream = stream;
		this.dstStreamName = streamName;
		this.profileData = profileData;
		this.debugLog = streamDebug;
		this.logger = WMSLoggerFactory.getLoggerObj(getClass(), appInstance);
		this.chunkDurationTarget = Integer.parseInt(profileData.getOrDefault("chunkDurationTarget", "10000"));
	}

	public void load(HashMap<String, String> dataMap) {
		groupName = dataMap.get("groupName");
		dataMap.forEach((key, value) -> {
			if (key.startsWith("cloudstorage.") && value != null) {
				cloudStorageControllerProps.setProperty(key.substring("cloudstorage.".length()), value);
			}
		});
		try {
			cloudStorageController = (IPushPublishCloudStorageController2)
					Class.forName(profileData.get("cloudStorageController")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (cloudStorageController.init(cloudStorageControllerProps, debugLog)) {
			srcStream.addChunkListener(chunkListener);
		} else {
			logger.error(getClass().getSimpleName() + ".load: cloud storage controller not started for " + dstStreamName);
		}
	}

	public void disconnect() {
		srcStream.removeChunkListener(chunkListener);
	}

	public String getDstStreamName() {
		return dstStreamName;
	}

	public int getPlaylistCount() {
		return Integer.parseInt(profileData.getOrDefault("playlistChunkCount", "3"));
	}

	private void chunkDone(MediaSegmentModel mediaSegment) {
		sendMediaSegment(mediaSegment);
		playlist.add(mediaSegment);
		while (playlist.size() > getPlaylistCount()) {
			deleteMediaSegment(playlist.removeFirst());
		}
		sendMediaPlaylist(new PlaylistModel(playlist));
		if (!masterPlaylistSent) {
			long duration = ((LiveStreamPacketizerCupertinoChunk) mediaSegment.getChunkInfoCupertino()).getDuration();
			String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=" + mediaSegment.getFragmentList().size() * 8000L / Math.max(duration, 1)
					+ "\n../" + getDstStreamName() + "/chunklist.m3u8\n";
			masterPlaylistSent = result("sendMasterPlaylist", cloudStorageController.sendFile(groupName + "/hls/live/playlist.m3u8",
					master.getBytes(StandardCharsets.UTF_8), PLAYLIST_TYPE)) == 1;
		}
	}

	private String getPath(String file) {
		return groupName + "/hls/" + getDstStreamName() + "/" + file;
	}

	public int sendMediaSegment(MediaSegmentModel mediaSegment) {
		return result("sendMediaSegment", cloudStorageController.sendFile(getPath(mediaSegment.getUri()), mediaSegment.getFragmentList(), "video/MP2T"));
	}

	public int deleteMediaSegment(MediaSegmentModel mediaSegment) {
		return result("deleteMediaSegment", cloudStorageController.deleteFile(getPath(mediaSegment.getUri())));
	}

	public int sendMediaPlaylist(PlaylistModel playlist) {
		return result("sendMediaPlaylist", cloudStorageController.sendFile(getPath("chunklist.m3u8"),
				playlist.toString().getBytes(StandardCharsets.UTF_8), PLAYLIST_TYPE));
	}

	private int result(String method, PushPublishCloudStorageControllerResponse response) {
		if (!response.success) {
			logger.warn(getClass().getSimpleName() + "." + method + " [" + dstStreamName + "] failed: " + response.status + " " + response.message);
		}
		return response.success ? 1 : 0;
	}
}
