// Stand-in for the application instance that the media server creates: names and properties.
package com.lanteza.wms.application;

public class ApplicationInstance implements IApplicationInstance {
	private final String vhost;
	private final String name;
	private final WMSProperties properties = new WMSProperties();

	public ApplicationInstance(String vhost, String name) {
		this.vhost = vhost;
		this.name = name;
	}

	public String getVHost() {
		return vhost;
	}

	public String getName() {
		return name;
	}

	public String getContextStr() {
		return vhost + "/" + name;
	}

	public WMSProperties getProperties() {
		return properties;
	}
}
