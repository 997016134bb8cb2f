/*
 * Carries only a message, with no cause attached, so the failure text is all that a catcher
 * receives.
 */
package com.priviren.xcloud.widget.activity;

/**
 * Thrown when a call to a device service fails. Unchecked, so the scan screen can catch it around
 * DeviceManager calls that do not declare it.
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
