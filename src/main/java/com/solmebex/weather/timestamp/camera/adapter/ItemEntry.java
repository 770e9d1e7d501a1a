/*
 * Mutable holder of a title, description and drawable resource id; ItemGroup's rows show only the
 * title and the icon.
 */
package com.solmebex.weather.timestamp.camera.adapter;

public class ItemEntry {

	String title;
	String description;
	int iconRes;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getIconRes() {
		return this.iconRes;
	}

}
