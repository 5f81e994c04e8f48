/*
 * Drives the HLS push to the cloud from end to end. An entry is provisioned, and a stream is
 * started on the group with an H.264 sequence header of a chosen picture size. Chunks are then
 * added, and each upload is read back over HTTP from the root taken from the saved playback URL.
 * The tests check the CDN headers on chunks and playlists and the rendition folder, which the
 * cases show is named by the smaller side of the picture. They also check that chunks leaving a
 * capped window are deleted, that uploads are removed after the last stream stops unless VOD is
 * kept, and what the storage controller reports.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.VideoCloudTestBase;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerWowzaVideo;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandler;
import com.lanteza.wms.stream.MediaStreamBase;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PushPublishHTTPCupertinoWowzaVideoHandlerTest extends VideoCloudTestBase {
	/**
	 * Fixed bytes, so a chunk read back can be compared byte for byte.
	 */
	private static final byte[] CHUNK = "a transport stream chunk".getBytes();

	/**
	 * Playback root without "live/playlist.m3u8". It is set by publish, and every URL the tests
	 * fetch is built on it.
	 */
	private String hlsUrl;

	/**
	 * An FLV AVC sequence header whose SPS gives this picture size.
	 */
	private static AMFPacket codecConfig(int width, int height) {
		SeqParameterSet sps = new SeqParameterSet();
		sps.profileIdc = 100;
		sps.levelIdc = 40;
		sps.chromaFormatIdc = ColorSpace.YUV420J;
		sps.frameMbsOnlyFlag = true;
		// Sizes are coded in 16-pixel macroblocks minus one: 1080 rounds up to 68 blocks, so 67 is
		// stored here, and 1920 gives exactly 120 blocks, so 119.
		sps.picWidthInMbsMinus1 = (width + 15) / 16 - 1;
		sps.picHeightInMapUnitsMinus1 = (height + 15) / 16 - 1;
		sps.frameCroppingFlag = true;
		// Cropping trims the padding of the last macroblock, counted in 2-pixel units for 4:2:0
		// frame coding: a height of 1080 is padded to 1088, so 8 pixels give an offset of 4.
		sps.frameCropRightOffset = ((width + 15) / 16 * 16 - width) / 2;
		sps.frameCropBottomOffset = ((height + 15) / 16 * 16 - height) / 2;
		// An avcC record holding the one SPS, no PPS and 4-byte NAL length fields.
		ByteBuffer avcC = H264Utils.getAvcCData(H264Utils.createAvcCFromPS(List.of(H264Utils.writeSPS(sps, 64)), List.of(), 4));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// FLV video tag prefix: 0x17 is a keyframe with codec 7 (AVC), followed by packet type 0
		// (a sequence header) and a zero composition time.
		data.writeBytes(new byte[] {0x17, 0, 0, 0, 0});
		// Copies only the buffer's remaining bytes, because its backing array can be larger than
		// its content.
		data.write(avcC.array(), avcC.arrayOffset() + avcC.position(), avcC.remaining());
		return new AMFPacket(data.toByteArray());
	}

	private PushPublishGroupManager publish(Map<String, String> entry, MediaStreamBase stream, String... profileSettings) throws Exception {
		PushPublishGroupManager group = provision(entry, profileSettings);
		String playbackUrl = savedEntry(entry.get("entryName")).get(PushPublishWowzaCdnHandler.PLAYBACK_URL_KEY);
		// For example, .../hls/live/playlist.m3u8 becomes .../hls/, and rendition folders such as
		// 1080/ sit under that root.
		hlsUrl = playbackUrl.substring(0, playbackUrl.length() - "live/playlist.m3u8".length());
		// Starting the stream on the group creates the child session that does the uploads.
		group.streamStart("myStream", stream);
		return group;
	}

	private static HttpResponse<byte[]> get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static void awaitStatus(int status, String url) throws Exception {
		// Polls at most 50 times, 100 ms apart (about five seconds), because deletes happen in the
		// background; the final assert names the URL if the status never arrives.
		for (int i = 0; i < 50 && get(url).statusCode() != status; i++) {
			Thread.sleep(100);
		}
		assertEquals(status, get(url).statusCode(), url);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void pushesChunksAndPlaylistsWithCdnHeaders(boolean wildcardUploads) throws Exception {
		// Runs once for each upload mode of the cloud server, and the results must be the same in
		// both.
		startCloud(3600, wildcardUploads);
		MediaStreamBase stream = new MediaStreamBase(codecConfig(1920, 1080));
		publish(entry("push", "us"), stream);
		stream.addChunk("media_0.ts", CHUNK, 6500);

		HttpResponse<byte[]> chunk = get(hlsUrl + "1080/media_0.ts");
		assertArrayEquals(CHUNK, chunk.body());
		String targetId = savedEntry("push").get(PushPublishWowzaCdnHandler.STREAM_TARGET_ID_KEY);
		// The whole header map is compared, so any extra header fails the test; the 6500 ms chunk
		// shows as 6 in the segment duration but stays in milliseconds in the CMCD object.
		assertEquals(Map.of("content-type", List.of("video/MP2T"), "x-cdn-surrogate-key", List.of(targetId),
				"cache-control", List.of("public, max-age=86400"), "x-cdn-segment-duration", List.of("6"),
				"x-cdn-cmcd-object", List.of("d=6500")), withoutLength(chunk));

		HttpResponse<byte[]> chunklist = get(hlsUrl + "1080/chunklist.m3u8");
		assertTrue(new String(chunklist.body()).contains("#EXTINF:6.500,\nmedia_0.ts\n"));
		// Playlists get a one-second cache where chunks get a day, and the master below gets two
		// seconds.
		assertEquals(Map.of("content-type", List.of("application/vnd.apple.mpegurl"), "x-cdn-surrogate-key", List.of(targetId),
				"cache-control", List.of("public, max-age=1"), "x-cdn-segment-duration", List.of("6"),
				"x-cdn-playlist-duration", List.of("18"), "x-cdn-stale-chunklist-duration", List.of("18")), withoutLength(chunklist));

		HttpResponse<byte[]> master = get(hlsUrl + "live/playlist.m3u8");
		// The master refers to the rendition relative to its own live/ folder, hence ../1080/.
		assertTrue(new String(master.body()).contains("\n../1080/chunklist.m3u8\n"));
		assertEquals(List.of("public, max-age=2"), master.headers().allValues("cache-control"));
	}

	/**
	 * Drops headers that differ between responses, the length and also the date, so the rest can
	 * be compared exactly.
	 */
	private static Map<String, List<String>> withoutLength(HttpResponse<?> response) {
		Map<String, List<String>> headers = new HashMap<>(response.headers().map());
		headers.remove("content-length");
		headers.remove("date");
		return headers;
	}

	@Test
	void namesPortraitRenditionAndDeletesChunksLeavingTheCappedWindow() throws Exception {
		startCloud(3600, false);
		// Caps the window at 12000 ms, so only two of the three 6000 ms chunks fit and the oldest
		// falls out.
		appInstance.getProperties().setProperty("wowzaVideoMaxPlaylistDuration", "12000");
		MediaStreamBase stream = new MediaStreamBase(codecConfig(720, 1280));
		publish(entry("portrait", "us"), stream);
		for (int i = 0; i < 3; i++) {
			stream.addChunk("media_" + i + ".ts", CHUNK, 6000);
		}
		// The reported duration follows the cap: 12 seconds instead of 18 for three chunks.
		assertEquals(List.of("12"), get(hlsUrl + "720/chunklist.m3u8").headers().allValues("x-cdn-playlist-duration"));
		assertEquals(200, get(hlsUrl + "720/media_2.ts").statusCode());
		// The chunk outside the window is deleted in the background, hence the wait.
		awaitStatus(404, hlsUrl + "720/media_0.ts");
	}

	@Test
	void deletesUploadsAfterTheLastStreamStops() throws Exception {
		startCloud(3600, false);
		MediaStreamBase stream = new MediaStreamBase(codecConfig(1280, 720));
		PushPublishGroupManager group = publish(entry("stops", "us", "http.playlistTimeout", "300"), stream);
		stream.addChunk("media_0.ts", CHUNK, 6000);
		// Baseline count of delete scheduler threads, so the test can check below that the threads
		// started later end.
		long schedulers = schedulerThreads();
		// A stop followed by a restart must not delete anything, because the stream is live again;
		// the chunk is still there a second later.
		group.streamStop("myStream", stream);
		group.streamStart("myStream", stream);
		Thread.sleep(1000);
		assertEquals(200, get(hlsUrl + "720/media_0.ts").statusCode());
		// Stopping the last stream removes both the chunk and the master playlist.
		group.streamStop("myStream", stream);
		awaitStatus(404, hlsUrl + "720/media_0.ts");
		awaitStatus(404, hlsUrl + "live/playlist.m3u8");
		// Waits up to five seconds for the scheduler threads to end; a thread that stays alive
		// keeps the count above the baseline.
		for (int i = 0; i < 50 && schedulerThreads() > schedulers; i++) {
			Thread.sleep(100);
		}
		assertTrue(schedulerThreads() <= schedulers);

		MediaStreamBase vodStream = new MediaStreamBase(codecConfig(1280, 720));
		// With cloudstorage.enableVOD on, a stop removes the chunklist but keeps the chunks.
		group = publish(entry("vod", "us", "http.playlistTimeout", "300"), vodStream, "cloudstorage.enableVOD", "true");
		vodStream.addChunk("media_0.ts", CHUNK, 6000);
		group.streamStop("myStream", vodStream);
		awaitStatus(404, hlsUrl + "720/chunklist.m3u8");
		assertEquals(200, get(hlsUrl + "720/media_0.ts").statusCode());

		MediaStreamBase disconnected = new MediaStreamBase(codecConfig(1280, 720));
		group = publish(entry("disconnect", "us"), disconnected);
		disconnected.addChunk("media_0.ts", CHUNK, 6000);
		// A hard disconnect of the whole group must also delete what was uploaded.
		group.disconnect(true);
		awaitStatus(404, hlsUrl + "720/media_0.ts");
	}

	/**
	 * Live threads of the executors that schedule the deletes.
	 */
	private static long schedulerThreads() {
		// Executors' default thread factory makes non-daemon threads named pool-N-thread-M, so
		// threads of any other such pool in the JVM are counted too.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon() && thread.getName().startsWith("pool-")).count();
	}

	@Test
	void controllerReportsFromTheToken() throws Exception {
		startCloud(3600, false);
		provision(entry("controller", "us"));
		String targetId = savedEntry("controller").get(PushPublishWowzaCdnHandler.STREAM_TARGET_ID_KEY);
		// Splitting the path gives an empty string first, so index 2 is the second path segment,
		// which is the root the controller must report.
		String root = URI.create(savedEntry("controller").get(PushPublishWowzaCdnHandler.PLAYBACK_URL_KEY)).getPath().split("/")[2];
		PushPublishCloudStorageControllerWowzaVideo controller = new PushPublishCloudStorageControllerWowzaVideo();
		// Init without a stream target id and host must fail.
		assertFalse(controller.init(new WMSProperties(), false));

		WMSProperties props = new WMSProperties();
		props.setProperty("streamTargetId", targetId);
		props.setProperty("host", "localhost");
		props.setProperty("prefix", "cdn");
		// Hands over the handler that the start registered under bucketProxyRequestHandler-<id>.
		props.setProperty("bucketProxyRequestHandler", appInstance.getProperties().getProperty("bucketProxyRequestHandler-" + targetId));
		assertTrue(controller.init(props, false));
		assertEquals("https://localhost/cdn/" + root + "/", controller.getBucketPlaybackURL());
		assertEquals("bucket-us:" + root, controller.getContextStr());
		// Listing and fetching files are refused; the controller only reports the URL and context.
		assertFalse(controller.getBucketContents().success);
		assertFalse(controller.getFile("a", "b"));
	}
}
