/*
 * Tests, under Robolectric with the HostCamera shadow on a 450 x 800 dp portrait screen, that
 * changing the stamp settings changes the stamp on the next picture. Each test launches
 * MainActivity through AppHost, gives it a New York fix with Shots.fixNewYork, and takes a picture
 * with the capture button. It then reads the saved JPEG upright and counts pixels in fixed regions
 * of the strip. The first test goes through the paint style dialog; the second goes through
 * SignatureStampActivity and back to the main screen.
 */
package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** Job 7: the paint style dialog and the signature stamp screen change the next picture's stamp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class StampStyleTest {
	@Rule
	public final AppHost.Session host = new AppHost.Session();

	/** Rows of the strip's middle with a light line longer than 250 pixels (table rules). */
	static int longLightRows(Bitmap b) {
		int rows = 0;
		for (int y = 600; y < 800; y++) {
			int run = 0, longest = 0;
			for (int x = 200; x < 500; x++) {
				// A pixel counts as light when its red channel is over 150, and any darker pixel
				// resets the run, so longest is the longest unbroken light stretch among the 300
				// columns 200..499 of the row.
				run = Color.red(b.getPixel(x, y)) > 150 ? run + 1 : 0;
				longest = Math.max(longest, run);
			}
			// More than 250 of the 300 columns must form one run, so glyphs of text, which break
			// into short runs, never count; only a line across most of the strip does.
			if (longest > 250) rows++;
		}
		return rows;
	}

	@Test
	public void paintStyleChangesTheNextPicturesStamp() throws Exception {
		final MainActivity activity = AppHost.launch().get();
		Shots.fixNewYork(activity);
		// One pixel of the weather icon is sampled so that its colour, blended over the photo at
		// 78 percent, can be searched for; Shots.over turns 78 percent into 198/255, about 0.776
		// alpha.
		int icon = activity.locationManager.results.weather.icon.getPixel(10, 10);
		Bitmap before = Shots.upright(Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick()));
		// Before any change, the region x 500..599, y 600..699 holds over 3000 icon-coloured
		// pixels, and the middle of the strip has no black text and no long light rule.
		assertTrue(Shots.count(before, 500, 600, 600, 700, Shots.over(icon, Shots.PHOTO, 78)) > 3000);
		assertEquals(0, Shots.count(before, 200, 500, 600, 800, Shots.over(Color.BLACK, Shots.PHOTO, 78)));
		assertEquals(0, longLightRows(before));

		// layout 3 (map, address + coordinates, weather), weather off, address colour white -> black
		activity.findViewById(R.id.btn_paint_style).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.sp_pstl_layout)).setSelection(2);
		AppHost.idle();
		CheckBox weather = (CheckBox) dialog.findViewById(R.id.cb_pstl_part2);
		// The weather part starts checked, so the single click below turns it off; without this
		// assert, a changed default would turn it on instead.
		assertTrue(weather.isChecked());
		weather.performClick();
		// One click is expected to switch the address colour from white to black, as the stored
		// pstl_color_addr confirms below.
		dialog.findViewById(R.id.btn_pstl_color_addr).performClick();
		dialog.findViewById(R.id.btn_pstl_ok).performClick();
		assertFalse(dialog.isShowing());
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		Bitmap b = Shots.upright(map);
		// With the weather off, neither the icon colour nor any light text line may appear in the
		// right part of the strip.
		assertEquals(0, Shots.count(b, 500, 600, 600, 800, Shots.over(icon, Shots.PHOTO, 78)));
		assertEquals(0, Shots.textLines(b, 500, 600, 600, 800));
		// The black address text must show in the top band of the strip, y 600..639.
		assertTrue(Shots.count(b, 200, 500, 600, 640, Shots.over(Color.BLACK, Shots.PHOTO, 78)) > 100);
		assertTrue(longLightRows(b) >= 3); // the coordinates table
		assertEquals(2, Shots.prefs("JK.Fantasy_ForNotCamera.ini").getInt("paint_style_func_index_v2", 0));
		assertEquals(Color.BLACK, Shots.prefs("JK.Fantasy_ForNotCamera.ini").getInt("pstl_color_addr", 0));
	}

	@Test
	public void signatureTextAppearsOnTheNextPicture() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch();
		final MainActivity activity = controller.get();
		Shots.fixNewYork(activity);
		activity.findViewById(R.id.btn_signature_stamp).performClick();
		// The button only records a start for result, so its intent is used to build the signature
		// screen by hand, while the main activity is paused as it would be under another screen.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause();
		ActivityController<SignatureStampActivity> screen = Robolectric.buildActivity(SignatureStampActivity.class, started).setup();
		((CheckBox) screen.get().findViewById(R.id.cb_signature_stamp)).performClick();
		((EditText) screen.get().findViewById(R.id.et_signature_text)).setText("Jane Roe");
		screen.get().findViewById(R.id.btn_signature_ok).performClick();
		assertTrue(screen.get().isFinishing());
		// The signature screen is torn down and the main activity resumed, as on a return from
		// that screen, before the next picture is taken.
		screen.pause().stop().destroy();
		controller.resume();
		AppHost.showSurface(activity);
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		Bitmap b = Shots.upright(map);
		// The white signature text is looked for in the bottom right band, x 400..599, y 550..599.
		assertTrue(Shots.count(b, 400, 600, 550, 600, Color.WHITE) > 200);
		// All 600 x 550 = 330000 pixels above y 550 must stay within 30 of the photo colour, so
		// the stamp draws nothing above that line.
		assertEquals(600 * 550, Shots.count(b, 0, 600, 0, 550, Shots.PHOTO));
		// the screen shows the kept choices again
		SignatureStampActivity again = Robolectric.buildActivity(SignatureStampActivity.class, started).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.cb_signature_stamp)).isChecked());
		assertEquals("Jane Roe", ((EditText) again.findViewById(R.id.et_signature_text)).getText().toString());
	}
}
