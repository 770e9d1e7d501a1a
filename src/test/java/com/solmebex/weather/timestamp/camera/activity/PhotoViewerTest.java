package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w800dp-h450dp-land")
public class PhotoViewerTest {
	MainActivity main;

	@Before
	public void host() throws Exception {
		AppHost.install();
		main = AppHost.launch().get();
	}

	@After
	public void stop() {
		AppHost.uninstall();
	}

	void takePictures(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final String before = main.lastPhotoPath;
			main.findViewById(R.id.layout_botbar_camera_capture).performClick();
			assertTrue(AppHost.waitFor(20000, () -> main.cameraController.ready && !main.lastPhotoPath.equals(before)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
	}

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

	static View thumb(PhotoViewerActivity viewer, int position) {
		AppHost.idle();
		return viewer.listFragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void viewerPagesRowsSelectsAndShares() throws Exception {
		takePictures(3);
		ActivityController<PhotoViewerActivity> controller = openViewer();
		PhotoViewerActivity viewer = controller.get();
		assertEquals(6, viewer.photoList.size());
		assertEquals(main.lastPhotoPath, viewer.photoList.get(viewer.pager.getCurrentItem()).get("data"));

		int w = viewer.pager.getWidth();
		swipe(viewer.pager, w * 0.8f, w * 0.1f);
		assertEquals(1, viewer.pager.getCurrentItem());
		assertEquals(viewer.photoList.get(1).get("data"), viewer.currentPath);

		thumb(viewer, 4).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, viewer.pager.getCurrentItem());

		View rows = viewer.findViewById(R.id.btn_number_row);
		StaggeredGridLayoutManager grid;
		for (int expected : new int[]{2, 3, 1, 2}) {
			rows.performClick();
			AppHost.idle();
			grid = (StaggeredGridLayoutManager) viewer.listFragment.recyclerView.getLayoutManager();
			assertEquals(expected, grid.getSpanCount());
		}
		controller.pause().stop().destroy();
		viewer = openViewer().get();
		assertEquals(2, ((StaggeredGridLayoutManager) viewer.listFragment.recyclerView.getLayoutManager()).getSpanCount());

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
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertTrue(uris.get(0).toString().endsWith(Uri.encode(new File(viewer.photoList.get(0).get("data")).getName())));
		assertTrue(uris.get(1).toString().endsWith(Uri.encode(new File(viewer.photoList.get(2).get("data")).getName())));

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

		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(new File(paths.get(0)).exists());
		assertEquals(3, viewer.photoList.size());
		assertEquals(paths.get(1), viewer.photoList.get(0).get("data"));

		thumb(viewer, 0).performLongClick();
		thumb(viewer, 2).performClick();
		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		assertTrue(AppHost.waitFor(5000, () -> viewer.photoList.size() == 1));
		assertFalse(new File(paths.get(1)).exists());
		assertFalse(new File(paths.get(3)).exists());
		assertTrue(new File(paths.get(2)).exists());
		assertEquals(paths.get(2), viewer.photoList.get(0).get("data"));
		assertFalse(viewer.selectionMode);

		thumb(viewer, 0).performLongClick();
		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		assertTrue(AppHost.waitFor(5000, () -> viewer.isFinishing()));
		assertFalse(new File(paths.get(2)).exists());
		assertEquals(viewer.getString(R.string.PhotoNotFound), ShadowToast.getTextOfLatestToast());
	}
}
