/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: thrown when the service can't be had.
 */
package com.nibiru.lib.controller;

public class ControllerServiceException extends Exception {
	public ControllerServiceException(String message) {
		super(message);
	}
}
