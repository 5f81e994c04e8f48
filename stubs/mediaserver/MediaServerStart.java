// The media server's start, for runs on this machine: does the media server's part for one
// push-publish entry and one published stream, and no more.
// Usage: MediaServerStart <server settings> <entry> <clip.flv> <clip media playlist .m3u8>
package mediaserver;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.pushpublish.manager.PushPublisher;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MediaServerStart {
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: MediaServerStart <server settings> <entry> <clip.flv> <clip media playlist .m3u8>");
			System.exit(2);
		}
		Map<String, String> settings = readSettings(Path.of(args[0]));
		settings.forEach(Server.getInstance().getProperties()::setProperty);
		MediaStreamBase.sinfo.put("ss", settings.get("serverKey"));
		Map<String, String> entry = readSettings(Path.of(args[1]));

		ApplicationInstance appInstance = new ApplicationInstance("_defaultVHost_", "live");
		PushPublisher pushPublisher = new PushPublisher();
		PushPublishGroupManager group = startEntry(appInstance, pushPublisher, entry, PushPublishUtils.getProfile(entry.get("profile")));
		if (group.getConnectedState() == 1) {
			group.connect();
			String streamName = entry.get("sourceStreamName");
			MediaStreamBase stream = new MediaStreamBase(readCodecConfig(Path.of(args[2])));
			group.streamStart(streamName, stream);
			publish(stream, Path.of(args[3]));
			group.streamStop(streamName, stream);
			System.out.println("stream stopped, waiting for the delete");
			Thread.sleep(2 * Long.parseLong(entry.getOrDefault("http.playlistTimeout", "120000")) + 2000);
			group.disconnect(true);
		}
		System.out.println("saved entry: " + pushPublisher.readEntry(appInstance.getVHost(), appInstance.getName(), entry.get("entryName"), false));
		System.exit(0);
	}

	/**
	 * Stores the entry, then creates the group handler that its profile names and runs init and
	 * the load of the profile map and of the stored entry.
	 */
	public static PushPublishGroupManager startEntry(IApplicationInstance appInstance, PushPublisher pushPublisher,
			Map<String, String> entry, HashMap<String, String> profile) throws Exception {
		String entryName = entry.get("entryName");
		pushPublisher.writeEntry(appInstance.getVHost(), appInstance.getName(), entryName, entry);
		PushPublishGroupManager group = (PushPublishGroupManager) Class.forName(profile.get("handler")).getDeclaredConstructor().newInstance();
		group.init(appInstance, entryName, null, profile, entry, pushPublisher, Boolean.parseBoolean(entry.get("debug")));
		group.load(new HashMap<>(profile));
		group.load(new HashMap<>(pushPublisher.readEntry(appInstance.getVHost(), appInstance.getName(), entryName, false)));
		return group;
	}

	private static Map<String, String> readSettings(Path file) throws IOException {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(file)) {
			properties.load(in);
		}
		Map<String, String> ret = new HashMap<>();
		properties.stringPropertyNames().forEach(name -> ret.put(name, properties.getProperty(name)));
		return ret;
	}

	/**
	 * The first AVC sequence header tag of an FLV file.
	 */
	private static AMFPacket readCodecConfig(Path flv) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(flv));
		// the header's size is at offset 5; the first previous-tag-size follows the header
		in.position(in.getInt(5) + 4);
		while (in.remaining() > 11) {
			int type = in.get() & 0x1f;
			int size = (in.getShort() & 0xffff) << 8 | in.get() & 0xff;
			// timestamp, its extension and the stream id
			in.position(in.position() + 7);
			byte[] data = new byte[size];
			in.get(data);
			in.getInt();
			if (type == 9 && size > 5 && data[1] == 0) {
				return new AMFPacket(data);
			}
		}
		throw new IOException("no AVC sequence header in " + flv);
	}

	/**
	 * Hands each chunk of the media playlist to the stream once its duration has passed.
	 */
	private static void publish(MediaStreamBase stream, Path playlist) throws IOException, InterruptedException {
		long duration = 0;
		for (String line : Files.readAllLines(playlist)) {
			if (line.startsWith("#EXTINF:")) {
				duration = Math.round(Double.parseDouble(line.substring("#EXTINF:".length(), line.indexOf(','))) * 1000);
			} else if (!line.isBlank() && !line.startsWith("#")) {
				Thread.sleep(duration);
				stream.addChunk(Path.of(line).getFileName().toString(), Files.readAllBytes(playlist.resolveSibling(line)), duration);
			}
		}
	}
}
