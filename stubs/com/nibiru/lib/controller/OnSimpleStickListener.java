/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: gets a pad's sticks, each axis in [-1, 1].
 */
package com.nibiru.lib.controller;

public interface OnSimpleStickListener {
	void onLeftStickChanged(int playerOrder, float x, float y);

	void onRightStickChanged(int playerOrder, float x, float y);
}
