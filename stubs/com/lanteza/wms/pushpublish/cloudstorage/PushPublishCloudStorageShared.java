// Stand-in for the media server's shared cloud storage controller base: logging and cache headers.
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class PushPublishCloudStorageShared {
	protected final String CLASSNAME = getClass().getSimpleName();
	protected WMSLogger logger;
	protected boolean debugLog = false;

	public void init(boolean debugLog) {
		this.debugLog = debugLog;
		this.logger = WMSLoggerFactory.getLogger(getClass());
	}

	public String getMediaCacheHeader(String contentType, WMSProperties props) {
		return props.getPropertyStr("mediaCacheControl", "public, max-age=86400");
	}

	public String getPlaylistCacheHeader(String contentType, WMSProperties props) {
		return props.getPropertyStr("playlistCacheControl", "public, max-age=1");
	}

	protected void logError(String method, String message) {
		logger.error(CLASSNAME + "." + method + ": " + message);
	}

	protected void logError(String method, String message, Exception e) {
		logger.error(CLASSNAME + "." + method + ": " + message, e);
	}
}
