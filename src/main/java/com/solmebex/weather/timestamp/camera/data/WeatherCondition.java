/*
 * Holds a condition code, temperature text and icon; toString prints code and temperature on two
 * lines, omitting the icon.
 */
package com.solmebex.weather.timestamp.camera.data;

import android.graphics.Bitmap;

public class WeatherCondition {
	public String code = null;
	public String temperature = null;
	public Bitmap icon = null;
	
	@Override
	public String toString(){
		String result = "conditioncode: " + code 
				   + "\n" + "conditiontemp:" + temperature + "\n";
		return result;
	}
}
