/*
 * Runs once when the app process starts and keeps the platform audio service in a public field for
 * other code to use.
 */
package com.solmebex.weather.timestamp.camera;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

public class MyApplication extends Application {
	public AudioManager audioManager;

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
}
