// Stand-in for the media server's IApplicationInstance: only what the module calls.
package com.lanteza.wms.application;

public interface IApplicationInstance {
	String getVHost();

	String getName();

	String getContextStr();

	WMSProperties getProperties();
}
