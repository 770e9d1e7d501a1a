/*
 * Only keeps the main activity given to init; nothing here uses it.
 */
package com.solmebex.weather.timestamp.camera.dialog;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;

public class ItemListDialog {
	MainActivity activity;

	public void init(MainActivity mainActivity) {
		activity = mainActivity;
	}
}
