/*
 * Stand-in for the Cocos2d-x engine's activity, which no registry serves. It loads no native code:
 * beginCreate() says which game library the game starts with, and the keys that the engine would
 * hand on to the game are said on standard output, then get Android's own handling.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.KeyEvent;

import java.io.File;

public class Cocos2dxActivity extends Activity {
	/** Starts the game with the upgraded library in the files dir, else the one bundled with the app. */
	public void beginCreate() {
		File so = new File(getFilesDir(), "libcocos2dlua.so");
		if (!so.exists()) {
			so = new File(getApplicationInfo().nativeLibraryDir, "libcocos2dlua.so");
		}
		System.out.println("Cocos2dx: the game starts with " + so.getPath());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("Cocos2dx: key down " + keyCode + " to the game");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		System.out.println("Cocos2dx: key up " + keyCode + " to the game");
		return super.onKeyUp(keyCode, event);
	}
}
