// Stand-in for the media server's entry store: entries per application, read, written and deleted
// through the PushPublishGroupManagerUtil that the entry's profile names.
package com.lanteza.wms.pushpublish.manager;

import com.lanteza.wms.pushpublish.group.PushPublishGroupManagerUtil;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushPublisher implements IPushPublisher {
	private final Map<String, Map<String, String>> entries = new ConcurrentHashMap<>();

	public Map<String, String> readEntry(String vhost, String appName, String entryName, boolean create) throws IOException {
		Map<String, String> stored = entries.get(key(vhost, appName, entryName));
		if (stored == null) {
			return create ? new HashMap<>() : null;
		}
		Map<String, String> entry = new HashMap<>(stored);
		getUtil(entry).onReadEntry(entry);
		return entry;
	}

	public void writeEntry(String vhost, String appName, String entryName, Map<String, String> entry) throws IOException {
		PushPublishGroupManagerUtil util = getUtil(entry);
		if (!util.validateEntry(entry)) {
			throw new IOException("entry not valid: " + entryName);
		}
		util.onWriteEntry(entries.get(key(vhost, appName, entryName)), entry);
		entries.put(key(vhost, appName, entryName), new HashMap<>(entry));
	}

	public void deleteEntry(String vhost, String appName, String entryName) throws IOException {
		Map<String, String> entry = entries.remove(key(vhost, appName, entryName));
		if (entry != null) {
			getUtil(entry).onDeleteEntry(entry);
		}
	}

	private static String key(String vhost, String appName, String entryName) {
		return vhost + "/" + appName + "/" + entryName;
	}

	private PushPublishGroupManagerUtil getUtil(Map<String, String> entry) throws IOException {
		try {
			String utilClass = PushPublishUtils.getProfile(entry.get("profile")).get("entryUtil");
			return (PushPublishGroupManagerUtil) Class.forName(utilClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IOException("no entry hooks for profile " + entry.get("profile"), e);
		}
	}
}
