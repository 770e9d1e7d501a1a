package com.solmebex.weather.timestamp.camera.activity;

// Image filters for the save folder's pictures; any other value means JPEG only.
public class ActivityConfig {
	/**
	 * AppPaths.imageFilter is compared with these; its default 0 matches neither.
	 */
	public static final int ALL_IMAGES = 1;
	public static final int JPEG_PNG = 2;
}
