/*
 * Checks picture taking on the camera screen from trigger to saved files and answers to other
 * apps. Each test launches through AppHost, gives a New York fix with Shots.fixNewYork and
 * triggers a capture inside Shots.shoot, which returns the path of the stamped picture. Results
 * are read as files in the cache manager's save folder, pixel counts, EXIF tags and stored
 * preferences. The capture intent tests also follow the confirmation screen with confirm, which
 * feeds its answer back to the camera screen. Setup fixes the default time zone and installs
 * AppHost; teardown undoes both.
 */
package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;
import com.solmebex.weather.timestamp.camera.data.LocationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Job 2: taking a picture on the camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class CaptureTest {
	/**
	 * The machine's zone, saved before the override so stop can restore it for other tests.
	 */
	TimeZone zone;

	@Before
	public void host() throws Exception {
		zone = TimeZone.getDefault();
		// A fixed zone makes the local time in file names and the UTC comparison of the EXIF time
		// the same on every machine.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		AppHost.install();
	}

	@After
	public void stop() {
		// Undoes the setup in reverse order.
		AppHost.uninstall();
		TimeZone.setDefault(zone);
	}

	@Test
	public void captureButtonWritesOriginalAndStampedPicture() throws Exception {
		// The cumulative counter is on and starts at 7, so the first name begins with 00007 and 8
		// is stored afterwards.
		Shots.prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_cumulative_cb", true)
				.putString("ffn_cumulative_et", "7").commit();
		final MainActivity activity = AppHost.launch().get();
		Shots.fixNewYork(activity);
		final LocationData stamp = activity.locationManager.results;

		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		File folder = new File(activity.cacheManager.getSaveFolderPath());
		String name = new File(map).getName();
		// Five-digit counter, then the date as 8 digits and the time as 6 digits with AM or PM,
		// each part joined by three underscores, ending in [map].jpg.
		assertTrue(name, name.matches("00007___\\d{8}_\\d{6}\\((AM|PM)\\)___\\[map\\]\\.jpg"));
		assertEquals(folder.getPath(), new File(map).getParent());
		// The original sits in the same folder under the same name with [org] in place of [map].
		String org = map.replace("[map]", "[org]");
		assertTrue(Shots.exists(org));

		// the original is the camera's picture, the map picture carries the stamp strip on its lower quarter (as seen)
		Bitmap plain = Shots.upright(org);
		// Read upright, the original is 600 by 800 and every pixel is the camera's colour.
		assertEquals(Shots.count(plain, 0, 600, 0, 800, Shots.PHOTO), 600 * 800);
		Bitmap b = Shots.upright(map);
		assertEquals(600, b.getWidth());
		// The top 600 rows of the stamped picture are untouched photo; the strip takes rows 600 to
		// 800, the lower quarter.
		assertEquals(600 * 600, Shots.count(b, 0, 600, 0, 600, Shots.PHOTO));
		// The middle block is 300 by 200 = 60000 pixels; more than 48000 of them must match the
		// grey strip over the photo.
		assertTrue(Shots.count(b, 200, 500, 600, 800, Shots.over(Color.GRAY, Shots.PHOTO, 78)) > 300 * 200 * 8 / 10);
		// map on the left, date and the four address lines in the middle, weather icon and °C/°F on the right
		int mapPixel = stamp.bitmap.getPixel(stamp.bitmap.getWidth() / 2, stamp.bitmap.getHeight() / 4);
		assertTrue(Shots.count(b, 0, 200, 600, 800, Shots.over(mapPixel, Shots.PHOTO, 78)) > 15000);
		// Five text lines: the date and the four address lines.
		assertEquals(5, Shots.textLines(b, 200, 500, 600, 800));
		int iconPixel = stamp.weather.icon.getPixel(stamp.weather.icon.getWidth() / 2, stamp.weather.icon.getHeight() / 2);
		assertTrue(Shots.count(b, 500, 600, 600, 700, Shots.over(iconPixel, Shots.PHOTO, 78)) > 3000);
		// Two lines in the lower right, one for °C and one for °F.
		assertEquals(2, Shots.textLines(b, 500, 600, 700, 800));

		// EXIF: both files, GPS of the fix with its UTC time, the orientation the stamp was drawn for
		for (String path : new String[] {org, map}) {
			ExifInterface exif = new ExifInterface(path);
			float[] latLng = new float[2];
			assertTrue(exif.getLatLong(latLng));
			assertEquals(40.712776, latLng[0], 1e-4);
			assertEquals(-74.005974, latLng[1], 1e-4);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The GPS date may use '-' separators; changing them to ':' lets it match the UTC time
			// of the fix.
			assertEquals(utc.format(new Date(stamp.location.getTime())), exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)
					.replace('-', ':') + " " + exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
			// The orientation tag holds the screen's current orientation as a number.
			assertEquals(String.valueOf(activity.currentOrientation), exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		}

		// thumbnail of the new picture, counter advanced and kept
		Bitmap thumb = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_bot_bar_camera_photo)).getDrawable()).getBitmap();
		assertTrue(thumb.getWidth() > 0);
		assertEquals(map, activity.lastPhotoPath);
		assertEquals("8", Shots.prefs("JK.Fantasy_forSaveFilenameFormat.ini").getString("ffn_cumulative_et", null));
		// The capturing flag is cleared, so another capture can start.
		assertFalse(activity.capturing);
	}

	@Test
	public void cameraKeyAndVolumeKeysTakePictures() throws Exception {
		final MainActivity activity = AppHost.launch().get();
		Shots.fixNewYork(activity);
		String first = Shots.shoot(activity, () -> {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
			// a second trigger while the picture is being taken is dropped
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		});
		// a volume key let go takes nothing; volume up and down pressed take one each
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		String second = Shots.shoot(activity, () -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		String third = Shots.shoot(activity, () -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(3, new HashSet<>(Arrays.asList(first, second, third)).size());
		// Three pictures, each with a stamped and an original file, give six files.
		assertEquals(6, new File(activity.cacheManager.getSaveFolderPath()).list().length);
		for (String map : new String[] {first, second, third}) {
			assertTrue(map, map.contains("[map]") && Shots.exists(map) && Shots.exists(map.replace("[map]", "[org]")));
		}
	}

	@Test
	public void mapOutputSettingDecidesWhichFilesStay() throws Exception {
		final MainActivity activity = AppHost.launch().get();
		Shots.fixNewYork(activity);
		File folder = new File(activity.cacheManager.getSaveFolderPath());

		// settings button -> "GPS picture save" -> one file with the stamp: the original is removed
		chooseSetting(activity, 14, 1);
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		assertTrue(map.endsWith("[map].jpg"));
		// After this choice the folder holds only the stamped file: its original was removed.
		assertEquals(Arrays.asList(new File(map).getName()), Arrays.asList(folder.list()));

		// one file, the original: no stamped copy, the original becomes the newest picture
		chooseSetting(activity, 14, 2);
		String org = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		assertTrue(org.endsWith("[org].jpg"));
		// Two files now: the stamped one from before and the new original, with no stamped copy
		// beside it.
		assertEquals(2, folder.list().length);
		// The new picture is the plain photo, with no strip.
		assertEquals(600 * 800, Shots.count(Shots.upright(org), 0, 600, 0, 800, Shots.PHOTO));
	}

	/** Opens the settings panel, taps the option with that id and then the choice at that row. */
	static void chooseSetting(MainActivity activity, int optionId, int row) {
		// Opens the panel; the same button closes it again at the end.
		activity.findViewById(R.id.layout_botbar_camera_settings).performClick();
		int position = 0;
		while (activity.cameraController.options.get(position).id != optionId) position++;
		// Child 1 of each panel's view is its list.
		click((ListView) activity.cameraMenuPanel.view.getChildAt(1), position);
		click((ListView) activity.paramMenu.view.getChildAt(1), row);
		activity.findViewById(R.id.layout_botbar_camera_settings).performClick();
		AppHost.idle();
	}

	static void click(ListView list, int position) {
		// Builds the row view through the adapter so the click listener gets the same position and
		// item id a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void withoutStorageNothingIsSavedAndThePreviewGoesOn() throws Exception {
		final MainActivity activity = AppHost.launch().get();
		Shots.fixNewYork(activity);
		// With storage removed the capture only shows a toast and writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.layout_botbar_camera_capture).performClick();
		AppHost.idle();
		assertEquals(activity.getString(R.string.AlertMessageNoSD_ForCapture), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(activity.cacheManager.getSaveFolderPath()).list().length);
		// the user can try again at once
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_progress_circle).getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		assertTrue(Shots.exists(map));
	}

	/** Job 3: another app asks for a picture with ACTION_IMAGE_CAPTURE and its own output Uri. */
	@Test
	public void captureIntentAnswersWithThePictureAtTheCallersUri() throws Exception {
		// The caller's output file is under the app's external files folder; its parent folder is
		// created so the answer can be written.
		File out = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "caller/answer.jpg");
		out.getParentFile().mkdirs();
		Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		// Starting with the capture intent puts the screen in the mode where each picture goes to
		// a confirmation screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, request).setup();
		final MainActivity activity = controller.get();
		AppHost.showSurface(activity);
		Shots.fixNewYork(activity);

		// retake: both files are deleted, the camera is ready again after the confirmation screen
		String first = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		// Retake deletes both files, keeps the camera screen open and leaves the caller's file
		// unwritten.
		confirm(controller, R.id.btn_save_retake);
		assertFalse(Shots.exists(first));
		assertFalse(Shots.exists(first.replace("[map]", "[org]")));
		assertFalse(activity.isFinishing());
		assertFalse(out.exists());

		// keep: RESULT_OK and the stamped JPEG written to the caller's Uri
		String second = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		confirm(controller, R.id.btn_save_keep);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(out), shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The caller's file holds exactly the bytes of the stamped picture.
		assertArrayEquals(Files.readAllBytes(new File(second).toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void captureIntentWithoutUriAnswersWithTheSharedPicture() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup();
		final MainActivity activity = controller.get();
		AppHost.showSurface(activity);
		Shots.fixNewYork(activity);
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		confirm(controller, R.id.btn_save_keep);
		Intent answer = shadowOf(activity).getResultIntent();
		Uri uri = answer.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Without EXTRA_OUTPUT the answer names a content Uri that serves the stamped file's
		// bytes.
		assertEquals("content", uri.getScheme());
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(new File(map).toPath()), readAll(in));
		}
		// The answer also carries a small bitmap under "data", at most 200 pixels wide.
		assertTrue(((Bitmap) answer.getParcelableExtra("data")).getWidth() <= 200);
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read reports the end of the stream.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Follows the started confirmation screen, presses its button and hands its answer back to the camera screen. */
	static void confirm(ActivityController<MainActivity> controller, int button) {
		MainActivity activity = controller.get();
		// Taking the started intent from the shadow also removes it, so the next call sees only
		// newer starts.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImageSaveActivity.class.getName(), started.getComponent().getClassName());
		// The camera screen pauses while the confirmation screen is in front, as on a device.
		controller.pause();
		ImageSaveActivity save = Robolectric.buildActivity(ImageSaveActivity.class, started).setup().get();
		// The confirmation screen must show the picture before a button is pressed.
		assertNotNull(((ImageView) save.findViewById(R.id.iv_save_photo)).getDrawable());
		save.findViewById(button).performClick();
		assertTrue(save.isFinishing());
		// Passing the started intent back lets the shadow match it to the camera screen's request.
		shadowOf(activity).receiveResult(started, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		controller.resume();
		AppHost.showSurface(activity);
	}
}
