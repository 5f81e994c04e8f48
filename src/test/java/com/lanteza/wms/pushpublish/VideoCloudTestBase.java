/*
 * Gives the video cloud tests one fixture: the API server runs in-process and the server
 * properties point at it with the test token, and an entry map built here is then provisioned
 * through the media server start against a stored profile with optional overrides. What the start
 * wrote back is read from the push publisher's saved entry. The cloud must be started before
 * provisioning, because the API host name and token are only set there; the server is stopped
 * after every test.
 */
package com.lanteza.wms.pushpublish;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.pushpublish.manager.PushPublisher;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.PushPublishUtils;
import mediaserver.MediaServerStart;
import org.junit.jupiter.api.AfterEach;
import videocloud.VideoCloudServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the video cloud API replacement in-process and provisions entries the way the start does.
 */
public abstract class VideoCloudTestBase {
	protected static final String API_TOKEN = "test-api-token";
	protected final ApplicationInstance appInstance = new ApplicationInstance("_defaultVHost_", "live");
	protected final PushPublisher pushPublisher = new PushPublisher();
	protected VideoCloudServer cloud;

	protected void startCloud(long tokenLifetimeSeconds, boolean wildcardUploads) throws Exception {
		// A port of 0 is passed and the port actually used is read back with getPort for the host
		// name below.
		cloud = new VideoCloudServer(0, API_TOKEN, tokenLifetimeSeconds, wildcardUploads);
		cloud.start();
		Server.getInstance().getProperties().setProperty("wowzaVideoApiHostName", "localhost:" + cloud.getPort());
		Server.getInstance().getProperties().setProperty("wowzaVideoApiToken", API_TOKEN);
		// sinfo is a static map, so this value stays set for every later test in the same JVM.
		MediaStreamBase.sinfo.put("ss", "test-server-key");
	}

	@AfterEach
	void stopCloud() {
		// Null when a test fails or returns before startCloud ran.
		if (cloud != null) {
			cloud.stop();
		}
	}

	/**
	 * more holds alternating keys and values that add to or override the four defaults, e.g.
	 * entry("stops", "us", "http.playlistTimeout", "300") gives five keys; an odd count fails on
	 * the last key with ArrayIndexOutOfBoundsException.
	 */
	protected static Map<String, String> entry(String entryName, String region, String... more) {
		// Copied into a HashMap because Map.of is immutable and the loop below writes into it.
		Map<String, String> entry = new HashMap<>(Map.of("entryName", entryName, "profile", "cloud-cdn",
				"sourceStreamName", "myStream", "wowzaVideo.region", region));
		for (int i = 0; i < more.length; i += 2) {
			entry.put(more[i], more[i + 1]);
		}
		return entry;
	}

	/**
	 * profileSettings are key and value pairs, read in the same way as in entry, and put over the
	 * stored cloud-cdn profile before the entry starts.
	 */
	protected PushPublishGroupManager provision(Map<String, String> entry, String... profileSettings) throws Exception {
		HashMap<String, String> profile = PushPublishUtils.getProfile("cloud-cdn");
		for (int i = 0; i < profileSettings.length; i += 2) {
			profile.put(profileSettings[i], profileSettings[i + 1]);
		}
		return MediaServerStart.startEntry(appInstance, pushPublisher, entry, profile);
	}

	/**
	 * The saved entry is where tests find the target id and playback URL that provisioning wrote
	 * back.
	 */
	protected Map<String, String> savedEntry(String entryName) throws Exception {
		return pushPublisher.readEntry(appInstance.getVHost(), appInstance.getName(), entryName, false);
	}
}
