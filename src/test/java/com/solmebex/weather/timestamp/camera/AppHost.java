package com.solmebex.weather.timestamp.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.standin.ServiceStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** The host's part for the start and the tests: camera, GPS, media store and the service stand-in. */
public final class AppHost {
	public static ServiceStandIn server;

	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before launch so the activity's permission checks pass on first start.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// Mounted, so the storage checks find writable storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As on a device, DCIM and the other public folders lie on the primary external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// A device has one storage root per process; each test has its own, so FileProvider's roots are read anew.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		HostCamera.install();
		Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are on, since fix sends each location through both.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		server = new ServiceStandIn();
		server.start();
		server.pointApp();
	}

	/** Installs the host before each test and takes it down after it. */
	public static class Session extends ExternalResource {
		@Override
		protected void before() throws Exception {
			install();
		}

		@Override
		protected void after() {
			uninstall();
		}
	}

	public static void uninstall() {
		// The null check lets uninstall run after a failed install or a second time.
		if (server != null) server.stop();
		server = null;
	}

	/** Starts MainActivity from the manifest's launcher intent and plays the surface's part. */
	public static ActivityController<MainActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume, and makes the window visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		showSurface(controller.get());
		return controller;
	}

	public static void showSurface(MainActivity activity) {
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.previewSV);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Looped over a copy, so a callback that adds or removes callbacks does not disturb the
		// iteration.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			// The preview surface is reported as 1280 by 720.
			callback.surfaceChanged(holder, 0, 1280, 720);
		}
		// Runs what the callbacks posted to the main looper.
		idle();
	}

	/** A fix handed to the platform location manager by both the GPS and the network provider. */
	public static void fix(double latitude, double longitude) {
		fix(LocationManager.GPS_PROVIDER, latitude, longitude);
		fix(LocationManager.NETWORK_PROVIDER, latitude, longitude);
	}

	public static void fix(String provider, double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a fix a second, as the app asks
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// Time, accuracy and elapsed realtime are all set, so the fix is a complete Location.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the last answer. */
	public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, since worker threads run in real time while the main
		// looper is paused.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.call()) return true;
			// The condition has been checked after the last idle before giving up.
			if (System.currentTimeMillis() > end) return false;
			// Sleeping lets the app's background threads make progress between looper runs.
			Thread.sleep(50);
		}
	}
}
