/*
 * Plain holder for a device location, its address, weather conditions and a bitmap; every field
 * starts null.
 */
package com.solmebex.weather.timestamp.camera.data;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;

public class LocationData {
	public Location    location;
	public Address     address;
	public WeatherCondition weather;
	public Bitmap      bitmap;
}
