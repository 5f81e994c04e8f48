/*
 * Uploads and deletes stream files through the bucket proxy, using the token handed in by
 * updateAuthToken. An upload first obtains a presigned URL and then PUTs the data. In wildcard
 * mode one URL is cached and shared by all files; otherwise a URL is fetched per file. Uploaded
 * files that should not persist are tracked in filesToDelete, and shutdown sets a flag and deletes
 * the tracked files on a separate thread. Uploads and deletes are refused while the token is null
 * or expired.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BucketProxyRequestHandler
{
	private static final Class<BucketProxyRequestHandler> CLASS = BucketProxyRequestHandler.class;
	private static final String CLASS_NAME = CLASS.getSimpleName();

	private final HttpRequestHandler httpRequestHandler;
	private final String streamTargetId;
	private final boolean vodEnabled;
	private final boolean debugLog;
	private final WMSLogger logger;
	/**
	 * A concurrent set, because uploads add to it and deleteFile removes from it on request
	 * threads while the shutdown thread drains it.
	 */
	private final Set<String> filesToDelete = ConcurrentHashMap.newKeySet();
	/**
	 * Set once by shutdown; uploads check it before and after the PUT.
	 */
	private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
	/**
	 * The in-flight presigned URL request in wildcard mode, reused by a caller that finds it set
	 * and cleared after each fetch.
	 */
	private CompletableFuture<HttpResponse<String>> pendingUrlRequest;
	private PreSignedUrl wildcardUrl;
	private BucketProxyAuthToken authToken;

	public BucketProxyRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpRequestHandler,
									 String streamTargetId, boolean vodEnabled, boolean debugLog)
	{
		this.httpRequestHandler = httpRequestHandler;
		this.streamTargetId = streamTargetId;
		this.vodEnabled = vodEnabled;
		this.debugLog = debugLog;
		this.logger = WMSLoggerFactory.getLoggerObj(CLASS, appInstance);
	}

	/**
	 * Replaces the token used by every later upload, delete and getter; a null token stops uploads
	 * and deletes.
	 */
	public void updateAuthToken(BucketProxyAuthToken authToken)
	{
		this.authToken = authToken;
	}

	private Optional<URI> getUploadUrl(String filePath)
	{
		if (authToken == null)
		{
			return Optional.empty();
		}

		if (authToken.isWildcardUploadUrl())
		{
			// The stream name is the first path segment: "/s1/hls/seg.ts" gives start 1, end 3 and
			// "s1", and the URL becomes the wildcard URL plus "/hls/seg.ts". A path with no
			// further slash uses the whole rest as the name and appends nothing.
			int streamNameStartIdx = filePath.startsWith("/") ? 1 : 0;
			int streamNameEndIdx = filePath.indexOf("/", streamNameStartIdx);
			if (streamNameEndIdx == -1)
			{
				streamNameEndIdx = filePath.length();
			}
			String streamName = filePath.substring(streamNameStartIdx, streamNameEndIdx);
			// One wildcard URL serves all files. It is fetched again only when absent or within 10
			// seconds of expiring, by one thread at a time.
			synchronized (this)
			{
				// A fetch that returns null stores null, so the next call tries again; a fetch
				// that throws leaves the old value and propagates to uploadFile.
				if (wildcardUrl == null || wildcardUrl.isExpiring())
				{
					wildcardUrl = getPreSignedUrl(streamName);
				}
			}

			if (wildcardUrl != null)
			{
				return Optional.of(URI.create(wildcardUrl.url + filePath.substring(streamNameEndIdx)));
			}
		}
		else
		{
			// Without wildcard URLs, each file gets its own presigned URL request.
			PreSignedUrl presignedUrl = getPreSignedUrl(filePath);
			if (presignedUrl != null)
			{
				return Optional.of(URI.create(presignedUrl.url));
			}
		}

		return Optional.empty();
	}

	/**
	 * GETs the token's request URI for path and expects 200 with textual "url" and "expires"
	 * fields, found anywhere in the JSON by findPath. Missing or non-text fields give null, and
	 * other statuses throw with that status.
	 */
	private PreSignedUrl getPreSignedUrl(String path)
	{
		try
		{
			CompletableFuture<HttpResponse<String>> future;
			if (authToken.isWildcardUploadUrl() && pendingUrlRequest != null)
			{
				future = pendingUrlRequest;
			}
			else
			{
				URI requestUri = authToken.getRequestUri(path, false);
				if (debugLog)
				{
					logger.info(CLASS_NAME + ".getSignedUrl [" + streamTargetId + "/" + path + "] request: " + requestUri);
				}

				future = httpRequestHandler.getWithRetry(requestUri);
				if (authToken.isWildcardUploadUrl())
				{
					pendingUrlRequest = future;
				}
			}
			HttpResponse<String> response = future.join();
			if (response.statusCode() != HttpURLConnection.HTTP_OK)
			{
				throw new WowzaVideoAuthException(response.statusCode(), response.body());
			}
			ObjectMapper mapper = new ObjectMapper();
			try
			{
				JsonNode node = mapper.readTree(response.body());
				JsonNode urlNode = node.findPath("url");
				JsonNode expiresNode = node.findPath("expires");
				if (!urlNode.isTextual() || !expiresNode.isTextual())
				{
					return null;
				}

				PreSignedUrl presignedUrl = new PreSignedUrl(urlNode.textValue(), expiresNode.textValue());
				if (debugLog)
				{
					logger.info(CLASS_NAME + ".getSignedUrl [" + streamTargetId + path + "] response: " + presignedUrl);
				}
				return presignedUrl;
			}
			catch (JsonProcessingException e)
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			// Cleared on every exit, success or failure, so a finished or failed request is not
			// reused by the next caller.
			pendingUrlRequest = null;
		}
	}

	/**
	 * Never throws; failures go into the response message. Example: with a valid token and VOD on,
	 * a 200 for chunklist.m3u8 records the file for later deletion, while a 200 for a segment
	 * keeps the file.
	 */
	public PushPublishCloudStorageControllerResponse uploadFile(String filePath, byte[] data, Map<String, String> headers)
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		try
		{
			if (authToken != null && !authToken.willBeExpired(ZonedDateTime.now(ZoneId.of("UTC"))))
			{
				getUploadUrl(filePath)
						.ifPresentOrElse(uri -> {
							try
							{
								if (debugLog)
								{
									logger.info(CLASS_NAME + ".uploadFile [" + streamTargetId + filePath + "] request uri: " + uri);
								}

								// Once shutdown has started, the upload is skipped but still
								// reported as a success with the message "shutting down".
								if (shuttingDown.get())
								{
									response.success = true;
									response.message = "shutting down";
									return;
								}

								HttpResponse<String> httpResponse = httpRequestHandler.putWithRetry(uri, data, headers).join();
								if (debugLog)
								{
									logger.info(CLASS_NAME + ".uploadFile [" + streamTargetId + filePath + "] response: status: " +
													httpResponse.statusCode() + ", body: " + httpResponse.body());
								}

								if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK)
								{
									response.success = true;
									// Without VOD every file is transient; with VOD only live
									// playlists are. If shutdown began during the PUT, the file is
									// deleted now because the cleanup may already have drained the
									// set.
									if (!vodEnabled || isLivePlaylist(filePath))
									{
										if (shuttingDown.get())
										{
											deleteFile(filePath);
										}
										else
										{
											filesToDelete.add(filePath);
										}
									}
								}
								// Status and body are recorded for any reply, not only for 200.
								response.status = httpResponse.statusCode();
								response.message = httpResponse.body();
							}
							catch (Exception e1)
							{
								if (debugLog)
								{
									logger.error(CLASS_NAME + ".uploadFile [" + streamTargetId + filePath + "] inner exception", e1);
								}
								response.message = e1.getMessage();
							}
						}, () -> response.message = "getUploadUrl failed");
			}
			else
			{
				response.message = "authToken is null or expired";
			}
		}
		catch (Exception e)
		{
			if (debugLog)
			{
				logger.error(CLASS_NAME + ".uploadFile [" + streamTargetId + filePath + "] outer exception", e);
			}
			response.message = e.getMessage();
		}

		return response;
	}

	/**
	 * Matches by suffix, so any path ending in "chunklist.m3u8" counts.
	 */
	private boolean isLivePlaylist(String filePath)
	{
		return Arrays.stream(new String[]{"/hls/live/playlist.m3u8", "chunklist.m3u8"})
				.anyMatch(filePath::endsWith);
	}

	/**
	 * Sends the DELETE without waiting for it; success means only that the request was sent, and
	 * after that the file is no longer tracked.
	 */
	public PushPublishCloudStorageControllerResponse deleteFile(String filePath)
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		if (authToken != null && !authToken.willBeExpired(ZonedDateTime.now(ZoneId.of("UTC"))))
		{
			try
			{
				URI uri = authToken.getRequestUri(filePath, true);
				if (debugLog)
				{
					logger.info(CLASS_NAME + ".deleteFile [" + streamTargetId + filePath + "] request uri: " + uri);
				}
				httpRequestHandler.deleteWithRetry(uri)
						.thenAccept(httpResponse -> {
							if (debugLog)
							{
								logger.info(CLASS_NAME + ".deleteFile [" + streamTargetId + filePath + "] response: status: " +
										httpResponse.statusCode() + ", body: " + httpResponse.body());
							}
						});
				response.success = true;
				filesToDelete.remove(filePath);
			}
			catch (Exception e)
			{
				response.message = e.getMessage();
			}
		}
		else
		{
			response.message = "authToken is null or expired";
		}

		return response;
	}

	/**
	 * These getters return null when no token has been set.
	 */
	public String getBucket()
	{
		if (authToken != null)
		{
			return authToken.getBucket();
		}
		return null;
	}

	public String getBucketRootPath()
	{
		if (authToken != null)
		{
			return authToken.getBucketRootPath();
		}
		return null;
	}

	public String getSurrogateKey()
	{
		if (authToken != null)
		{
			return authToken.getSurrogateKey();
		}
		return null;
	}

	public String getHeaderPrefix()
	{
		if (authToken != null)
		{
			return authToken.getHeaderPrefix();
		}
		return null;
	}

	/**
	 * The flag is set before the cleanup is scheduled, so uploads finishing afterwards delete
	 * their own file instead of adding it to the set.
	 */
	public void shutdown()
	{
		shuttingDown.set(true);
		// Cleanup runs on its own thread so shutdown returns without waiting for deletes. The
		// executor is shut down at once, so the thread ends after the cleanup.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this::deleteRemainingFiles);
		executor.shutdown();
	}

	/**
	 * Copies and then clears the tracked set, and deletes the copied files in parallel. Each
	 * delete needs a valid token, so with an expired token the files are not deleted but are no
	 * longer tracked.
	 */
	public void deleteRemainingFiles()
	{
		List<String> fileList = new ArrayList<>(filesToDelete);
		filesToDelete.clear();
		fileList.parallelStream().forEach(this::deleteFile);
	}

	private static class PreSignedUrl
	{
		private final String url;
		private final String expires;

		public PreSignedUrl(String url, String expires)
		{
			this.url = url;
			this.expires = expires;
		}

		@Override
		public String toString()
		{
			return "{"
					+ "url': '" + url + '\''
					+ ", expires': '" + expires + '\''
					+ '}';
		}

		/**
		 * True once now plus 10 seconds is after the expiry, read as UTC: an expiry of 10:00:00
		 * counts as expiring from just after 09:59:50.
		 */
		public boolean isExpiring()
		{
			return ZonedDateTime.now(ZoneId.of("UTC")).plusSeconds(10).isAfter(ZonedDateTime.of(LocalDateTime.parse(expires), ZoneId.of("UTC")));
		}
	}
}
