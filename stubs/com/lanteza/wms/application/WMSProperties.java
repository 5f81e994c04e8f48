// Stand-in for the media server's WMSProperties: named values, read back with a type and a default.
package com.lanteza.wms.application;

import java.util.concurrent.ConcurrentHashMap;

public class WMSProperties extends ConcurrentHashMap<String, Object> {
	public void setProperty(String name, Object value) {
		put(name, value);
	}

	public Object getProperty(String name) {
		return get(name);
	}

	public String getPropertyStr(String name) {
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue) {
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue) {
		return (int) getPropertyLong(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue) {
		Object value = get(name);
		return value == null ? defaultValue : Long.parseLong(value.toString().trim());
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue) {
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
