/*
 * Checks that a place chosen on Edit POI becomes the camera screen's stamp and is remembered
 * across launches. Each test launches the camera screen through AppHost, sometimes after seeding
 * Edit POI's settings with savedCrossPlace. openEditPoi then follows the started intent to build
 * Edit POI while the camera screen is stopped, and back hands Edit POI's result to the camera
 * screen and resumes it. The fields main and poiScreen hold the controllers shared by the helpers,
 * so openEditPoi needs main set first and back needs Edit POI already finishing. Outcomes are read
 * by polling the LocationData object the camera screen's location manager fills, using
 * AppHost.waitFor.
 */
package com.solmebex.weather.timestamp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.EditPoiActivity;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.data.LocationData;
import com.solmebex.weather.timestamp.camera.util.PreferenceUtils;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: Edit POI, from the camera screen's pin button and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class EditPoiTest {
	/**
	 * Controller of the camera screen; tests reassign it when they relaunch, so the helpers always
	 * act on the latest instance.
	 */
	ActivityController<MainActivity> main;
	/**
	 * Set by openEditPoi; a test uses it to pause and resume Edit POI directly.
	 */
	ActivityController<EditPoiActivity> poiScreen;

	@Rule
	public final AppHost.Session host = new AppHost.Session();

	/** Taps the pin button; the camera screen goes to the background and Edit POI opens. */
	EditPoiActivity openEditPoi() throws Exception {
		// The click only records the start request under Robolectric, so the intent is read from
		// the shadow and checked to target EditPoiActivity before anything is built.
		main.get().findViewById(R.id.btn_pin_poi_or_cross).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(EditPoiActivity.class.getName(), intent.getComponent().getClassName());
		// Stopping the camera screen first follows the device order, where the old screen leaves
		// the foreground before the new one comes up.
		main.pause().stop();
		// Building with the captured intent lets any extras the camera screen put in it reach Edit
		// POI.
		poiScreen = Robolectric.buildActivity(EditPoiActivity.class, intent).setup();
		final EditPoiActivity poi = poiScreen.get();
		// Waits up to 3000 ms for layout to give the decor view a width, so later height checks
		// and touch events meet sized views.
		AppHost.waitFor(3000, () -> poi.getWindow().getDecorView().getWidth() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the saved mode is set 10 ms after resume
		return poi;
	}

	/** Edit POI has finished: its result goes back to the camera screen, which comes to the front. */
	void back(EditPoiActivity poi) {
		// The result code and intent are only final once Edit POI has called finish.
		assertTrue(poi.isFinishing());
		// The result must arrive between start and resume, the order in which a device delivers
		// onActivityResult.
		main.restart().start();
		// Hands the code and intent Edit POI set to the camera screen as its activity result.
		shadowOf(main.get()).receiveResult(new Intent(main.get(), EditPoiActivity.class), shadowOf(poi).getResultCode(),
				shadowOf(poi).getResultIntent());
		main.resume();
		AppHost.showSurface(main.get());
	}

	/**
	 * Focusing first makes the change arrive as typing in that field; the text watchers run during
	 * setText, so a caller can read the field straight after, as the clamping checks do.
	 */
	static void type(Activity a, int id, String text) {
		EditText edit = (EditText) a.findViewById(id);
		edit.requestFocus();
		edit.setText(text);
	}

	/**
	 * Sends the Done action a soft keyboard would send, then idles so work posted by the handler
	 * completes.
	 */
	static void enter(Activity a, int id) {
		((EditText) a.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppHost.idle();
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a real down and up pair at (5, 5), 50 ms apart, for views that react to touches rather
	 * than to performClick.
	 */
	static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.idle();
	}

	/**
	 * Finds the map fragment by id; the tests read its map type and camera target from the
	 * returned map.
	 */
	static GoogleMap map(EditPoiActivity poi) {
		return ((SupportMapFragment) poi.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2)).getMap();
	}

	@Test
	public void crossPlaceTypedThenConfirmedIsStampedAndKept() throws Exception {
		main = AppHost.launch();
		// The same LocationData object is filled on every update, so holding it once and polling
		// it sees later values.
		final LocationData stamp = main.get().locationManager.results;
		AppHost.fix(40.712776, -74.005974);
		assertTrue(AppHost.waitFor(15000, () -> stamp.weather != null));
		assertEquals("28", stamp.weather.code);
		final EditPoiActivity poi = openEditPoi();
		// With nothing saved, Edit POI opens in pin POI mode; switching to cross lets the typed
		// coordinates choose the place.
		assertTrue(((CompoundButton) poi.findViewById(R.id.rb_select_pin_poi)).isChecked());
		poi.findViewById(R.id.rb_select_pin_cross).performClick();
		AppHost.idle();

		// map type and full-screen map
		((Spinner) poi.findViewById(R.id.content1_sp_map_type)).setSelection(1);
		// Lets the spinner's selection listener run; position 1 must give the satellite map type.
		AppHost.idle();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(poi).getMapType());
		View mapBox = poi.findViewById(R.id.content1_container);
		// Kept to check that leaving full screen restores the same height.
		int normalHeight = mapBox.getHeight();
		tap(poi, R.id.btn_content1_normal_full_screen);
		AppHost.idle();
		// In full screen the map box is as tall as the root layout.
		assertEquals(poi.findViewById(R.id.layout_root).getHeight(), mapBox.getHeight());
		// Here a back press only leaves full screen: the screen stays open and the box returns to
		// its earlier height.
		poi.onBackPressed();
		AppHost.idle();
		assertEquals(normalHeight, mapBox.getHeight());

		// typed coordinates, out of range ones clamped, address of the new map centre from the geocoder
		type(poi, R.id.et_info_Latitude, "95");
		// 95 lies above the 90 degree limit and is clamped as soon as it is typed.
		assertEquals("90", text(poi, R.id.et_info_Latitude));
		type(poi, R.id.et_info_Longitude, "-200");
		// Likewise -200 becomes -180, the longitude limit.
		assertEquals("-180", text(poi, R.id.et_info_Longitude));
		type(poi, R.id.et_info_Latitude, "51.507351");
		type(poi, R.id.et_info_Longitude, "-0.127758");
		// Done on the longitude field moves the map centre and starts reverse geocoding, whose
		// lines arrive later, hence the wait of up to 10 s.
		enter(poi, R.id.et_info_Longitude);
		assertTrue(AppHost.waitFor(10000, () -> "London".equals(text(poi, R.id.et_info_line2))));
		assertEquals("Whitehall", text(poi, R.id.et_info_line1));
		assertEquals("England", text(poi, R.id.et_info_line3));
		assertEquals("United Kingdom", text(poi, R.id.et_info_line4));
		// The camera target confirms the map moved to the typed latitude, not just the text.
		assertEquals(51.507351, map(poi).getCameraPosition().target.latitude, 1e-9);

		tap(poi, R.id.btn_title_confirm);
		back(poi);
		// All four parts are awaited: the chosen place needs a new address, weather and map before
		// the stamp is complete.
		assertTrue(AppHost.waitFor(15000, () -> stamp.location != null && stamp.address != null && stamp.weather != null && stamp.bitmap != null));
		assertEquals(51.507351, stamp.location.getLatitude(), 1e-9);
		assertEquals(-0.127758, stamp.location.getLongitude(), 1e-9);
		assertEquals("Whitehall", stamp.address.getAddressLine(0));
		assertEquals("London", stamp.address.getLocality());
		assertEquals("12", stamp.weather.code);
		assertEquals("10", stamp.weather.temperature);

		// the camera screen started anew still stamps the chosen place
		main.pause().stop().destroy();
		main = AppHost.launch();
		final LocationData again = main.get().locationManager.results;
		assertTrue(AppHost.waitFor(15000, () -> again.address != null));
		assertEquals(51.507351, again.location.getLatitude(), 1e-9);
		assertEquals("Whitehall", again.address.getAddressLine(0));

		// and Edit POI opens with the same choices
		EditPoiActivity reopened = openEditPoi();
		// Reopening restores cross mode with the typed coordinates and the geocoded lines.
		assertTrue(((CompoundButton) reopened.findViewById(R.id.rb_select_pin_cross)).isChecked());
		assertEquals("51.507351", text(reopened, R.id.et_info_Latitude));
		assertEquals("-0.127758", text(reopened, R.id.et_info_Longitude));
		assertEquals("London", text(reopened, R.id.et_info_line2));
	}

	/** A place chosen earlier (cross mode, kept in Edit POI's settings). */
	static void savedCrossPlace(double latitude, double longitude, String... lines) {
		// Writes the keys Edit POI reads; ep_autoPOI set to false selects cross mode.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", 0).edit().putBoolean("ep_autoPOI", false);
		PreferenceUtils.putDouble(e, "ep_latitude", latitude);
		PreferenceUtils.putDouble(e, "ep_longitude", longitude);
		// Line i of the array goes under key ep_line(i+1), so four lines fill ep_line1 to
		// ep_line4.
		for (int i = 0; i < lines.length; i++) e.putString("ep_line" + (i + 1), lines[i]);
		// commit writes at once, so the activity launched next reads these values.
		e.commit();
	}

	@Test
	public void movingTheMapFillsOnlyTheUnlockedLines() throws Exception {
		savedCrossPlace(51.507351, -0.127758, "Whitehall", "London", "England", "United Kingdom");
		main = AppHost.launch();
		final LocationData stamp = main.get().locationManager.results;
		final EditPoiActivity poi = openEditPoi();
		poi.findViewById(R.id.btn_edit_enable1).performClick();
		type(poi, R.id.et_info_line1, "Home Street");
		enter(poi, R.id.et_info_line1);
		// the screen pauses: its geocoding worker ends, and a new one takes over on resume
		Thread worker = ReflectionHelpers.getField(poi, "geocodeThread");
		poiScreen.pause();
		// The 3000 ms bound keeps a worker that never ends from hanging the test; the assertion
		// below then fails instead.
		worker.join(3000);
		assertFalse(worker.isAlive());
		poiScreen.resume();
		// The same 50 ms as in openEditPoi, for the mode that is set shortly after resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// the user drags the map to Shinjuku
		map(poi).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.689487, 139.691711), 15));
		assertTrue(AppHost.waitFor(10000, () -> "Shinjuku".equals(text(poi, R.id.et_info_line2))));
		assertEquals("Home Street", text(poi, R.id.et_info_line1));
		assertEquals("Japan", text(poi, R.id.et_info_line4));
		// The latitude field follows the map centre.
		assertEquals("35.689487", text(poi, R.id.et_info_Latitude));

		tap(poi, R.id.btn_title_confirm);
		back(poi);
		assertTrue(AppHost.waitFor(15000, () -> stamp.address != null && stamp.weather != null));
		assertEquals(35.689487, stamp.location.getLatitude(), 1e-9);
		assertEquals("Home Street", stamp.address.getAddressLine(0));
		assertEquals("Shinjuku", stamp.address.getLocality());
		assertEquals("32", stamp.weather.code);
		// the lock is kept for the next visit
		EditPoiActivity again = openEditPoi();
		assertTrue(again.findViewById(R.id.et_info_line1).isEnabled());
		assertFalse(again.findViewById(R.id.et_info_line2).isEnabled());
		assertEquals("Home Street", text(again, R.id.et_info_line1));
	}

	@Test
	public void poiModeBringsBackTheDeviceLocation() throws Exception {
		savedCrossPlace(51.507351, -0.127758, "Whitehall", "London", "England", "United Kingdom");
		main = AppHost.launch();
		final LocationData stamp = main.get().locationManager.results;
		AppHost.fix(40.712776, -74.005974);
		assertTrue(AppHost.waitFor(15000, () -> stamp.address != null));
		// The saved cross place overrides the device fix, so the New York fix still stamps
		// Whitehall.
		assertEquals("Whitehall", stamp.address.getAddressLine(0));
		final EditPoiActivity poi = openEditPoi();
		assertTrue(((CompoundButton) poi.findViewById(R.id.rb_select_pin_cross)).isChecked());
		// Switching to pin POI and leaving with the title back button, not confirm, still takes
		// effect: after the next fix the stamp follows the device.
		poi.findViewById(R.id.rb_select_pin_poi).performClick();
		tap(poi, R.id.btn_title_back);
		back(poi);
		// A new fix is needed for the worker to geocode the device's own place.
		AppHost.fix(40.726767, -74.077549);
		assertTrue(AppHost.waitFor(15000, () -> stamp.address != null && "Jersey City".equals(stamp.address.getLocality())));
		assertEquals(40.726767, stamp.location.getLatitude(), 1e-9);
	}

	@Test
	public void anUnreadableNumberPutsBackTheCoordinates() throws Exception {
		savedCrossPlace(51.507351, -0.127758, "Whitehall", "London", "England", "United Kingdom");
		main = AppHost.launch();
		final EditPoiActivity poi = openEditPoi();
		// "51.5.1" cannot be parsed; on Done both fields return to the saved coordinates and the
		// map centre stays where it was.
		type(poi, R.id.et_info_Latitude, "51.5.1");
		enter(poi, R.id.et_info_Latitude);
		assertEquals("51.507351", text(poi, R.id.et_info_Latitude));
		assertEquals("-0.127758", text(poi, R.id.et_info_Longitude));
		assertEquals(51.507351, map(poi).getCameraPosition().target.latitude, 1e-9);
	}
}
