/*
 * Holds the bucket proxy token fields, which Jackson fills from JSON through the annotated private
 * fields. From them it derives the expiry check, the request URI for a file and the parts of
 * rootUrl.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class BucketProxyAuthToken
{
	@JsonProperty("bucket_proxy_url")
	private String bucketProxyUrl;
	@JsonProperty
	private String region;
	@JsonProperty
	private String bucket;
	@JsonProperty("wildcard_upload_url")
	private boolean wildcardUploadUrl;
	@JsonProperty("surrogate_key")
	private String surrogateKey;
	@JsonProperty("header_prefix")
	private String headerPrefix;
	@JsonProperty
	private String expiration;
	/**
	 * The JSON flag "expiration_fixed" is read as marking a trial token, which the API handler
	 * refuses to renew once expired.
	 */
	@JsonProperty("expiration_fixed")
	private boolean trialToken;
	@JsonProperty("uptime_id")
	private String uptimeId;
	@JsonProperty("root_url")
	private String rootUrl;
	@JsonProperty("bpts")
	private String bucketProxyTokenString;

	public String getBucketProxyUrl()
	{
		return bucketProxyUrl;
	}

	public String getRegion()
	{
		return region;
	}

	public String getBucket()
	{
		return bucket;
	}

	public boolean isWildcardUploadUrl()
	{
		return wildcardUploadUrl;
	}

	public String getSurrogateKey()
	{
		return surrogateKey;
	}

	public String getHeaderPrefix()
	{
		return headerPrefix;
	}

	public String getExpiration()
	{
		return expiration;
	}

	public String getUptimeId()
	{
		return uptimeId;
	}

	public String getRootUrl()
	{
		return rootUrl;
	}

	public String getBucketProxyTokenString()
	{
		return bucketProxyTokenString;
	}

	public boolean isTrialToken()
	{
		return trialToken;
	}

	/**
	 * expiration has no zone, so it is parsed as an ISO local date-time and read as UTC; the
	 * result is true only when checkTime is strictly later, e.g. expiry 10:00:00 and a check at
	 * 10:00:00 give false.
	 */
	public boolean willBeExpired(ZonedDateTime checkTime)
	{
		return checkTime.isAfter(ZonedDateTime.of(LocalDateTime.parse(expiration), ZoneId.of("UTC")));
	}

	/**
	 * A leading "/" is added to filename if missing. For root "r/live/s1" and "seg.ts" this gives
	 * bucketProxyUrl + "r/seg.ts?" + token + "&region=..&bucket=..".
	 */
	public URI getRequestUri(String filename, boolean isDeleteRequest)
	{
		if (filename != null && !filename.startsWith("/"))
		{
			filename = "/" + filename;
		}
		// The root path and the filename are joined directly, so the leading slash added above is
		// what separates them.
		String ret = bucketProxyUrl
				+ getBucketRootPath()
				+ filename;
		ret += "?" + bucketProxyTokenString
				+ "&region=" + region
				+ "&bucket=" + bucket;

		return URI.create(ret);
	}

	/**
	 * Returns the last "/" segment of rootUrl, e.g. "r/live/s1" gives "s1".
	 */
	public String getStreamName()
	{
		String[] parts = rootUrl.split("/");
		return parts[parts.length - 1];
	}

	/**
	 * Returns the first segment, e.g. "r" for "r/live/s1"; a rootUrl that starts with "/" gives an
	 * empty string.
	 */
	public String getBucketRootPath()
	{
		String[] parts = rootUrl.split("/");
		return parts[0];
	}
}
