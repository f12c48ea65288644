/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: gets a pad's keys.
 */
package com.nibiru.lib.controller;

public interface OnKeyListener {
	void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event);

	void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event);
}
