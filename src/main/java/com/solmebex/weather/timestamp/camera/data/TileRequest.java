/*
 * Links a map image request's settings to its bitmap and cache slot.
 */
package com.solmebex.weather.timestamp.camera.data;

import android.graphics.Bitmap;

public class TileRequest {
	public ImageRequest settings;
	public Bitmap  bitmap;
	public int     cacheIndex;
}
