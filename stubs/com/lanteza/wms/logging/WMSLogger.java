// Stand-in for the media server's WMSLogger, writing through java.util.logging.
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger {
	private final Logger logger;
	private final String context;

	WMSLogger(String name, String context) {
		this.logger = Logger.getLogger(name);
		this.context = context == null ? "" : "[" + context + "] ";
	}

	public void info(String message) {
		logger.info(context + message);
	}

	public void warn(String message) {
		logger.warning(context + message);
	}

	public void error(String message) {
		logger.severe(context + message);
	}

	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, context + message, throwable);
	}
}
