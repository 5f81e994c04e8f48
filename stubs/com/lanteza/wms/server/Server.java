// Stand-in for the media server's Server: the server-wide properties, filled by whoever starts it.
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

public class Server {
	private static final Server INSTANCE = new Server();
	private final WMSProperties properties = new WMSProperties();

	public static Server getInstance() {
		return INSTANCE;
	}

	public WMSProperties getProperties() {
		return properties;
	}
}
