/*
 * Stand-in for the TV SDK's global calls, which are not rebuilt here: it says what it was told.
 */
package com.tordedex.tv.sdk;

import android.content.Intent;

public class TVSDKGlobe {
	public static void onNewIntent(Intent intent) {
		System.out.println("TVSDK: onNewIntent " + intent.getAction());
	}

	public static void openManager() {
		System.out.println("TVSDK: openManager");
	}
}
