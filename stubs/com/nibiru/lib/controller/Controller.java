/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: hands out the service.
 */
package com.nibiru.lib.controller;

import android.content.Context;

public class Controller {
	public static ControllerService getControllerService(Context context) {
		return new ControllerService();
	}
}
