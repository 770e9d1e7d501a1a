package com.solmebex.weather.timestamp.camera.config;

// Store channels the app is built for.
public class DisplayConfig {
	/**
	 * AppPaths.storeChannel defaults to this.
	 */
	public static final int PLAY_STORE = 0;
	public static final int PLAY_STORE_ALT = 1;
	public static final int SAMSUNG_STORE = 2;
	public static final int AMAZON_STORE = 3;
	// channel on which the recommend dialog starts hidden
	public static final int recommendHiddenIndex = SAMSUNG_STORE;
}
