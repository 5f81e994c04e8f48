/*
 * Tests how provisioning an entry deals with the cloud API. A new entry gets a stream target whose
 * id and playback URL are saved into the entry, with a bucket proxy handler registered under that
 * id. A refusal or an unreachable API leaves the group disconnected and the entry saved as
 * disabled. Bucket proxy tokens are renewed near expiry up to a fixed expiry, after which the
 * entry is disabled and its handler removed.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.lanteza.wms.pushpublish.VideoCloudTestBase;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.server.Server;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PushPublishWowzaCdnHandlerTest extends VideoCloudTestBase {
	@Test
	void createsTargetThenRefreshesTheStoredOne() throws Exception {
		startCloud(3600, false);
		// The region is padded with spaces and in upper case, and it is still accepted.
		PushPublishGroupManager group = provision(entry("e1", " EU "));
		// A connected state of 1 means the group is running and 0 means it stopped.
		assertEquals(1, group.getConnectedState());
		Map<String, String> saved = savedEntry("e1");
		String id = saved.get(PushPublishWowzaCdnHandler.STREAM_TARGET_ID_KEY);
		assertTrue(saved.get(PushPublishWowzaCdnHandler.PLAYBACK_URL_KEY).endsWith("/" + id + "/hls/live/playlist.m3u8"));
		assertInstanceOf(BucketProxyRequestHandler.class, appInstance.getProperties().getProperty("bucketProxyRequestHandler-" + id));

		// a created target would get a new id
		assertEquals(1, provision(saved).getConnectedState());
		// The same id shows that the stored target was refreshed and not created again.
		assertEquals(id, savedEntry("e1").get(PushPublishWowzaCdnHandler.STREAM_TARGET_ID_KEY));
	}

	@Test
	void refusalsDisableTheEntry() throws Exception {
		startCloud(3600, false);
		// An unknown region is refused, so the group stays disconnected and the entry is saved
		// with enabled set to false.
		PushPublishGroupManager refused = provision(entry("unknown-region", "mars"));
		assertEquals(0, refused.getConnectedState());
		assertEquals("false", savedEntry("unknown-region").get("enabled"));
		// Stops the refused group's timer and children before the next case.
		refused.disconnect(true);

		// The API rejects this token, so no target id is ever saved.
		Server.getInstance().getProperties().setProperty("wowzaVideoApiToken", "wrong-token");
		assertEquals(0, provision(entry("wrong-token", "us")).getConnectedState());
		Map<String, String> saved = savedEntry("wrong-token");
		assertEquals("false", saved.get("enabled"));
		assertNull(saved.get(PushPublishWowzaCdnHandler.STREAM_TARGET_ID_KEY));

		// With the API stopped, the start fails on the connection instead of a refusal, with the
		// same result.
		cloud.stop();
		assertEquals(0, provision(entry("unreachable", "us")).getConnectedState());
		assertEquals("false", savedEntry("unreachable").get("enabled"));
	}

	@Test
	void renewsNearExpiryAndStopsAtTheFixedTrialExpiry() throws Exception {
		// A 3-second token lifetime puts each token near expiry as soon as it is fetched, so the
		// second fetch renews it.
		startCloud(3, false);
		ApiRequestHandler api = new ApiRequestHandler(appInstance, new HttpRequestHandler(appInstance, "tokens", false), false);
		String id = api.createWvStreamTarget("tokens", "us").getId();
		BucketProxyAuthToken first = api.getBucketProxyAuthToken(id);
		BucketProxyAuthToken renewed = api.getBucketProxyAuthToken(id);
		// A renewal keeps the uptime id and the expiration and changes only the token string.
		assertEquals(first.getUptimeId(), renewed.getUptimeId());
		assertEquals(first.getExpiration(), renewed.getExpiration());
		assertNotEquals(first.getBucketProxyTokenString(), renewed.getBucketProxyTokenString());
		api.deleteBucketProxyAuthToken(id);
		// After a delete, the next fetch starts a new uptime.
		assertNotEquals(first.getUptimeId(), api.getBucketProxyAuthToken(id).getUptimeId());

		PushPublishGroupManager group = provision(entry("trial", "us"));
		group.connect();
		// the renewal before the expiry cannot reach the API; the refresh goes on
		cloud.stop();
		String targetId = savedEntry("trial").get(PushPublishWowzaCdnHandler.STREAM_TARGET_ID_KEY);
		// Polls for up to ten seconds until the refresh reaches the fixed expiry and disables the
		// entry.
		for (int i = 0; i < 100 && !"false".equals(savedEntry("trial").get("enabled")); i++) {
			Thread.sleep(100);
		}
		assertEquals("false", savedEntry("trial").get("enabled"));
		assertEquals(0, group.getConnectedState());
		// Once the entry stops, its bucket proxy handler is removed.
		assertNull(appInstance.getProperties().getProperty("bucketProxyRequestHandler-" + targetId));
	}
}
