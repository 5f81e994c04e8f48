/*
 * An unchecked exception that carries an HTTP status beside its message, so a refusal can be
 * reported with its code.
 */
package com.lanteza.wms.pushpublish.protocol.video;

/**
 * A refusal from the video cloud API, or input it would refuse, with the HTTP status it maps to.
 */
public class WowzaVideoAuthException extends RuntimeException {
	private final int status;

	public WowzaVideoAuthException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
