/*
 * Talks to the stream target REST API: it creates or re-reads a stream target, and it obtains,
 * renews and releases the bucket proxy token used for uploads. Every request goes through the
 * shared HttpRequestHandler with the same two headers, built once in the constructor, and blocks
 * on join() for the reply, except the token delete. The one cached token lives in authToken:
 * getBucketProxyAuthToken fills or renews it, and deleteBucketProxyAuthToken clears it so the next
 * get creates a fresh one. Replies other than 200 or 201 become exceptions that carry the HTTP
 * status and the body.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

public class ApiRequestHandler
{
	public static final Class<ApiRequestHandler> CLASS = ApiRequestHandler.class;
	public static final String CLASSNAME = CLASS.getSimpleName();
	public static final String DEFAULT_API_HOST_NAME = "wse-api.video.lanteza.com";
	public static final String DEFAULT_API_PATH = "api/wse/v2/stream_targets/";

	private final WMSLogger logger;
	private final boolean debugLog;
	private final String apiHostName;
	private final String apiPath;
	private final HttpRequestHandler httpRequestHandler;
	private final Map<String, String> httpHeaders;
	/**
	 * Cached token shared by the get and delete calls; null until the first successful fetch, and
	 * null again after deleteBucketProxyAuthToken.
	 */
	private BucketProxyAuthToken authToken;

	public ApiRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpRequestHandler, boolean debugLog)
	{
		this.httpRequestHandler = httpRequestHandler;
		this.logger = WMSLoggerFactory.getLoggerObj(CLASS, appInstance);
		this.debugLog = debugLog;

		WMSProperties props = Server.getInstance().getProperties();
		this.apiHostName = props.getPropertyStr("wowzaVideoApiHostName", DEFAULT_API_HOST_NAME);
		this.apiPath = props.getPropertyStr("wowzaVideoApiPath", DEFAULT_API_PATH);
		String apiToken = props.getPropertyStr("wowzaVideoApiToken");
		// The key header is the last five characters of the value stored under "ss"; a value
		// shorter than five characters makes substring throw, so construction fails.
		String key = (String) MediaStreamBase.sinfo.get("ss");
		String serverKey = key.substring(key.length() - 5);
		// Map.of gives an immutable header map that is reused by every request.
		this.httpHeaders = Map.of(
				"Authorization", "Bearer " + apiToken,
				"wse-api-key", serverKey
		);
	}

	public WowzaVideoStreamTarget createWvStreamTarget(String entryName, String region) throws IOException
	{
		// Null arguments are turned into the API exception with status 412, so callers handle them
		// like an API refusal.
		try
		{
			Objects.requireNonNull(entryName, "entryName is required to create a Wowza Video Stream Target");
			Objects.requireNonNull(region, "region is required to create a Wowza Video Stream Target");
		}
		catch (NullPointerException npe)
		{
			throw new WowzaVideoAuthException(HttpURLConnection.HTTP_PRECON_FAILED, npe.getMessage());
		}
		final String url = "https://" + apiHostName + "/" + apiPath;
		// Serialises to {"stream_target":{"name":...,"region":...}}; Map.of rejects null values,
		// which the checks above already exclude.
		final Map<String, Map<String, String>> payloadMap = Map.of(
				"stream_target", Map.of(
						"name", entryName,
						"region", region
				)
		);
		String payload = new ObjectMapper().writeValueAsString(payloadMap);

		// join() blocks the calling thread until the retrying POST completes.
		HttpResponse<String> response = httpRequestHandler.postWithRetry(URI.create(url), payload, httpHeaders).join();
		if (debugLog)
		{
			logger.info(CLASSNAME + ".createWvStreamTarget() uri: " + url + ", response: " + response.statusCode() + ", body: " + response.body());
		}
		return handleApiResponse(response.statusCode(), response.body());
	}

	/**
	 * Shared by create and refresh: 200 or 201 maps the "stream_target" object onto the target
	 * type, and any other status throws with that status and the raw body, e.g. a 404 from
	 * refresh.
	 */
	WowzaVideoStreamTarget handleApiResponse(int status, String json)
	{
		if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED)
		{
			try
			{
				ObjectMapper mapper = new ObjectMapper();
				return mapper.convertValue(mapper.readTree(json).get("stream_target"), WowzaVideoStreamTarget.class);
			}
			catch (JsonProcessingException e)
			{
				// Malformed JSON on a success status surfaces as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		throw new WowzaVideoAuthException(status, json);
	}

	public WowzaVideoStreamTarget refreshWvStreamTarget(String streamTargetId)
	{
		try
		{
			Objects.requireNonNull(streamTargetId, "Wowza Video Stream Target Id is null");
		}
		catch (NullPointerException npe)
		{
			throw new WowzaVideoAuthException(HttpURLConnection.HTTP_PRECON_FAILED, npe.getMessage());
		}
		// The id is appended to the base URL, so this GET reads one stream target.
		final String url = "https://" + apiHostName + "/" + apiPath + streamTargetId;

		HttpResponse<String> response = httpRequestHandler.getWithRetry(URI.create(url), httpHeaders).join();
		if (debugLog)
		{
			logger.info(CLASSNAME + ".refreshWvStreamTarget() uri: " + url + ", response: " + response.statusCode() + ", body: " + response.body());
		}

		return handleApiResponse(response.statusCode(), response.body());
	}

	/**
	 * Returns the cached token after fetching or renewing it: with no token it creates one; a
	 * trial token already past expiry throws 410, which is not caught here; otherwise a token
	 * expiring within 30 seconds is renewed. Example: expiry 12:00:00 and now 11:59:40 give a
	 * check time of 12:00:10, which is after expiry, so it renews.
	 */
	public BucketProxyAuthToken getBucketProxyAuthToken(String streamTargetId)
	{
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
		try
		{
			if (authToken == null)
			{
				getNewAuthToken(streamTargetId, null);
			}
			else
			{
				if (authToken.isTrialToken() && authToken.willBeExpired(now))
				{
					throw new WowzaVideoAuthException(HttpURLConnection.HTTP_GONE, "Trial token has expired");
				}

				if (authToken.willBeExpired(now.plusSeconds(30)))
				{
					getNewAuthToken(streamTargetId, authToken.getUptimeId());
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".getBucketProxyAuthToken error [" + streamTargetId + "]", e);
		}

		return authToken;
	}

	/**
	 * With no uptime id it POSTs with no body to create a token; with one, it GETs
	 * .../bucket_proxy_token/{uptimeId} to renew the existing token. Only a 200 or 201 replaces
	 * authToken; otherwise the old token stays and the status is thrown.
	 */
	private void getNewAuthToken(String streamTargetId, String uptimeId) throws IOException, InterruptedException
	{
		final String url = "https://" + apiHostName + "/" + apiPath + streamTargetId + "/bucket_proxy_token";
		HttpResponse<String> response;
		if (uptimeId == null)
		{
			response = httpRequestHandler.postWithRetry(URI.create(url), null, httpHeaders).join();
		}
		else
		{
			response = httpRequestHandler.getWithRetry(URI.create(url + "/" + uptimeId), httpHeaders).join();
		}
		int status = response.statusCode();
		String body = response.body();
		if (debugLog)
		{
			logger.info(CLASSNAME + ".getNewAuthToken() uri: " + url + (uptimeId != null ? "/" + uptimeId: "") + ", response: " + response.statusCode() + ", body: " + response.body());
		}

		if (status == HttpURLConnection.HTTP_OK
				|| status == HttpURLConnection.HTTP_CREATED)
		{
			authToken = handleAuthTokenResponse(body);
		}
		else
		{
			throw new WowzaVideoAuthException(status, body);
		}
	}

	private BucketProxyAuthToken handleAuthTokenResponse(String json)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			return mapper.convertValue(mapper.readTree(json).get("bucket_proxy_token"), BucketProxyAuthToken.class);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The DELETE runs asynchronously and is not awaited; the token is cleared at once, so a later
	 * get creates a new token instead of renewing the deleted one. Nothing happens when there is
	 * no token.
	 */
	public void deleteBucketProxyAuthToken(String streamTargetId)
	{
		if (authToken != null)
		{
			final String url = "https://" + apiHostName + "/" + apiPath + streamTargetId + "/bucket_proxy_token/" + authToken.getUptimeId();
			httpRequestHandler.deleteWithRetry(URI.create(url), httpHeaders)
					.thenAccept(response -> {
						if (debugLog)
						{
							logger.info(CLASSNAME + ".deleteFile [" + streamTargetId + "] request: " + url + ", response: " + response.statusCode() + ", body: " + response.body());
						}
					});
			authToken = null;
		}
	}
}
