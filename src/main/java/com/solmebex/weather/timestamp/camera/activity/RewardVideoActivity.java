// Stand-in for the reward video ad screen: shows nothing and closes at once.
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.os.Bundle;

public class RewardVideoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes before showing anything; a caller waiting for a result gets RESULT_CANCELED.
		finish();
	}
}
