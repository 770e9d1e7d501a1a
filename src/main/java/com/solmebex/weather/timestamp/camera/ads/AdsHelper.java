package com.solmebex.weather.timestamp.camera.ads;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;

/**
 * The banner in layout_ad and the purchase flags; purchaseState mirrors BillingManager.state.
 */
public class AdsHelper {
	MainActivity activity;
	public AdView adHolder = null;
	public boolean purchasePending = false;
	public boolean purchaseConfirmed = false;
	public int purchaseState = 0;

	public void init(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public void loadBanner() {
		// Each call adds another AdView to adLayout, so this should run once per layout.
		adHolder = new AdView(activity);
		// SMART_BANNER sizes the banner to the screen width.
		adHolder.setAdSize(AdSize.SMART_BANNER);
		adHolder.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		activity.adLayout.addView(adHolder, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		adHolder.loadAd(new AdRequest.Builder().build());
	}

	// Back from the purchase screen: ask the billing service again what is owned.
	public void onPurchaseResult() {
		purchasePending = false;
		activity.settingsB.querySubscriptions();
	}
}
