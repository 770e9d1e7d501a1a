/*
 * Holds the name and path that CategoryGroup shows for one child row.
 */
package com.solmebex.weather.timestamp.camera.adapter;

public class CategoryItem {
	String displayName;
	String filePath;
	
	public String getDisplayName() {
		return displayName;
	}

	public String getFilePath() {
		return filePath;
	}
}
