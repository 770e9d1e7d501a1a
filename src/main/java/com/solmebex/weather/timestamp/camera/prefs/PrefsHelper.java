package com.solmebex.weather.timestamp.camera.prefs;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;

/**
 * Takes the worker's place-id and weather query URLs on the UI thread. Each request carries a new
 * tag; the helper leaves the URL the worker is to fetch in woeidResult / weatherResult and then
 * sets the matching done flag, which the worker polls.
 */
public class PrefsHelper {
	MainActivity activity;
	/**
	 * Volatile: written on the UI thread and read by the worker.
	 */
	public volatile boolean enabled = false;
	public String woeidRequestTag = "0";
	public int woeidRequestCount = 0;
	public volatile boolean woeidDone = false;
	public volatile String woeidResult = null;
	public String weatherRequestTag = "0";
	public int weatherRequestCount = 0;
	public volatile boolean weatherDone = false;
	public volatile String weatherResult = null;

	public void init(MainActivity activity) {
		this.activity = activity;
	}

	/** Called once the screen is built; from then on requests are taken. */
	public void load() {
		enabled = true;
	}

	public void requestWoeid(String url) {
		// The result is written before the flag. Both are volatile, so a worker that sees done
		// true also sees this URL. A second call before the worker reads replaces it.
		woeidResult = url;
		woeidDone = true;
	}

	public void requestWeather(String url) {
		weatherResult = url;
		weatherDone = true;
	}
}
