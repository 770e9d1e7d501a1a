package com.solmebex.weather.timestamp.camera;

import com.solmebex.weather.timestamp.camera.config.DisplayConfig;
import com.solmebex.weather.timestamp.camera.data.Constants;

// Build-time choices: the store channel, the style that gates the stamp parts, and the image filter.
public class AppPaths {
	/**
	 * Compared against the DisplayConfig channel constants; PLAY_STORE is 0.
	 */
	public static int storeChannel = DisplayConfig.PLAY_STORE;
	public static int defaultStyleIndex = Constants.mode;
	public static int imageFilter = 0; // JPEG only
}
