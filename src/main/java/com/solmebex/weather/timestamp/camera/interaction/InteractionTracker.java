package com.solmebex.weather.timestamp.camera.interaction;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen's user input and location source. It listens to the platform LocationManager
 * as the GPS-use setting says (0 none, 1 Fine = GPS provider, 2 Coarse = network provider) and
 * queues each fix in pendingLocations, which the worker takes.
 */
public class InteractionTracker implements LocationListener {
	public final List<Location> pendingLocations = new ArrayList<Location>();
	/** Guards the worker's update state (locationManager.updateState). */
	public final Object lock = new Object();
	/** Set while the tracker restarts, so that taps meanwhile are not taken as user input. */
	public boolean ignoreTap = false;
	/** Optional on-screen indicator that ViewRotator turns with the device; none by default. */
	public View indicatorView = null;
	public long lastInteractionTime = 0;
	MainActivity activity;
	LocationManager platformManager;
	boolean listening = false;

	public void init(MainActivity activity) {
		this.activity = activity;
	}

	public void setup() {
		platformManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public void onUserInteraction() {
		if (!ignoreTap) {
			lastInteractionTime = System.currentTimeMillis();
		}
	}

	/** 1: storage not mounted, nothing saved. */
	public void showMessage(int message) {
		if (message == 1) {
			ToastUtil.show(activity, activity.getString(R.string.AlertMessageNoSD_ForCapture));
		}
	}

	public void start() {
		// Does nothing before setup or while already listening, so repeated calls are harmless.
		if (platformManager == null || listening) {
			return;
		}
		int gpsUse = Integer.valueOf(activity.settings.cameraSettings.gpsUse);
		String provider = null;
		// Any other value, 0 included, listens to nothing.
		if (gpsUse == 1) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (gpsUse == 2) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		if (provider == null) {
			return;
		}
		try {
			// At most one update per 1000 ms, with no minimum distance. The callbacks arrive on
			// the looper of the calling thread.
			platformManager.requestLocationUpdates(provider, 1000, 0, this);
			// Set only after success, so a refused permission leaves stop() a no-op.
			listening = true;
		} catch (SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if (listening) {
			platformManager.removeUpdates(this);
			listening = false;
		}
	}

	public void restart() {
		// Stop first so a changed GPS-use setting takes effect; start alone would return while
		// still listening.
		stop();
		start();
	}

	public void resume() {
		start();
	}

	public void pause() {
		stop();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The queue is guarded by its own monitor and the counter by lock; a reader must take each
		// lock for the same data.
		synchronized (pendingLocations) {
			pendingLocations.add(location);
		}
		synchronized (lock) {
			activity.locationManager.updateState++;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
