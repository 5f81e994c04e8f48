// Stand-in for the media server's WMSLoggerFactory.
package com.lanteza.wms.logging;

import com.lanteza.wms.application.IApplicationInstance;

public class WMSLoggerFactory {
	public static WMSLogger getLogger(Class<?> cls) {
		return new WMSLogger(cls.getName(), null);
	}

	public static WMSLogger getLoggerObj(Class<?> cls, IApplicationInstance appInstance) {
		return new WMSLogger(cls.getName(), appInstance == null ? null : appInstance.getContextStr());
	}
}
