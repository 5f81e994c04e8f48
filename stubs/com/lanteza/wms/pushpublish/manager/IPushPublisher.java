// Stand-in for the media server's IPushPublisher: the store of push-publish entries.
package com.lanteza.wms.pushpublish.manager;

import java.io.IOException;
import java.util.Map;

public interface IPushPublisher {
	/**
	 * A copy of the entry; with {@code create}, an empty map when there is none yet.
	 */
	Map<String, String> readEntry(String vhost, String appName, String entryName, boolean create) throws IOException;

	void writeEntry(String vhost, String appName, String entryName, Map<String, String> entry) throws IOException;
}
