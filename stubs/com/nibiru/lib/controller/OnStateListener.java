/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: gets connection and Bluetooth changes.
 */
package com.nibiru.lib.controller;

public interface OnStateListener {
	void onControllerStateChanged(int playerOrder, int state, ControllerDevice device);

	void onBluetoothStateChanged(int state);
}
