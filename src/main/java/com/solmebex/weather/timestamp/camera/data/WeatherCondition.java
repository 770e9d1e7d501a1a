package com.solmebex.weather.timestamp.camera.data;

import android.graphics.Bitmap;

/**
 * Weather text fields stay null until filled; toString prints "null" for them.
 */
public class WeatherCondition {
	public String conditionCode = null;
	public String conditionTemp = null;
	public Bitmap icon = null;
	
	@Override
	public String toString(){
		String result = "conditioncode: " + conditionCode 
				   + "\n" + "conditiontemp:" + conditionTemp + "\n";
		return result;
	}
}
