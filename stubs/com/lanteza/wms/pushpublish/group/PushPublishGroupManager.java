// Stand-in for the media server's PushPublishGroupManager: holds the group's state, and starts and
// stops a child session of the child profile for each stream of the group.
package com.lanteza.wms.pushpublish.group;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoCloudStorageHandler2;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class PushPublishGroupManager {
	protected IApplicationInstance appInstance;
	protected String entryName;
	protected IPushPublisher pushPublisher;
	protected final Map<String, String> myMap = new HashMap<>();
	protected final Map<String, String> childParams = new HashMap<>();
	protected String groupName;
	protected volatile boolean execute = true;
	protected final Object lock = new Object();
	protected Timer updateTimer;
	protected final Map<String, IMediaStream> childStreams = new ConcurrentHashMap<>();
	protected final Map<String, PushPublishHTTPCupertinoCloudStorageHandler2> childSessions = new ConcurrentHashMap<>();
	private boolean debugLog;
	private WMSLogger logger;

	public PushPublishGroupManager() throws LicensingException {
	}

	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, Map<String, String> profileData, Map<String, String> maps, IPushPublisher pushPublisher, boolean streamDebug) {
		this.appInstance = appInstance;
		this.entryName = streamName;
		this.pushPublisher = pushPublisher;
		this.debugLog = streamDebug;
		this.logger = WMSLoggerFactory.getLoggerObj(getClass(), appInstance);
		this.updateTimer = new Timer(entryName + "-update", true);
	}

	public void load(HashMap<String, String> dataMap) {
	}

	public void connect() {
	}

	public void disconnect(boolean hard) {
		execute = false;
		updateTimer.cancel();
		childSessions.keySet().forEach(this::stopChild);
	}

	public void streamStart(String streamName, IMediaStream stream) {
		try {
			HashMap<String, String> childProfile = PushPublishUtils.getProfile(myMap.get("childProfile"));
			PushPublishHTTPCupertinoCloudStorageHandler2 child = (PushPublishHTTPCupertinoCloudStorageHandler2)
					Class.forName(childProfile.get("handler")).getDeclaredConstructor().newInstance();
			child.init(appInstance, streamName, stream, childProfile, childParams, pushPublisher, debugLog);
			HashMap<String, String> childMap = new HashMap<>(childParams);
			childMap.put("groupName", groupName);
			child.load(childMap);
			childStreams.put(streamName, stream);
			childSessions.put(streamName, child);
		} catch (ReflectiveOperationException e) {
			logError("streamStart", e);
		}
	}

	public void streamStop(String streamName, IMediaStream stream) {
		stopChild(streamName);
	}

	private void stopChild(String streamName) {
		childStreams.remove(streamName);
		PushPublishHTTPCupertinoCloudStorageHandler2 child = childSessions.remove(streamName);
		if (child != null) {
			child.disconnect();
		}
	}

	public int getConnectedState() {
		return execute ? 1 : 0;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	private String context(String method) {
		return getClass().getSimpleName() + "." + method + " [" + entryName + "]";
	}

	protected void logInfo(String method, String message) {
		logger.info(context(method) + " " + message);
	}

	protected void logWarn(String method, String message) {
		logger.warn(context(method) + " " + message);
	}

	protected void logError(String method, String message) {
		logger.error(context(method) + " " + message);
	}

	protected void logError(String method, Exception e) {
		logger.error(context(method), e);
	}
}
