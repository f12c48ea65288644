/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: gamepad key events go to
 * the key listener as player 1, joystick motion to the stick listener; anything else is left to Android.
 */
package com.nibiru.lib.controller;

import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ControllerService {
	public interface OnControllerSeviceListener {
		void onControllerServiceReady(boolean isSucc);
	}

	private OnKeyListener keyListener;
	private OnSimpleStickListener stickListener;
	private OnControllerSeviceListener serviceListener;
	private final CursorService cursorService = new CursorService();
	private boolean enabled;
	private boolean deviceConnected;

	public void setKeyListener(OnKeyListener listener) {
		keyListener = listener;
	}

	public void setSimpleStickListener(OnSimpleStickListener listener) {
		stickListener = listener;
	}

	/** No pad connects or leaves in this stand-in: nothing to tell. */
	public void setStateListener(OnStateListener listener) {
	}

	public void setControllerServiceListener(OnControllerSeviceListener listener) {
		serviceListener = listener;
	}

	/** Events come on the caller's thread already: nothing to post. */
	public void setHandler(Handler handler) {
	}

	public void register() throws ControllerServiceException {
		enabled = true;
		if (serviceListener != null)
			serviceListener.onControllerServiceReady(true);
	}

	public void unregister() {
		enabled = false;
		System.out.println("Controller: unregister");
	}

	public boolean isServiceEnable() {
		return enabled;
	}

	public boolean hasDeviceConnected() {
		return deviceConnected;
	}

	public CursorService getCursorService() {
		return cursorService;
	}

	public boolean handleExternalInput(KeyEvent event) {
		if (!enabled || (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)
			return false;
		deviceConnected = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			keyListener.onControllerKeyDown(1, event.getKeyCode(), new ControllerKeyEvent());
		else
			keyListener.onControllerKeyUp(1, event.getKeyCode(), new ControllerKeyEvent());
		return true;
	}

	public boolean handleExternalInput(MotionEvent event) {
		if (!enabled || (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
			return false;
		deviceConnected = true;
		stickListener.onLeftStickChanged(1, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
		return true;
	}

	public void showGameGuide(boolean isShow) {
		System.out.println("Controller: game guide " + (isShow ? "shown" : "hidden"));
	}

	public void handleFullScreenMode() {
		System.out.println("Controller: full screen");
	}

	public void onStart() {
		System.out.println("Controller: onStart");
	}

	public void onResume() {
		System.out.println("Controller: onResume");
	}

	public void onPause() {
		System.out.println("Controller: onPause");
	}

	public void onStop() {
		System.out.println("Controller: onStop");
	}
}
