/*
 * Drives the file-naming screen opened from the camera screen and checks that its choices shape
 * both the preview and the name of the next saved picture. The first test switches naming parts on
 * and off, types into the custom text and counter fields, and reorders parts by dragging in a
 * dialog. It then returns to the camera, shoots, and reopens the screen to see the stored choices
 * and the advanced counter. The second test writes the naming preferences directly before launch,
 * to check that an overlong name is cut and that an empty stored counter counts as 1.
 */
package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;
import com.terlici.dragndroplist.DragNDropListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 11: the file-naming screen and the names of the next pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class FileNamingTest {
	/**
	 * Matches the time part of a name: eight digits, an underscore, six digits, then AM or PM in
	 * parentheses. The other patterns add literal separators and escaped brackets around it.
	 */
	static final String TIME = "\\d{8}_\\d{6}\\((AM|PM)\\)";

	@Rule
	public final AppHost.Session host = new AppHost.Session();

	@Test
	public void namingScreenChoicesNameTheNextPicture() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch();
		final MainActivity activity = controller.get();
		Shots.fixNewYork(activity);
		activity.findViewById(R.id.btn_file_naming).performClick();
		// The click starts the naming screen for a result. Its intent is reused below to build
		// that screen and later to deliver the result back.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(107, request.requestCode);
		Intent started = request.intent;
		assertEquals(FileNamingActivity.class.getName(), started.getComponent().getClassName());
		// The camera screen is paused while the naming screen is in front, and it is resumed only
		// after the result arrives.
		controller.pause();
		ActivityController<FileNamingActivity> screen = Robolectric.buildActivity(FileNamingActivity.class, started).setup();
		FileNamingActivity naming = screen.get();
		TextView preview = (TextView) naming.findViewById(R.id.tv_filename_preview);
		// With no options on, the default name is just the time followed by the map marker and the
		// extension.
		assertTrue(preview.getText().toString(), preview.getText().toString().matches(TIME + "___\\[map\\]\\.jpg"));

		// the rules dialog lists the forbidden characters
		naming.findViewById(R.id.btn_warning_message).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString()
				.contains("\\ / : * ? \" < > |"));
		ShadowDialog.getLatestDialog().dismiss();

		// custom text 1 on, typed with forbidden characters that are refused
		naming.findViewById(R.id.ffn_custom1_cb).performClick();
		EditText custom1 = (EditText) naming.findViewById(R.id.ffn_custom1_et);
		custom1.setText("");
		// The field's filter refuses the colon, slash and angle brackets key by key, so only the
		// letters and digits stay.
		type(custom1, "Trip:2024/<NY>");
		assertEquals("Trip2024NY", custom1.getText().toString());
		// The preview is checked after the done action rather than after typing.
		custom1.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(preview.getText().toString(), preview.getText().toString().matches("Trip2024NY___" + TIME + "___\\[map\\]\\.jpg"));

		// counter on: 0 and a sixth digit are refused, empty starts again at 1, reset gives 1
		naming.findViewById(R.id.ffn_cumulative_cb).performClick();
		EditText counter = (EditText) naming.findViewById(R.id.ffn_cumulative_et);
		counter.setText("");
		// A lone 0 is refused, so the field stays empty. Done on an empty field then writes 1, and
		// the preview pads it to five digits as 00001.
		type(counter, "0");
		assertEquals("", counter.getText().toString());
		counter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("1", counter.getText().toString());
		assertTrue(preview.getText().toString().startsWith("Trip2024NY___00001___"));
		counter.setText("");
		// Only five digits fit, so the sixth is refused, leaving 12345.
		type(counter, "123456");
		assertEquals("12345", counter.getText().toString());
		// The reset button puts 1 back. Typing 2 after it gives 12, which the preview shows as
		// 00012.
		naming.findViewById(R.id.ffn_cumulative_btn).performClick();
		assertEquals("1", counter.getText().toString());
		type(counter, "2");
		counter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(preview.getText().toString().startsWith("Trip2024NY___00012___"));

		// address (country and locality only) and latitude/longitude (decimal only) on
		naming.findViewById(R.id.ffn_address_cb).performClick();
		// Clicking the third-line box turns that part off, as the reopened screen confirms at the
		// end of the test.
		naming.findViewById(R.id.ffn_address_line3_cb).performClick();
		assertFalse(naming.findViewById(R.id.ffn_address_line1_cb).isEnabled()); // the street is always in
		naming.findViewById(R.id.ffn_latlng_cb).performClick();
		// Clicking the format box leaves plain decimal coordinates, with six places each in the
		// expected name.
		naming.findViewById(R.id.ffn_latlng_dms_cb).performClick();
		String expected = "Trip2024NY___00012___" + TIME + "___United States__New York__Broadway___40.712776_-74.005974___\\[map\\]\\.jpg";
		assertTrue(preview.getText().toString(), preview.getText().toString().matches(expected));

		// change order: custom text 1 dragged by its handle below the date
		naming.findViewById(R.id.btn_change_order).performClick();
		AppHost.idle();
		Dialog order = ShadowDialog.getLatestDialog();
		// Row 0 is custom text 1. Dropping it on row 2 places it after the counter and the time,
		// giving the order in the pattern below.
		drag((DragNDropListView) order.findViewById(R.id.lv_change_order), 0, 2);
		order.findViewById(R.id.btn_change).performClick();
		expected = "00012___" + TIME + "___Trip2024NY___United States__New York__Broadway___40.712776_-74.005974___\\[map\\]\\.jpg";
		String shown = preview.getText().toString();
		assertTrue(shown, shown.matches(expected));

		// back on the camera screen: the next picture is named as the preview showed
		naming.onBackPressed();
		screen.pause().stop().destroy();
		// The result comes back cancelled and carries no data. The name checked below therefore
		// depends on the naming screen having kept its choices itself.
		shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
		controller.resume();
		AppHost.showSurface(activity);
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		assertTrue(new File(map).getName(), new File(map).getName().matches(expected));
		// Each capture also leaves a companion file whose name differs only by the org marker in
		// place of map.
		assertTrue(Shots.exists(map.replace("[map]", "[org]")));

		// the screen opens again with the same choices (the counter has moved on)
		FileNamingActivity again = Robolectric.buildActivity(FileNamingActivity.class, started).setup().get();
		assertTrue(((TextView) again.findViewById(R.id.tv_filename_preview)).getText().toString()
				.matches(expected.replace("00012", "00013")));
		assertFalse(((CheckBox) again.findViewById(R.id.ffn_address_line3_cb)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.ffn_address_line1_cb)).isChecked());
	}

	@Test
	public void tooLongNameIsCutAndAStoredEmptyCounterStartsAtOne() throws Exception {
		StringBuilder text = new StringBuilder();
		while (text.length() < 300) text.append("Harbour");
		// The preferences are written before launch, so the camera screen starts with them without
		// going through the naming screen.
		Shots.prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_custom1_cb", true)
				.putString("ffn_custom1_et", text.toString()).putBoolean("ffn_cumulative_cb", true)
				.putString("ffn_cumulative_et", "").commit();
		final MainActivity activity = AppHost.launch().get();
		Shots.fixNewYork(activity);
		String map = Shots.shoot(activity, () -> activity.findViewById(R.id.layout_botbar_camera_capture).performClick());
		// The name is cut to the first 240 characters of the text plus a [...] marker, so the
		// counter and time never appear: 240 + 5 + 5 + 4 gives 254 characters.
		assertEquals(text.substring(0, 240) + "[...][map].jpg", new File(map).getName());
		assertTrue(Shots.exists(map.replace("[map]", "[org]")));
		assertEquals(activity.getString(R.string.FFA_filename_too_long_auto_trucated), ShadowToast.getTextOfLatestToast());
		// the empty counter was taken as 1 (cut off the name here) and has moved on to 2
		assertEquals("2", Shots.prefs("JK.Fantasy_forSaveFilenameFormat.ini").getString("ffn_cumulative_et", null));
	}

	/** Types the text key by key at the end of the field. */
	static void type(EditText field, String text) {
		// Appending to the Editable one char at a time, instead of calling setText, runs the
		// field's filters for every key the way typing would.
		for (char c : text.toCharArray()) field.getText().append(c);
	}

	/** Presses the handle of row from, moves the finger onto row to and lets go. */
	static void drag(DragNDropListView list, int from, int to) {
		View handle = list.getChildAt(from).findViewById(R.id.handler);
		// The press lands at half the handle's width and at the middle of the source row, so the
		// list takes it as a grab on the drag handle.
		float x = handle.getWidth() / 2f;
		float y = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
		// Two pixels below the top of the target row puts the finger just inside that row.
		float end = list.getChildAt(to).getTop() + 2;
		// All three events share one down time and are spaced 50 ms apart, so the list reads them
		// as one gesture.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, end, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, end, 0));
	}
}
