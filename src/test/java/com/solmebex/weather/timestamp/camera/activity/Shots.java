package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;

import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;
import com.solmebex.weather.timestamp.camera.data.LocationData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/** Test helper for the capture tests: waits for the stamp and the picture, reads the saved JPEGs. */
final class Shots {
	/**
	 * Channel-wise within 30 of this means an untouched photo pixel, since count() uses that
	 * tolerance.
	 */
	static final int PHOTO = Color.rgb(60, 120, 200); // HostCamera's picture colour

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Hands the GPS a fix in New York and waits until the worker has filled address, weather and map. */
	static void fixNewYork(MainActivity activity) throws Exception {
		// Sets the GPS fix only; address, weather and map arrive later, so the wait below is
		// needed.
		AppHost.fix(40.712776, -74.005974);
		final LocationData stamp = activity.locationManager.results;
		// Polls for up to 20000 ms; all three must be present before a shot carries a full stamp.
		assertTrue("stamp data", AppHost.waitFor(20000, () -> stamp.address != null && stamp.weather != null && stamp.bitmap != null));
	}

	/** Runs the trigger, waits until the picture is processed and the spinner has gone; the path of the newest picture. */
	static String shoot(final MainActivity activity, Runnable trigger) throws Exception {
		// Exactly one new picture per trigger; a trigger that shoots twice or not at all fails
		// here.
		int before = HostCamera.pictures;
		trigger.run();
		assertEquals("pictures taken", before + 1, HostCamera.pictures);
		// A null pictureData marks the capture as processed and saved.
		assertTrue("picture processed", AppHost.waitFor(20000, () -> activity.pictureData == null));
		// Drains main-looper work queued after saving, such as hiding the spinner and setting
		// lastPhotoPath, before the path is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity.lastPhotoPath;
	}

	/** The saved JPEG turned the way its EXIF orientation says it is seen. */
	static Bitmap upright(String path) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// A missing tag reads as 1, so no rotation is applied.
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		Matrix matrix = new Matrix();
		// Orientations 6, 3 and 8 map to 90, 180 and 270 degrees; every other value, mirrored ones
		// included, gets no turn.
		matrix.postRotate(orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	static boolean light(int pixel) {
		// Blue is ignored, so the photo colour (60, 120, 200) never counts as light.
		return Color.red(pixel) > 180 && Color.green(pixel) > 180;
	}

	/** Number of separate runs of rows holding light (text) pixels within x0..x1, y0..y1. */
	static int textLines(Bitmap b, int x0, int x1, int y0, int y1) {
		int lines = 0;
		boolean before = false;
		for (int y = y0; y < y1; y++) {
			boolean any = false;
			// x1 and y1 are exclusive; the scan of a row stops at its first light pixel.
			for (int x = x0; x < x1 && !any; x++) {
				any = light(b.getPixel(x, y));
			}
			// Counts only dark-to-light changes, so one line several rows tall counts once.
			if (any && !before) lines++;
			before = any;
		}
		return lines;
	}

	/** Pixels within x0..x1, y0..y1 that are near the colour. */
	static int count(Bitmap b, int x0, int x1, int y0, int y1, int color) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (near(b.getPixel(x, y), color, 30)) n++;
			}
		}
		return n;
	}

	static boolean near(int a, int b, int tolerance) {
		return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
	}

	/** The colour seen where a stamp pixel is laid over the photo with the strip's foreground alpha (percent). */
	static int over(int stamp, int photo, int alphaPercent) {
		// The integer division runs first, matching an alpha byte: 78% gives 78*255/100 = 198, and
		// 198/255 is about 0.776.
		float a = (alphaPercent * 255 / 100) / 255f;
		return Color.rgb(Math.round(Color.red(stamp) * a + Color.red(photo) * (1 - a)),
				Math.round(Color.green(stamp) * a + Color.green(photo) * (1 - a)),
				Math.round(Color.blue(stamp) * a + Color.blue(photo) * (1 - a)));
	}

	static boolean exists(String path) {
		return new File(path).isFile();
	}
}
