// Stand-in for the media server's PushPublishUtils: map lookups, and the push-publish profiles that
// the module registers in pushpublish-profiles.properties.
package com.lanteza.wms.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PushPublishUtils {
	public static String getMapString(Map<String, String> map, String key) {
		return map.get(key);
	}

	public static String removeMapString(Map<String, String> map, String key) {
		return map.remove(key);
	}

	/**
	 * The settings of one profile: each {@code <profile>.<key>} line of the profiles file as
	 * {@code <key>}.
	 */
	public static HashMap<String, String> getProfile(String profile) {
		Properties all = new Properties();
		try (InputStream in = PushPublishUtils.class.getResourceAsStream("/pushpublish-profiles.properties")) {
			all.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		HashMap<String, String> ret = new HashMap<>();
		all.stringPropertyNames().stream()
				.filter(name -> name.startsWith(profile + "."))
				.forEach(name -> ret.put(name.substring(profile.length() + 1), all.getProperty(name)));
		if (ret.isEmpty()) {
			throw new IllegalArgumentException("unknown push-publish profile: " + profile);
		}
		return ret;
	}
}
