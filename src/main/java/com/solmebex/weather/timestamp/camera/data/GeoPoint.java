/*
 * Mutable latitude/longitude pair; altitude and the marked flag start at zero and false and are
 * set separately.
 */
package com.solmebex.weather.timestamp.camera.data;

public class GeoPoint {
	public double latitude = 0.0;
	public double longitude = 0.0;
	public double altitude = 0.0;
	public boolean marked = false;
	
	public GeoPoint(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
