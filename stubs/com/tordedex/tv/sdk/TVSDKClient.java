/*
 * Stand-in for the TV SDK's client (sign-in and billing), which is not rebuilt here. It signs in a
 * local guest and its billing answers unpaid; only a test's own call to setPayAnswer changes that.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;

import java.util.HashMap;

public class TVSDKClient {
	public static final String UNPAID = "{\"payResult\":\"false\",\"payResultInfo\":\"unpaid\"}";
	private static String payAnswer = UNPAID;

	/** For tests only: what pay() answers from now on. */
	public static void setPayAnswer(String answer) {
		payAnswer = answer;
	}

	public String init(HashMap<String, String> info, Activity activity) {
		System.out.println("TVSDK: init for game " + info.get("gameId"));
		return "{\"bossId\":\"local\",\"userId\":\"guest\",\"maxPrice\":\"0\"}";
	}

	public void login() {
		System.out.println("TVSDK: login, guest signed in");
	}

	public void close() {
		System.out.println("TVSDK: close");
	}

	public String pay(HashMap<String, String> pay) {
		System.out.println("TVSDK: pay " + pay.get("productId") + " for order " + pay.get("orderCode"));
		return payAnswer;
	}

	public static void onResume(Activity activity) {
		System.out.println("TVSDK: onResume");
	}

	public static void onPause(Activity activity) {
		System.out.println("TVSDK: onPause");
	}
}
