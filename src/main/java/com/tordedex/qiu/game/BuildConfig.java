package com.tordedex.qiu.game;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
