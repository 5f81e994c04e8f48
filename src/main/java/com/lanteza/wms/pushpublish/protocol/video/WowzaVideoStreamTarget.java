/*
 * Holds a stream target read from JSON by Jackson, keeping its id, name, region and playback URLs
 * while skipping unmapped fields.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Holds Wowza Video response data
 */
// ignore response properties not mapped here
@JsonIgnoreProperties(ignoreUnknown = true)
class WowzaVideoStreamTarget {
	@JsonProperty
	private String id;
	@JsonProperty
	private String name;
	@JsonProperty
	private String region;
	@JsonProperty("playback_urls")
	private Map<String, List<Map<String, String>>> playbackUrls;

	public String getId() {
		return id;
	}

	public String getPlaybackUrl() {
		// Takes the "url" value of the first entry in the "hls" list, or returns "unknown" when no
		// playback URLs were mapped.
		return !playbackUrls.isEmpty() ? playbackUrls.get("hls").get(0).get("url") : "unknown";
	}
}
