package com.solmebex.weather.timestamp.camera.data;

/**
 * One map request and cache slot: the map options, the centre, the bounds the image covers and
 * when the slot was last used.
 */
public class ImageRequest {
	public boolean cached;
	public int     mapType;
	public int     resolution;
	public int     zoomScale;
	public int     size;
	public String  language;
	public double  latitude;
	public double  longitude;
	public double  leftLongitude;
	public double  rightLongitude;
	public double  topLatitude;
	public double  bottomLatitude;
	public long    lastTimeMillis;
}
