/*
 * Exercises the picture-browsing side of the camera app. This covers the internal viewer with
 * paging, grid rows, selection, sharing and deleting; the thumbnail button's viewer modes and the
 * intents they send; and pictures returned by an external editor. Each test starts from a camera
 * screen launched in host and mostly creates real pictures by clicking capture through
 * takePictures. Helpers send touch and key events, pick settings menu rows, and register handler
 * apps in the package manager. They simulate an editor by pushing file times forward and
 * delivering its result by hand, with each screen's lifecycle driven explicitly.
 */
package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class PhotoViewerTest {
	ActivityController<MainActivity> controller;
	MainActivity main;

	/**
	 * The host is installed before launching so the camera screen starts against it, and stop
	 * removes it after each test.
	 */
	@Before
	public void host() throws Exception {
		AppHost.install();
		controller = AppHost.launch();
		main = controller.get();
	}

	@After
	public void stop() {
		AppHost.uninstall();
	}

	/**
	 * Shoots n pictures in turn. Each shot waits up to 20 seconds for the camera to be ready and
	 * the last path to change, then lets 1.1 seconds pass before the next click.
	 */
	void takePictures(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final String before = main.lastPhotoPath;
			main.findViewById(R.id.layout_botbar_camera_capture).performClick();
			assertTrue(AppHost.waitFor(20000, () -> main.cameraController.ready && !main.lastPhotoPath.equals(before)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
	}

	/**
	 * Opens the internal viewer the way the thumbnail button does and checks that it targets the
	 * current save folder. The viewer then gets 200 ms to load its list.
	 */
	ActivityController<PhotoViewerActivity> openViewer() throws Exception {
		main.findViewById(R.id.layout_botbar_camera_photo).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(main.cacheManager.getSaveFolderPath(), intent.getStringExtra("folder_path"));
		ActivityController<PhotoViewerActivity> viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return viewer;
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Sends a horizontal drag at mid-height: a down, ten evenly spaced moves 10 ms apart, and an
	 * up at 110 ms, then 500 ms for the pager to settle. For a pager 400 px wide, swiping from 0.8
	 * to 0.1 of it goes from 320 to 40, moving 28 px per step.
	 */
	static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * The page on screen is the child whose left edge equals the pager's scroll offset. Returns
	 * that page's image view, or null if no page lines up.
	 */
	static SubsamplingScaleImageView shown(PhotoViewerActivity viewer) {
		for (int i = 0; i < viewer.pager.getChildCount(); i++) {
			View page = viewer.pager.getChildAt(i);
			if (page.getLeft() == viewer.pager.getScrollX()) return (SubsamplingScaleImageView) page.findViewById(R.id.imageView);
		}
		return null;
	}

	/**
	 * A full down and up pair is dispatched so the activity's back handling runs as it would for
	 * the hardware key.
	 */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
	}

	/**
	 * Idles first so the list is laid out. A holder is found only for rows that are laid out, and
	 * any other position throws here.
	 */
	static View thumb(PhotoViewerActivity viewer, int position) {
		AppHost.idle();
		return viewer.listFragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void viewerPagesRowsSelectsAndShares() throws Exception {
		takePictures(3);
		ActivityController<PhotoViewerActivity> first = openViewer();
		PhotoViewerActivity viewer = first.get();
		// Each capture leaves two files, so three shots list six entries, and the viewer opens on
		// the newest picture.
		assertEquals(6, viewer.photoList.size());
		assertEquals(main.lastPhotoPath, viewer.photoList.get(viewer.pager.getCurrentItem()).get("data"));
		final PhotoViewerActivity v0 = viewer;
		// The newest picture is decoded into the page: the camera's blue shows in its centre.
		final Bitmap screen = Bitmap.createBitmap(v0.pager.getWidth(), v0.pager.getHeight(), Bitmap.Config.ARGB_8888);
		// Redraws the shown page until it reports its image decoded, for at most 5 seconds, so the
		// pixel read below comes from the picture.
		assertTrue(AppHost.waitFor(5000, () -> {
			shown(v0).draw(new Canvas(screen));
			return shown(v0).isImageLoaded();
		}));
		int centre = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
		// The hex colour is the failure message. The check needs strong blue and little red at the
		// centre.
		assertTrue(Integer.toHexString(centre), Color.blue(centre) > 170 && Color.red(centre) < 90);
		final ImageView t0 = (ImageView) thumb(viewer, 0).findViewById(R.id.iv_image);
		assertTrue(AppHost.waitFor(5000, () -> t0.getDrawable() instanceof BitmapDrawable));

		int w = viewer.pager.getWidth();
		// Swiping right to left by 70% of the width moves to the next page, and currentPath
		// follows it.
		swipe(viewer.pager, w * 0.8f, w * 0.1f);
		assertEquals(1, viewer.pager.getCurrentItem());
		assertEquals(viewer.photoList.get(1).get("data"), viewer.currentPath);

		// Clicking a thumbnail jumps the pager straight to that position.
		thumb(viewer, 4).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, viewer.pager.getCurrentItem());

		View rows = viewer.findViewById(R.id.btn_number_row);
		StaggeredGridLayoutManager grid;
		// The four presses give 2, 3, 1, 2 columns, so the count cycles from 1 to 3 and wraps.
		for (int expected : new int[]{2, 3, 1, 2}) {
			rows.performClick();
			AppHost.idle();
			grid = (StaggeredGridLayoutManager) viewer.listFragment.recyclerView.getLayoutManager();
			assertEquals(expected, grid.getSpanCount());
		}
		first.pause().stop().destroy();
		viewer = openViewer().get();
		// A fresh viewer shows 2 columns, so the last choice outlives the viewer that made it.
		assertEquals(2, ((StaggeredGridLayoutManager) viewer.listFragment.recyclerView.getLayoutManager()).getSpanCount());

		// A long press enters selection mode with that picture selected. The checkbox label counts
		// selected pictures over the total.
		thumb(viewer, 0).performLongClick();
		AppHost.idle();
		CheckBox all = (CheckBox) viewer.findViewById(R.id.cb_toggle_select_all);
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals("1/6", all.getText().toString());
		thumb(viewer, 2).performClick();
		AppHost.idle();
		assertEquals("2/6", all.getText().toString());

		viewer.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// The share carries one stream URI per selected picture, in list order, each ending with
		// its encoded file name.
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertTrue(uris.get(0).toString().endsWith(Uri.encode(new File(viewer.photoList.get(0).get("data")).getName())));
		assertTrue(uris.get(1).toString().endsWith(Uri.encode(new File(viewer.photoList.get(2).get("data")).getName())));

		// Select all then marks all six pictures and checks the box.
		all.performClick();
		AppHost.idle();
		assertEquals("6/6", all.getText().toString());
		assertTrue(all.isChecked());
	}

	@Test
	public void viewerDeletesOneThenSeveralThenCloses() throws Exception {
		takePictures(2);
		final PhotoViewerActivity viewer = openViewer().get();
		final List<String> paths = new ArrayList<String>();
		for (HashMap<String, String> photo : viewer.photoList) paths.add(photo.get("data"));
		assertEquals(4, paths.size());

		// With nothing selected, delete acts on the picture shown, which is the newest, once the
		// dialog is confirmed.
		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(new File(paths.get(0)).exists());
		assertEquals(3, viewer.photoList.size());
		// The list closes up, so the second original path is now first.
		assertEquals(paths.get(1), viewer.photoList.get(0).get("data"));

		// Positions 0 and 2 now hold the second and fourth original paths. Both are deleted,
		// leaving the third.
		thumb(viewer, 0).performLongClick();
		thumb(viewer, 2).performClick();
		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		assertTrue(AppHost.waitFor(5000, () -> viewer.photoList.size() == 1));
		assertFalse(new File(paths.get(1)).exists());
		assertFalse(new File(paths.get(3)).exists());
		assertTrue(new File(paths.get(2)).exists());
		assertEquals(paths.get(2), viewer.photoList.get(0).get("data"));
		// Deleting the selection also ends selection mode.
		assertFalse(viewer.selectionMode);

		thumb(viewer, 0).performLongClick();
		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		// Deleting the last picture closes the viewer and shows a not-found toast.
		assertTrue(AppHost.waitFor(5000, () -> viewer.isFinishing()));
		assertFalse(new File(paths.get(2)).exists());
		assertEquals(viewer.getString(R.string.PhotoNotFound), ShadowToast.getTextOfLatestToast());
	}

	/** The user picks the photo viewer mode in the camera settings menu (level 1 row 19, level 2 row mode). */
	void chooseViewerMode(int mode) {
		main.settingsButtonLayout.performClick();
		// The settings button opens a panel whose second child is the level-one list.
		ListView level1 = (ListView) main.cameraMenuPanel.view.getChildAt(1);
		int row = 0;
		while (main.cameraController.options.get(row).id != 19) row++;
		level1.performItemClick(level1.getAdapter().getView(row, null, level1), row, row);
		ListView level2 = (ListView) main.paramMenu.view.getChildAt(1);
		// mode is both the level-two row index and the value stored in the setting.
		level2.performItemClick(level2.getAdapter().getView(mode, null, level2), mode, mode);
		// Clicking the settings button again closes the panel, which clears its view.
		main.settingsButtonLayout.performClick();
		assertNull(main.cameraMenuPanel.view);
		assertEquals(String.valueOf(mode), main.settings.cameraSettings.photoViewer);
	}

	/** An installed app that handles the action for JPEG pictures. */
	static void installHandler(String action) {
		// One component per action, named from the action with dots turned to underscores, so the
		// view and edit handlers can be installed side by side.
		ComponentName app = new ComponentName("host.handler", "host.handler." + action.replace('.', '_'));
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("image/jpeg");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, filter);
	}

	void clickThumbnail() {
		main.findViewById(R.id.layout_botbar_camera_photo).performClick();
		AppHost.idle();
	}

	/**
	 * Checks that the intent points at the last picture through a content URI, with the JPEG type
	 * and a read grant for the receiving app.
	 */
	void assertSendsPicture(Intent intent, String action) throws Exception {
		assertEquals(action, intent.getAction());
		assertEquals("image/jpeg", intent.getType());
		assertEquals("content", intent.getData().getScheme());
		assertTrue(intent.getData().toString().endsWith(Uri.encode(new File(main.lastPhotoPath).getName())));
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void thumbnailModesSendTheirIntents() throws Exception {
		installHandler(Intent.ACTION_VIEW);
		installHandler(Intent.ACTION_EDIT);
		takePictures(1);

		// Mode 1 first shows a recommendation dialog. Declining it sends the view intent with a
		// plain start.
		chooseViewerMode(1);
		clickThumbnail();
		Dialog recommend = ShadowDialog.getLatestDialog();
		recommend.findViewById(R.id.bt_alert_no).performClick();
		assertSendsPicture(shadowOf(main).getNextStartedActivity(), Intent.ACTION_VIEW);

		// Mode 2 starts the editor for a result under code 105 and also grants write access.
		chooseViewerMode(2);
		clickThumbnail();
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(105, edit.requestCode);
		assertSendsPicture(edit.intent, Intent.ACTION_EDIT);
		assertTrue((edit.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

		// Mode 3 asks which viewer to use. Choosing the internal one starts it for a result under
		// code 109 and closes the dialog.
		chooseViewerMode(3);
		clickThumbnail();
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.btn_photoview_internal_viewer).performClick();
		ShadowActivity.IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(109, viewer.requestCode);
		assertEquals(PhotoViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
		assertFalse(chooser.isShowing());
	}

	/** The external editor saves its result in its own folder, after the edit started. */
	File editElsewhere(ActivityController<MainActivity> controller, String name) throws Exception {
		clickThumbnail();
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(105, edit.requestCode);
		// The camera screen is stopped while the editor runs and is restarted once the result has
		// been delivered.
		controller.pause().stop();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Editor");
		dir.mkdirs();
		File edited = new File(dir, name);
		Files.copy(new File(main.lastPhotoPath).toPath(), edited.toPath());
		// The copy is timed 5 seconds ahead, so it counts as saved after the edit started.
		edited.setLastModified(System.currentTimeMillis() + 5000);
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
		controller.restart().resume();
		AppHost.showSurface(main);
		return edited;
	}

	@Test
	public void editorResultElsewhereIsCopiedOrMoved() throws Exception {
		installHandler(Intent.ACTION_EDIT);
		takePictures(1);
		chooseViewerMode(2);
		String folder = main.cacheManager.getSaveFolderPath();
		File edited = editElsewhere(controller, "copied.jpg");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Copy leaves the editor's file in place and puts a file with the same name into the save
		// folder.
		dialog.findViewById(R.id.btn_copy).performClick();
		assertTrue(edited.exists());
		assertTrue(new File(folder, "copied.jpg").exists());

		edited = editElsewhere(controller, "moved.jpg");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_move).getVisibility());
		// Move removes the editor's file, and the moved file in the save folder becomes the last
		// photo.
		dialog.findViewById(R.id.btn_move).performClick();
		assertFalse(edited.exists());
		assertEquals(new File(folder, "moved.jpg").getAbsolutePath(), main.lastPhotoPath);
	}

	/** The editor saves the picture in place and returns. */
	static void editInPlace(ActivityController<? extends Activity> screen, ShadowActivity.IntentForResult edit, String photo) {
		assertEquals(105, edit.requestCode);
		screen.pause().stop();
		// Only the modification time changes: the picture counts as edited in place, with its time
		// pushed 5 seconds ahead.
		new File(photo).setLastModified(System.currentTimeMillis() + 5000);
		shadowOf(screen.get()).receiveResult(edit.intent, Activity.RESULT_OK, null);
		screen.restart().resume();
	}

	@Test
	public void aLongNamedPictureEditedInPlaceIsKept() throws Exception {
		installHandler(Intent.ACTION_EDIT);
		// a long file naming pattern: the app cuts the name to 254 characters, leaving no room for "(1)"
		StringBuilder text = new StringBuilder();
		while (text.length() < 300) text.append("Harbour");
		// The 301-character custom text alone overflows the allowed name length.
		Shots.prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_custom1_cb", true)
				.putString("ffn_custom1_et", text.toString()).commit();
		// The camera screen is paused and resumed after the preferences are written and before the
		// shot.
		controller.pause().resume();
		AppHost.showSurface(main);
		takePictures(1);
		String photo = main.lastPhotoPath;
		assertEquals(254, new File(photo).getName().length());

		chooseViewerMode(2);
		clickThumbnail();
		editInPlace(controller, shadowOf(main).getNextStartedActivityForResult(), photo);
		AppHost.showSurface(main);
		// The picture edited in place still exists under its full 254-character name after the app
		// handles the editor's result.
		assertTrue(new File(photo).exists());

		// Mode 0 makes the thumbnail button open the internal viewer, whose own edit button is
		// checked next.
		chooseViewerMode(0);
		ActivityController<PhotoViewerActivity> screen = openViewer();
		screen.get().findViewById(R.id.btn_edit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertTrue(edit.intent.getData().toString().endsWith(Uri.encode(new File(photo).getName())));
		assertTrue((edit.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		editInPlace(screen, edit, photo);
		// Three seconds of looper time pass before the file is checked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(new File(photo).exists());
	}

	@Test
	public void editorReturnWithoutMediaStoreKeepsTheCameraScreen() throws Exception {
		installHandler(Intent.ACTION_EDIT);
		takePictures(1);
		chooseViewerMode(2);
		clickThumbnail();
		// Replacing the media authority's provider with null leaves no media provider to answer
		// when the editor returns.
		ShadowContentResolver.registerProviderInternal("media", null);
		editInPlace(controller, shadowOf(main).getNextStartedActivityForResult(), main.lastPhotoPath);
		AppHost.showSurface(main);
		// The camera still becomes ready, so the camera screen carries on without the media
		// provider.
		assertTrue(main.cameraController.ready);
	}

	@Test
	public void photoPoiInstalledOpensTheExternalViewerAtOnce() throws Exception {
		installHandler(Intent.ACTION_VIEW);
		PackageInfo photoPoi = new PackageInfo();
		photoPoi.packageName = "com.samplestudio.photopoi";
		// With this package installed, mode 1 skips the recommendation dialog. It starts the view
		// intent for a result under code 102.
		shadowOf(main.getPackageManager()).installPackage(photoPoi);
		takePictures(1);
		chooseViewerMode(1);
		clickThumbnail();
		ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(102, view.requestCode);
		assertSendsPicture(view.intent, Intent.ACTION_VIEW);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void viewerClosesWhenStorageIsGone() throws Exception {
		takePictures(1);
		main.findViewById(R.id.layout_botbar_camera_photo).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Storage is made read-only after the intent is taken but before the viewer starts, so the
		// viewer finds it unusable on launch, finishes and shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
		assertTrue(viewer.isFinishing());
		assertEquals(viewer.getString(R.string.StorageIsNotReady), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareStopsAtTwentyAndBackLeavesSelection() throws Exception {
		File folder = new File(main.cacheManager.getSaveFolderPath());
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		long now = System.currentTimeMillis();
		// Twenty-one small JPEGs are written straight into the save folder, one more than can be
		// shared. Each is a second older than the next, so photo20 is the newest.
		for (int i = 0; i < 21; i++) {
			File f = new File(folder, "photo" + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			f.setLastModified(now - (21 - i) * 1000L);
		}
		controller.pause().resume();
		final PhotoViewerActivity viewer = openViewer().get();
		assertEquals(21, viewer.photoList.size());
		thumb(viewer, 0).performLongClick();
		CheckBox all = (CheckBox) viewer.findViewById(R.id.cb_toggle_select_all);
		all.performClick();
		assertEquals("21/21", all.getText().toString());
		// With all 21 selected, the share button is hidden while delete stays. Dropping one to 20
		// brings share back.
		assertEquals(View.GONE, viewer.findViewById(R.id.btn_share).getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_delete).getVisibility());
		thumb(viewer, 3).performClick();
		assertEquals("20/21", all.getText().toString());
		assertFalse(all.isChecked());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_share).getVisibility());

		// The first back only leaves selection mode and hides the select-all box. The second back
		// closes the viewer.
		back(viewer);
		assertFalse(viewer.selectionMode);
		assertEquals(View.GONE, all.getVisibility());
		assertFalse(viewer.isFinishing());
		back(viewer);
		assertTrue(viewer.isFinishing());
	}
}
