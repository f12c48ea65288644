/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: keeps the cursor image it was given.
 */
package com.nibiru.lib.controller;

public class CursorService {
	private int cursorResId;

	public void createCursor(int resId) {
		cursorResId = resId;
		System.out.println("Controller: cursor shown with image " + resId);
	}

	public void setCursorResource(int resId) {
		cursorResId = resId;
	}

	public int getCursorResource() {
		return cursorResId;
	}
}
