/*
 * Uploads and deletes a push-published stream's files through a BucketProxyRequestHandler taken
 * from the properties, and builds the playback URL for them. init must run first, because it
 * stores the properties and the handler that every later call uses, and it caches the bucket name
 * and root path from that handler. The fragment-list sendFile joins the fragment bytes into one
 * array and passes it to the byte-array overload. That overload builds the headers, turns the name
 * into an absolute path and uploads it. Headers read duration values that the HTTP handler writes
 * into the same WMSProperties just before each send, so what those properties hold at call time
 * decides the headers.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.protocol.video.BucketProxyRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PushPublishCloudStorageControllerWowzaVideo extends PushPublishCloudStorageShared implements IPushPublishCloudStorageController2
{
	/**
	 * Shared with the stream handler, which writes duration keys into it after init; getHeaders
	 * reads them again on every upload.
	 */
	private WMSProperties props = null;

	private BucketProxyRequestHandler requestHandler;

	/**
	 * Defaults that init keeps when the matching property is absent; host, prefix and SSL flag
	 * together make the playback URL.
	 */
	private String cdnHostName = "unknown";
	private String prefix = "1";
	private boolean playbackSSL = true;
	private int timeout = 2000;
	private String bucketRootPath;
	private String bucketName;

	@Override
	public boolean init(WMSProperties props, boolean debugLog)
	{
		super.init(debugLog);
		this.props = props;
		
		try
		{
			// requireNonNull throws NullPointerException with this message, and the catch below
			// logs it so init returns false; the id itself is only logged.
			String streamTargetId = Objects.requireNonNull(props.getPropertyStr("streamTargetId"),
					"streamTargetId not set");
			this.cdnHostName = this.props.getPropertyStr("host", cdnHostName);
			this.playbackSSL = this.props.getPropertyBoolean("playbackSSL", playbackSSL);
			this.prefix = this.props.getPropertyStr("prefix", prefix);
			this.timeout = this.props.getPropertyInt("timeout", timeout);
			// A missing handler throws NullPointerException and a value of another type throws
			// ClassCastException; both end in init returning false.
			requestHandler = Objects.requireNonNull((BucketProxyRequestHandler) props.getProperty("bucketProxyRequestHandler"),
					"BucketProxyRequestHandler not set");

			this.bucketName = requestHandler.getBucket();
			this.bucketRootPath = requestHandler.getBucketRootPath();

			logger.info(CLASSNAME + ":streamTargetId: " + streamTargetId);
			logger.info(CLASSNAME + ":cdnHostName: " + this.cdnHostName);
			logger.info(CLASSNAME + ":playbackSSL: " + this.playbackSSL);
			logger.info(CLASSNAME + ":timeout: " + this.timeout);
			logger.info(CLASSNAME + ":prefix: " + this.prefix);
			logger.info(CLASSNAME + ":bucket: " + bucketName);
			logger.info(CLASSNAME + ":bucketRootPath: " + bucketRootPath);
			return true;
		}
		catch (Exception e)
		{
			logError("init", e.getMessage());
			return false;
		}
	}

	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String filename, PacketFragmentList fragList,
			String contentType)
	{
		try (ByteArrayOutputStream buffer = new ByteArrayOutputStream())
		{
			List<IPacketFragment> fragments = fragList.getFragments();
			// Zero-length fragments are skipped; ByteArrayOutputStream.write(byte[], int, int)
			// throws no checked exception, so it can run inside the lambda.
			fragments.stream().filter(f -> f.getLen() > 0)
					.forEach(fragment -> buffer.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));

			buffer.flush();
			return sendFile(filename, buffer.toByteArray(), contentType);
		}
		catch (IOException e)
		{
			logError("sendFile", "Unable to serialize fragment data.", e);
		}

		// Reached only after an IOException, giving the caller a newly built response object
		// instead of an upload result.
		return new PushPublishCloudStorageControllerResponse();
	}

	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String filename, byte[] data, String contentType)
	{
		// Headers are built from the name as given, before the leading slash is added, so the
		// extension checks see the caller's name.
		Map<String, String> headers = getHeaders(filename, contentType);

		filename = getFileFullPath(filename);

		PushPublishCloudStorageControllerResponse ret = requestHandler.uploadFile(filename, data, headers);
		if (debugLog)
		{
			logger.info(CLASSNAME + ".sendFile [" + filename + "] success: " + ret.success + ", message: " + ret.message);
			logger.info(CLASSNAME + ".sendFile [" + filename + "] headers: " + headers);
		}
		return ret;
	}
	
	/**
	 * Adds a leading slash and removes every "../"; for example "a/../b.ts" becomes "/a/../b.ts"
	 * and then "/a/b.ts".
	 */
	private String getFileFullPath(String filename){
		String retVal = filename;
		if (!filename.startsWith("/"))
		{
			retVal = "/"+filename;
		}
		retVal = retVal.replace("../", "");
		return retVal;
	}

	/**
	 * Picks headers by file type: names not ending in .m3u8 are media segments, other .m3u8 names
	 * are media playlists, and names ending in playlist.m3u8 keep the two-second cache header.
	 */
	private Map<String, String> getHeaders(String fileName, String contentType)
	{
		// This local prefix comes from the handler and hides the URL prefix field.
		String prefix = requestHandler.getHeaderPrefix();
		Map<String, String> headers = new HashMap<>();
		headers.put("content-type", contentType);
		headers.put(prefix + "-surrogate-key", requestHandler.getSurrogateKey());

		String cacheControl = "public, max-age=2";
		if (!fileName.endsWith(".m3u8"))
		{
			cacheControl = getMediaCacheHeader(contentType, props);
			long segmentDuration = props.getPropertyLong("segmentDurationMillis", 10000L);

			// Duration is in milliseconds, so 6000 gives "6" here and "d=6000" below, and 2500
			// truncates to "2".
			headers.put(prefix + "-segment-duration", String.valueOf(segmentDuration / 1000L));
			headers.put(prefix + "-CMCD-Object", "d=" + segmentDuration);
		}
		else if (!fileName.endsWith("playlist.m3u8"))
		{
			cacheControl = getPlaylistCacheHeader(contentType, props);
			// computeIfAbsent adds no entry when the property is missing, because a null result is
			// not stored.
			headers.computeIfAbsent(prefix + "-playlist-duration", v -> props.getPropertyStr("playlistDuration"));
			headers.computeIfAbsent(prefix + "-stale-chunklist-duration",
					v -> props.getPropertyStr("staleChunklistDuration"));
			headers.computeIfAbsent(prefix + "-segment-duration", v -> props.getPropertyStr("segmentDuration"));
		}

		headers.put("cache-control", cacheControl);

		return headers;
	}

	@Override
	public boolean getFile(String srcFilename, String dstFilename)
	{
		return false;
	}

	@Override
	public PushPublishCloudStorageControllerResponse deleteFile(String filePath)
	{
		// Uses the same path rule as sendFile so a delete names the same object that the upload
		// created.
		filePath = getFileFullPath(filePath);

		PushPublishCloudStorageControllerResponse ret = requestHandler.deleteFile(filePath);
		if (debugLog)
			logger.info(CLASSNAME + ".deleteFile [" + filePath + "] success: " + ret.success + ", message: "
					+ ret.message);
		return ret;
	}

	@Override
	public PushPublishCloudStorageControllerResponse getBucketContents()
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		response.message = "getBucketContents not implemented";
		response.success = false;

		return response;
	}

	@Override
	public PushPublishCloudStorageControllerResponse clearBucketContents()
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		response.message = "clearBucketContents not implemented";
		response.success = false;

		return response;
	}

	@Override
	public PushPublishCloudStorageControllerResponse createBucket(String bucketName)
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		response.message = "createBucket not implemented";
		response.success = false;

		return response;
	}

	@Override
	public PushPublishCloudStorageControllerResponse deleteBucket(String bucketName)
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		response.message = "deleteBucket not implemented";
		response.success = false;

		return response;
	}

	@Override
	public String getBucketPlaybackURL()
	{
		String ret = "http";
		if (this.playbackSSL)
			ret += "s";
		ret += "://" + this.cdnHostName + "/" + prefix + "/" + (bucketRootPath != null ? bucketRootPath + "/" : "");
		return ret;
	}

	@Override
	public WMSProperties getWmsProp()
	{
		return props;
	}

	@Override
	public String getContextStr()
	{
		// Shows "Bucket?" until a bucket name is known; bucket b with root r gives "b:r".
		String retVal = "Bucket?";
		if (this.bucketName != null)
		{
			retVal = this.bucketName;
		}
		if (this.bucketRootPath != null)
		{
			retVal += ":"+this.bucketRootPath;
		}
		return retVal;
	}

	public String getCdnHostName()
	{
		return cdnHostName;
	}

	public String getPrefix()
	{
		return prefix;
	}
}
