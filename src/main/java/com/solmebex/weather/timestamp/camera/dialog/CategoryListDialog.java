/*
 * Only stores the main activity passed to init; nothing here reads it.
 */
package com.solmebex.weather.timestamp.camera.dialog;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;

public class CategoryListDialog {
	MainActivity activity;

	public void init(MainActivity mainActivity) {
		activity = mainActivity;
	}
}
