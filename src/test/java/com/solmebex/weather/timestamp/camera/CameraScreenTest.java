/*
 * Robolectric tests drive the real MainActivity on a 450x800dp portrait screen, with HostCamera
 * standing in for the device camera and AppHost supplying permissions, storage, location and the
 * network service. Each test installs the host before it runs and removes it afterwards, and also
 * clears Robolectric's per-id camera parameters so modes one test adds never reach the next. Touch
 * helpers build multi-finger MotionEvents in window coordinates, either shifted from
 * preview-relative points or aimed at the centre of a list row, and menu rows are picked by item
 * click or by a real touch. The tests check the preview, the stamp, tap focus, pinch zoom, every
 * settings choice and its survival across recreate, the bars, rotation with the accelerometer, and
 * a choice the camera refuses.
 */
package com.solmebex.weather.timestamp.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The camera screen: start, tap to focus, pinch to zoom, the settings menu, bars and rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class CameraScreenTest {
	@Before
	public void host() throws Exception {
		AppHost.install();
	}

	@After
	public void stop() {
		AppHost.uninstall();
		// ShadowCamera's map is static, so without this the extra modes richCamera appends would
		// still be there when the next test opens a camera.
		cameraParameters().clear();
	}

	/** The host camera's parameters (Robolectric keeps one set per camera id across opens). */
	static Map<Integer, Camera.Parameters> cameraParameters() {
		// getStaticField hands back the map object itself, so callers that clear or fill it change
		// what later Camera.open calls see.
		return ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
	}

	/** A device camera with the modes Robolectric's default parameters leave out. */
	static void richCamera() {
		// Clearing first drops whatever a previous open left under ids 0 and 1, so the appended
		// modes go onto Robolectric's default set.
		cameraParameters().clear();
		// Both ids are prepared, 0 and 1, since the settings keep "0" for the back camera and "1"
		// for the front one.
		for (int id = 0; id < 2; id++) {
			Camera camera = Camera.open(id);
			Camera.Parameters p = camera.getParameters();
			// The appended pairs add scene, white balance, ISO, effect, focus and antibanding
			// lists, and zoom with max index 3 over ratios 100, 150, 200 and 300.
			p.unflatten(p.flatten() + ";scene-mode=auto;scene-mode-values=auto,night,beach;whitebalance=auto"
					+ ";whitebalance-values=auto,daylight,cloudy-daylight;iso=auto;iso-values=auto,100,400;effect=none"
					+ ";effect-values=none,mono,sepia;focus-mode-values=auto,macro,infinity;antibanding=auto;antibanding-values=auto,50hz,60hz"
					+ ";zoom-supported=true;max-zoom=3;zoom-ratios=100,150,200,300;zoom=0");
			// Releasing lets the app open the camera itself; the changed parameters stay in the
			// static map under this id for that later open.
			camera.release();
		}
	}

	/**
	 * All pointers get ids 0, 1, ... in the order given and finger tool type; passing the same
	 * down time for every event of one gesture makes them read as one gesture.
	 */
	static MotionEvent touch(long down, int action, float[][] points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// After the pointer arrays come meta state, button state, x and y precision of 1, device
		// id, edge flags, source and flags, all 0 except the precisions.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Touches the screen at points given relative to the preview surface. */
	static void touchPreview(MainActivity a, long down, int action, float[]... points) {
		int[] at = new int[2];
		// The surface's offset in the window is added to each point, because the activity
		// dispatches touches in window coordinates: with the surface at (0, 120), (200, 150) is
		// sent as (200, 270).
		a.cameraController.surfaceView.getLocationInWindow(at);
		float[][] window = new float[points.length][];
		for (int i = 0; i < points.length; i++) window[i] = new float[] {points[i][0] + at[0], points[i][1] + at[1]};
		a.dispatchTouchEvent(touch(down, action, window));
		// Idling runs what the touch posted, such as focus and frame updates, before the caller
		// asserts.
		AppHost.idle();
	}

	static int drawableRes(android.widget.ImageView v) {
		// Gives the resource id the current drawable was made from, so the focus frame's colour
		// can be compared with R.drawable ids.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsPreviewBarsAndStamp() throws Exception {
		MainActivity a = AppHost.launch().get();
		Camera camera = a.cameraController.camera;
		assertNotNull(camera);
		// The preview must be running as soon as launch has played the surface callbacks.
		assertTrue(((HostCamera) shadowOf(camera)).isPreviewing());
		assertEquals(View.VISIBLE, a.cameraController.surfaceView.getVisibility());
		assertTrue(a.findViewById(R.id.layout_top_bar).isShown());
		assertTrue(a.findViewById(R.id.layout_bot_bar).isShown());
		// The small bar only shows once the full bars are hidden.
		assertFalse(a.findViewById(R.id.layout_bot_bar2).isShown());
		assertTrue(a.focusOverlay.focusRect.isShown());

		// The overlay is captured before any location arrives, to compare against the drawn stamp.
		Bitmap before = shot(a.focusOverlay.overlayView);
		AppHost.fix(40.712776, -74.005974);
		// Waits up to 20 seconds of real time for the address, weather and map bitmap that follow
		// the New York position just sent.
		assertTrue(AppHost.waitFor(20000, () -> a.locationManager.results.address != null
				&& a.locationManager.results.weather != null && a.locationManager.results.bitmap != null));
		assertTrue(a.focusOverlay.overlayView.isShown());
		Bitmap after = shot(a.focusOverlay.overlayView);
		int changed = 0;
		// Every second pixel in both directions is compared, a quarter of the overlay, so the 2000
		// threshold counts sampled pixels only.
		for (int x = 0; x < after.getWidth(); x += 2)
			for (int y = 0; y < after.getHeight(); y += 2)
				if (after.getPixel(x, y) != before.getPixel(x, y)) changed++;
		// the strip now shows the map, address and weather
		assertTrue("stamp pixels changed: " + changed, changed > 2000);
	}

	static Bitmap shot(View v) {
		// The bitmap has the view's own size, and draw paints the view at its origin, so pixels
		// line up between two shots of the same view.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return shot;
	}

	@Test
	public void tapMovesFocusFrameAndShowsTheResult() throws Exception {
		MainActivity a = AppHost.launch().get();
		HostCamera camera = (HostCamera) shadowOf(a.cameraController.camera);
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point with one down time make a tap.
		touchPreview(a, down, MotionEvent.ACTION_DOWN, new float[] {200, 150});
		touchPreview(a, down, MotionEvent.ACTION_UP, new float[] {200, 150});
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.focusOverlay.focusRect.getLayoutParams();
		int w = lp.width;
		// The frame is centred on the tap: with a 100 px frame, a tap at (200, 150) gives margins
		// 150 and 100.
		assertEquals(200 - w / 2, lp.leftMargin);
		assertEquals(150 - w / 2, lp.topMargin);
		assertTrue(camera.hasRequestedAutoFocus());
		// The tap sets exactly one focus area on the camera along with the autofocus request.
		assertEquals(1, a.cameraController.camera.getParameters().getFocusAreas().size());
		// White while focus is pending; the callback then turns it green on success.
		assertEquals(R.drawable.focus_rect_white, drawableRes(a.focusOverlay.focusRect));
		camera.invokeAutoFocusCallback(true, a.cameraController.camera);
		assertEquals(R.drawable.focus_rect_green, drawableRes(a.focusOverlay.focusRect));

		// a tap at the edge keeps the frame inside the preview; a failed focus shows red
		down = SystemClock.uptimeMillis();
		// A tap 3 px from the top would put the frame's top edge above the preview.
		touchPreview(a, down, MotionEvent.ACTION_DOWN, new float[] {200, 3});
		// The frame already turns white on the down, before the up moves it.
		assertEquals(R.drawable.focus_rect_white, drawableRes(a.focusOverlay.focusRect));
		touchPreview(a, down, MotionEvent.ACTION_UP, new float[] {200, 3});
		lp = (FrameLayout.LayoutParams) a.focusOverlay.focusRect.getLayoutParams();
		assertEquals(200 - w / 2, lp.leftMargin);
		// The top margin is held at 0 instead of 3 - w / 2, while the left margin follows the tap
		// as before.
		assertEquals(0, lp.topMargin);
		camera.invokeAutoFocusCallback(false, a.cameraController.camera);
		// A failed autofocus result shows the frame in red.
		assertEquals(R.drawable.focus_rect_red, drawableRes(a.focusOverlay.focusRect));
	}

	@Test
	public void tapWhileTheMenuIsOpenOnlyClosesIt() throws Exception {
		MainActivity a = AppHost.launch().get();
		HostCamera camera = (HostCamera) shadowOf(a.cameraController.camera);
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		// The settings button opens the level 1 panel, whose view is set while it is shown.
		assertNotNull(a.cameraMenuPanel.view);
		long down = SystemClock.uptimeMillis();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.focusOverlay.focusRect.getLayoutParams();
		int left = lp.leftMargin;
		touchPreview(a, down, MotionEvent.ACTION_DOWN, new float[] {100, 200});
		touchPreview(a, down, MotionEvent.ACTION_UP, new float[] {100, 200});
		// The tap only closes the panel: its view goes back to null, the frame margin keeps its
		// value and no autofocus is asked.
		assertNull(a.cameraMenuPanel.view);
		assertEquals(left, lp.leftMargin);
		assertFalse(camera.hasRequestedAutoFocus());
	}

	@Test
	public void pinchZoomsTheCamera() throws Exception {
		// The zoom parameters must be in place before launch, since the test expects the app to
		// report zoom support straight after start.
		richCamera();
		MainActivity a = AppHost.launch().get();
		assertTrue(a.cameraController.isZoomSupported);
		long down = SystemClock.uptimeMillis();
		touchPreview(a, down, MotionEvent.ACTION_DOWN, new float[] {300, 240});
		// The second finger goes down at pointer index 1, which ACTION_POINTER_INDEX_SHIFT moves
		// into the action's index bits.
		touchPreview(a, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {300, 240}, new float[] {340, 240});
		// Fingers start 40 px apart and spread evenly around x = 320, from 120 to 400 px apart
		// (2d).
		for (int d = 60; d <= 200; d += 20) {
			touchPreview(a, down, MotionEvent.ACTION_MOVE, new float[] {320 - d, 240}, new float[] {320 + d, 240});
		}
		assertEquals(View.VISIBLE, a.focusOverlay.zoomIndicator.getVisibility());
		int zoom = a.cameraController.camera.getParameters().getZoom();
		assertTrue("zoom index " + zoom, zoom > 0);
		// The indicator's scale follows the ratio at the camera's current zoom index.
		assertEquals(a.cameraController.zoomRatios.get(zoom), a.focusOverlay.zoomIndicator.scale, 0.001f);
		// pinching further in stops at the largest zoom
		for (int d = 220; d <= 300; d += 20) {
			touchPreview(a, down, MotionEvent.ACTION_MOVE, new float[] {320 - d, 240}, new float[] {320 + d, 240});
		}
		assertEquals(3, a.cameraController.camera.getParameters().getZoom());
		// At index 3 the indicator reads 3, the ratio 300 over 100.
		assertEquals(3f, a.focusOverlay.zoomIndicator.scale, 0.001f);
		// The second finger lifts at its last position, then the first one, ending the gesture.
		touchPreview(a, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {20, 240}, new float[] {620, 240});
		touchPreview(a, down, MotionEvent.ACTION_UP, new float[] {20, 240});
		assertEquals(View.INVISIBLE, a.focusOverlay.zoomIndicator.getVisibility());
		// Ending a pinch does not start an autofocus the way a tap does.
		assertFalse(((HostCamera) shadowOf(a.cameraController.camera)).hasRequestedAutoFocus());

		// and pinching out goes back to 1x
		down = SystemClock.uptimeMillis();
		// A new gesture starts with the fingers 440 px apart and closes them to 80 px, which
		// brings the zoom back to index 0.
		touchPreview(a, down, MotionEvent.ACTION_DOWN, new float[] {100, 240});
		touchPreview(a, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {100, 240}, new float[] {540, 240});
		for (int d = 220; d >= 40; d -= 20) {
			touchPreview(a, down, MotionEvent.ACTION_MOVE, new float[] {320 - d, 240}, new float[] {320 + d, 240});
		}
		assertEquals(0, a.cameraController.camera.getParameters().getZoom());
	}

	static ListView listIn(View panel) {
		// The panels built by the app hold their list as their second child; this cast depends on
		// that layout.
		return (ListView) ((android.view.ViewGroup) panel).getChildAt(1);
	}

	static void choose(ListView list, int row) {
		// performItemClick runs the list's click listener for the row without a touch, with the
		// row number as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppHost.idle();
	}

	/** Scrolls the list to the row and taps the screen where the row is shown. */
	static void touchRow(MainActivity a, ListView list, int row) {
		// setSelection scrolls the row into view; the short idle lets the list lay out its
		// children before they are read.
		list.setSelection(row);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Children exist only for visible rows, so the child index is the row number less the
		// first visible position.
		View item = list.getChildAt(row - list.getFirstVisiblePosition());
		int[] at = new int[2];
		item.getLocationInWindow(at);
		float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
		View window = a.getWindow().getDecorView();
		// The row's centre must lie inside the window, or the touch would miss it.
		assertTrue("row " + row + " at " + x + "," + y, x >= 0 && x < window.getWidth() && y >= 0 && y < window.getHeight());
		long down = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][] {{x, y}}));
		a.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][] {{x, y}}));
		// The longer idle lets the list's click, which can come after a delay, reach the app
		// before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void settingsMenuAppliesEveryChoiceAndKeepsItAfterRecreate() throws Exception {
		richCamera();
		ActivityController<MainActivity> c = AppHost.launch();
		MainActivity a = c.get();
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		ListView level1 = listIn(a.cameraMenuPanel.view);
		java.util.List<Integer> ids = new java.util.ArrayList<>();
		for (int i = 0; i < level1.getAdapter().getCount(); i++) ids.add(a.cameraController.options.get(i).id);
		// The level 1 rows hold option ids in this order: 10 and 12 are not offered, and 16 comes
		// before 15.
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 14, 16, 15, 17, 18, 19, 20, 21), ids);
		// rows picked per option (camera face, row 0, has its own test)
		int[] rows = {0, 2, 1, 8, 2, 2, 1, 1, 1, 0, 2, 1, 1, 2, 0, 5, 2, 3, 0, 0};
		// Row 0, the camera face, is skipped here because switching cameras is checked by its own
		// test.
		for (int i = 1; i < ids.size(); i++) {
			if (ids.get(i) == 20) touchRow(a, level1, i); // Sound, near the bottom of the list, by a touch where it shows
			else choose(level1, i);
			assertNotNull(a.paramMenu.view);
			// Each picked row must differ from the one already selected, so every choice really
			// changes something.
			assertNotEquals(rows[i], a.paramMenu.selectedIndex);
			choose(listIn(a.paramMenu.view), rows[i]);
			assertEquals(rows[i], a.paramMenu.selectedIndex);
		}
		assertChosen(a.cameraController.camera.getParameters());
		// Most choices are kept as the picked row's index, but the map zoom scale keeps "16" for
		// row 5 of option 17.
		String kept = "2 1 1 2 0 16 2 3 0 0";
		assertEquals(kept, choices(a));
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Choosing row 0 for sound (id 20) leaves the system stream volume at 0.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

		c.recreate();
		a = c.get();
		// The recreated activity gets a new surface, whose callbacks are played by hand before the
		// camera is read.
		AppHost.showSurface(a);
		assertChosen(a.cameraController.camera.getParameters());
		assertEquals(kept, choices(a));
		// the menu opens on the kept choices
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		choose(listIn(a.cameraMenuPanel.view), 1);
		// Row 1 is the flash option, and its list opens on the kept row 2 instead of the camera's
		// default.
		assertEquals(2, a.paramMenu.selectedIndex);
	}

	static String choices(MainActivity a) {
		com.solmebex.weather.timestamp.camera.menu.CameraSettings s = a.settings.cameraSettings;
		return s.pictureQuality + " " + s.gpsUse + " " + s.gpsPictureSave + " " + s.mapType + " " + s.mapResolution + " "
				+ s.mapZoomScale + " " + s.mapSize + " " + s.photoViewer + " " + s.soundEnable + " " + s.warningDialogEnable;
	}

	@Test
	public void switchingToTheFrontCameraIsKept() throws Exception {
		ActivityController<MainActivity> c = AppHost.launch();
		MainActivity a = c.get();
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		// Row 0 of the level 1 list is the camera face; picking row 1 of its list chooses the
		// front camera.
		touchRow(a, listIn(a.cameraMenuPanel.view), 0);
		choose(listIn(a.paramMenu.view), 1);
		// The surface callbacks are played again before checking which camera id was opened last.
		AppHost.showSurface(a);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((HostCamera) shadowOf(a.cameraController.camera)).isPreviewing());
		// On the front camera the focus frame stays hidden.
		assertEquals(View.INVISIBLE, a.focusOverlay.focusRect.getVisibility());
		c.recreate();
		AppHost.showSurface(c.get());
		// The front camera choice is stored as "1" and reopened after recreate.
		assertEquals("1", c.get().settings.cameraSettings.cameraFace);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void barsHideAndShow() throws Exception {
		MainActivity a = AppHost.launch().get();
		View top = a.findViewById(R.id.layout_top_bar), bottom = a.findViewById(R.id.layout_bot_bar),
				small = a.findViewById(R.id.layout_bot_bar2);
		a.findViewById(R.id.btn_showhide).performClick();
		// A second of looper time lets the hide and show steps finish before visibility is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(View.VISIBLE, small.getVisibility());
		a.findViewById(R.id.btn_showhide2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.GONE, small.getVisibility());
	}

	static void tilt(float x, float y) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The reading has gravity on x and y only; the app turns it into the value it keeps in
		// currentOrientation.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {x, y, 0}).build());
		AppHost.idle();
	}

	@Test
	public void turningTheDeviceRotatesTheControls() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before launch so the activity finds an accelerometer when it starts.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity a = AppHost.launch().get();
		// Gravity along y means upright, read as 6; gravity along +x reads as 1 and along -x as 3.
		tilt(0, 9.8f);  // upright, as the screen is held
		assertEquals(6, a.currentOrientation);
		tilt(9.8f, 0);  // turned to landscape
		assertEquals(1, a.currentOrientation);
		for (View v : new View[] {a.captureIcon, a.settingsIcon, a.photoThumbnailView, a.focusOverlay.zoomIndicator})
			assertEquals(90f, v.getRotation(), 0);
		tilt(-9.8f, 0); // turned the other way
		assertEquals(3, a.currentOrientation);
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		for (View v : new View[] {a.captureIcon, a.settingsIcon, a.photoThumbnailView, a.focusOverlay.zoomIndicator, a.cameraMenuPanel.view})
			assertEquals(270f, v.getRotation(), 0);
		// Turned sideways, the open panel is laid out wider than it is tall, so it reads upright
		// in the user's hands.
		assertTrue(a.cameraMenuPanel.viewWidth > a.cameraMenuPanel.viewHeight);
		tilt(0, 9.8f);  // upright again: the panel stands tall
		assertEquals(6, a.currentOrientation);
		for (View v : new View[] {a.captureIcon, a.settingsIcon, a.photoThumbnailView, a.focusOverlay.zoomIndicator, a.cameraMenuPanel.view})
			assertEquals(0f, v.getRotation(), 0);
		// Back upright, the panel turns back to 0 degrees and stands taller than wide.
		assertTrue(a.cameraMenuPanel.viewWidth < a.cameraMenuPanel.viewHeight);
	}

	@Test
	public void noGpsUseKeepsOnlyTheOriginalPicture() throws Exception {
		MainActivity a = AppHost.launch().get();
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		ListView level1 = listIn(a.cameraMenuPanel.view);
		// Rows are looked up by option id, which keeps the test to the ids rather than to their
		// place in the list.
		int gpsUse = a.cameraController.options.indexOf(option(a, 13)), save = a.cameraController.options.indexOf(option(a, 14));
		choose(level1, gpsUse);
		choose(listIn(a.paramMenu.view), 0);
		assertEquals("0", a.settings.cameraSettings.gpsUse);
		// Turning GPS off (gpsUse "0") also sets the GPS picture choice to "2".
		assertEquals("2", a.settings.cameraSettings.gpsPictureSave);
		choose(level1, save);
		choose(listIn(a.paramMenu.view), 0);
		// Row 0 in the GPS picture list does not change that "2" while GPS is off.
		assertEquals("2", a.settings.cameraSettings.gpsPictureSave);
	}

	static com.solmebex.weather.timestamp.camera.menu.CameraOption option(MainActivity a, int id) {
		for (com.solmebex.weather.timestamp.camera.menu.CameraOption o : a.cameraController.options) if (o.id == id) return o;
		return null;
	}

	/** A camera that refuses the flash mode "on". */
	@Implements(Camera.class)
	public static class RefusingCamera extends HostCamera {
		/**
		 * Only a request for flash mode "on" fails; any other set of parameters goes on to
		 * HostCamera.
		 */
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters p) {
			if ("on".equals(p.getFlashMode())) throw new RuntimeException("setParameters failed");
			super.setParameters(p);
		}
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void aChoiceTheCameraRefusesIsNotKept() throws Exception {
		ActivityController<MainActivity> c = AppHost.launch();
		MainActivity a = c.get();
		a.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
		choose(listIn(a.cameraMenuPanel.view), a.cameraController.options.indexOf(option(a, 1)));
		// The flash list's rows follow the order of flashModes, so this row asks for "on".
		choose(listIn(a.paramMenu.view), a.cameraController.flashModes.indexOf("on"));
		// The failure shows the set-parameter-failed message in a toast.
		assertEquals(a.getString(R.string.CAMERA_SET_PARAMETER_FAIL), ShadowToast.getTextOfLatestToast());
		// The refused value is not stored, so the setting stays at the camera's "auto".
		assertEquals("auto", a.settings.cameraSettings.flash);
		c.recreate();
		AppHost.showSurface(c.get());
		// After recreate the camera is set from the kept value, still "auto".
		assertEquals("auto", c.get().cameraController.camera.getParameters().getFlashMode());
	}

	/** The camera parameters the settings test chose, one of each menu. */
	static void assertChosen(Camera.Parameters p) {
		// Each expected value comes from the row picked for that option in the settings test, such
		// as flash row 2 giving "off" and scene row 1 giving "night".
		assertEquals("off", p.getFlashMode());
		assertEquals("night", p.getSceneMode());
		assertEquals(2, p.getExposureCompensation());
		assertEquals("cloudy-daylight", p.getWhiteBalance());
		assertEquals("400", p.get("iso"));
		assertEquals("mono", p.getColorEffect());
		assertEquals("macro", p.getFocusMode());
		assertEquals("50hz", p.getAntibanding());
		assertEquals(320, p.getPictureSize().width);
		assertEquals(100, p.getJpegQuality());
	}
}
