/*
 * Covers three parts of the camera screen: choosing a save folder through the folder picker, the
 * store link in the options menu, and the ad banner against the subscription state. The folder
 * test walks the picker and forwards its result to the camera screen by hand. It then shoots into
 * the new folder and deletes that folder to see the app fall back to the default one. The menu and
 * banner tests first register a store package, a billing service and a market link handler with
 * the package manager, so the app finds them at launch.
 */
package com.solmebex.weather.timestamp.camera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppHost;
import com.solmebex.weather.timestamp.camera.HostCamera;
import com.solmebex.weather.timestamp.camera.HostFolderWatch;
import com.solmebex.weather.timestamp.camera.billing.BillingHelper;
import com.solmebex.weather.timestamp.camera.billing.Inventory;
import com.solmebex.weather.timestamp.camera.billing.Purchase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.class, HostFolderWatch.class}, qualifiers = "w450dp-h800dp-port")
public class FolderMenuAdsTest {
	// Each test sets this after launch, and takePicture reads it.
	MainActivity main;

	@Rule
	public final AppHost.Session host = new AppHost.Session();

	/** The device has the Play Store: its package, its billing service and its market links. */
	static void playStore() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		pm.installPackage(play);
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.Service");
		pm.addServiceIfNotPresent(billing);
		// The billing service answers the bind action, so an intent for that action resolves to
		// it.
		pm.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Market");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		// Market links use the market scheme, so a view intent for one resolves to this activity.
		links.addDataScheme("market");
		pm.addActivityIfNotPresent(market);
		pm.addIntentFilterForActivity(market, links);
	}

	void takePicture() throws Exception {
		// The path from before the click lets the wait tell a new picture from the previous one.
		final String before = main.lastPhotoPath;
		main.findViewById(R.id.layout_botbar_camera_capture).performClick();
		// Waits up to 20 seconds for the camera to be ready again and the last path to change. It
		// then lets 1.1 seconds of main-looper time pass before the next step.
		assertTrue(AppHost.waitFor(20000, () -> main.cameraController.ready && !main.lastPhotoPath.equals(before)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	// Clicks the first row whose adapter item equals name, using a freshly made row view, and
	// fails the test when no row matches.
	static void open(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no folder " + name);
	}

	@Test
	public void chosenFolderTakesPicturesUntilDeleted() throws Exception {
		main = AppHost.launch().get();
		// Kept so the fallback after the folder is deleted can be compared with it.
		final String defaultFolder = main.cacheManager.getSaveFolderPath();
		File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
		assertTrue(trips.mkdirs());

		main.findViewById(R.id.btn_folder_select).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The picker is started for a result under code 104, and it opens at the current save
		// folder.
		assertEquals(104, pick.requestCode);
		assertEquals(defaultFolder, pick.intent.getStringExtra("folder_path"));
		FolderSelectActivity folders = Robolectric.buildActivity(FolderSelectActivity.class, pick.intent).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.lv_folders);
		// Two steps up from the default folder reach external storage, where Trips was created.
		open(list, "..");
		open(list, "..");
		open(list, "Trips");
		folders.findViewById(R.id.btn_folder_ok).performClick();
		assertTrue(folders.isFinishing());
		// Robolectric does not pass results between separately built activities, so the picker's
		// result code and data are handed to the camera screen here.
		shadowOf(main).receiveResult(pick.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
		AppHost.idle();
		assertEquals(trips.getAbsolutePath(), main.cacheManager.getSaveFolderPath());
		assertEquals(main.getString(R.string.save_folder_path_equal) + trips.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		takePicture();
		assertEquals(trips.getAbsolutePath(), new File(main.lastPhotoPath).getParent());

		// Deleting the folder through the watch shadow makes the app reset the folder setting to
		// default_new and warn with a toast naming the vanished path.
		HostFolderWatch.delete(trips);
		AppHost.idle();
		assertEquals("default_new", main.settings.folderPath);
		assertEquals(defaultFolder, main.cacheManager.getSaveFolderPath());
		assertEquals(main.getString(R.string.save_folder_notfound) + " (" + trips.getAbsolutePath() + ")\n"
				+ main.getString(R.string.save_folder_switch_to_default), ShadowToast.getTextOfLatestToast());
		takePicture();
		assertEquals(defaultFolder, new File(main.lastPhotoPath).getParent());
	}

	// Searches depth first, starting at view itself, for the first TextView whose text equals text
	// exactly. Returns null when none matches.
	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void optionsMenuShowsTheStoreLink() throws Exception {
		playStore();
		main = AppHost.launch().get();
		main.findViewById(R.id.btn_toolbar_option_menu).performClick();
		AppHost.idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		// The menu panel is the most recently added window, so it is the last in the list.
		View panel = windows.get(windows.size() - 1);
		for (String hidden : new String[]{"Remove ads", "Reward video", "More apps", "Our apps website", "About"}) {
			// None of these entries may appear anywhere in the panel.
			assertNull(hidden, findText(panel, hidden));
		}
		View item = findText(panel, "App website");
		while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
		AdapterView<?> list = (AdapterView<?>) item.getParent();
		int position = list.getPositionForView(item);
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The app website entry opens the app's own store page through a market link.
		assertEquals("market://details?id=com.gps.maps.weather.location.camera", store.getDataString());
	}

	@Test
	public void bannerShownAndSubscriptionUnpaid() throws Exception {
		playStore();
		main = AppHost.launch().get();
		ViewGroup ad = (ViewGroup) main.findViewById(R.id.layout_ad);
		// With the store present and nothing owned, the container holds exactly one AdView, both
		// state fields read 3 and the banner is visible.
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertEquals(3, main.settingsB.state);
		assertEquals(3, main.adsHelper.purchaseState);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void subscriptionBoughtHidesTheBanner() throws Exception {
		playStore();
		// Reflection reaches the inventory's private purchases map so the shared static inventory
		// can be emptied afterwards.
		Field owned = Inventory.class.getDeclaredField("purchases");
		owned.setAccessible(true);
		// The purchase is added before launch, so the app finds an owned subscription when it
		// starts.
		BillingHelper.inventory.addPurchase(new Purchase("subs_professional"));
		// Clearing in finally keeps the static inventory from carrying this purchase into later
		// tests, even if launch throws.
		try {
			main = AppHost.launch().get();
		} finally {
			((Map<?, ?>) owned.get(BillingHelper.inventory)).clear();
		}
		// With the subscription owned, the state is 1 and the banner container is hidden. Being
		// INVISIBLE rather than GONE, it still takes its space.
		assertEquals(1, main.settingsB.state);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_ad).getVisibility());
	}
}
