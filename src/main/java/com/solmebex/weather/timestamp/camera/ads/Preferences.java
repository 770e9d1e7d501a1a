/*
 * Gates reward videos, an exit banner and a one-time interstitial for MainActivity, reading
 * counters from activity.settings and a state from activity.settingsB. Reward videos start
 * RewardVideoActivity and are offered when credits run low, either on demand or on exit. The
 * interstitial is loaded ahead of time by loadInterstitialIfNeeded, and showInterstitialIfReady
 * shows it at once or marks it pending so the load callback shows it. init must run before any
 * other method, because all of them dereference the activity.
 */
package com.solmebex.weather.timestamp.camera.ads;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.activity.RewardVideoActivity;
import com.solmebex.weather.timestamp.camera.util.NetworkUtils;

public class Preferences {
	MainActivity activity;
	String tag = "AdProcessor";
	public int exitCount = 0;
	public int weatherCacheMinutes = 50;
	public int failOnServerError = 50;
	
	int interstitialCount = 0;
	/**
	 * Compared against activity.settings.adRsmBtnClickCnt: with 10, the interstitial becomes
	 * eligible once that count reaches 10.
	 */
	public int interstitialThreshold = 10;
	public int failOnClientError = 1;
	/**
	 * Once true, neither loadInterstitialIfNeeded nor showInterstitialIfReady does anything, so
	 * this instance shows at most one interstitial.
	 */
	boolean interstitialShown = false;
	public int rewardThreshold = 10;
	
	public int rewardCount = 0;
	public int bannerImpressions = 0;
	public int purchaseLevel = 0;
	
	private boolean exitBannerShown = false;
	private boolean exitAdTriggered = false;
	private boolean exitAdLoaded = false;
	boolean rewardRequested = false;
	private InterstitialAd interstitialAd = null;
	private boolean interstitialLoaded = false;
	private boolean showInterstitialPending = false;
	
	public void init(MainActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
	}

	public void onStart() {
		
	}

	public void onStop() {
		
	}

	public void onResume() { 
		
	}

	public void onPause() {
		
	}

	public void onDestroy() {
		
	}

	public void onBackPressed() {
		
	}
	 
	void updateAds() {
		
	}
	
	public void showRewardVideo() {
		if (isRewardAllowed()) {
			Intent intent = new Intent(activity, RewardVideoActivity.class);
			activity.startActivity(intent);
		}
	}
	 
	/**
	 * A video is offered only when no credits remain, that is at zero or below.
	 */
	public void checkRewardCredits() {
		if (activity.settings.smapRemainingTimes <= 0)
			showRewardVideo();
	}

	/**
	 * Returns false whenever purchaseLevel is 0 and settingsB.state is 1; in every other case it
	 * depends only on the device running API 21 or later.
	 */
	public boolean isRewardAllowed() {
		if (purchaseLevel == 0 && activity.settingsB.state == 1)
			return false;

		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	public void checkAdsOnExit() {
		if (isRewardAllowed()) {
			// Worked cases: 5 credits left starts a video at once, 15 starts one only when a
			// network connection is present, and 20 or more starts none.
			if (activity.settings.smapRemainingTimes < 20) { 
				if (activity.settings.smapRemainingTimes < 10)
					showRewardVideo();
				else {
					if (NetworkUtils.isConnected(activity))
						showRewardVideo();
				}
			}
		}

		updateAds();
		// The banner is added only when exitCount is exactly 3, and exitAdTriggered keeps it to a
		// single time even if the count stays at 3.
		if (exitCount == 3 && !exitAdTriggered) {
			showExitBannerAd();
			exitAdTriggered = true;
		}
	}

	@SuppressLint("NewApi")
	void showExitBannerAd() {
		// smallestScreenWidthDp only exists from API 13; on older devices -1 keeps largeScreen
		// false, so the phone ad unit is used, while a 600dp or wider screen picks the tablet
		// unit.
		int smallestWidthDp = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			smallestWidthDp = activity.getResources().getConfiguration().smallestScreenWidthDp;
		boolean largeScreen = (smallestWidthDp >= 600);
		
		final AdView adView = new AdView(activity);
		if (largeScreen) { // TABLET 
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_TABLET_BANNER_AD_UNIT_ID"); 
		} else { // PHONE
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_PHONE_BANNER_AD_UNIT_ID");
		}

		// Keeps layout_exit_ad from getting a second AdView if this method runs again.
		if (!exitBannerShown) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			((LinearLayout) activity.findViewById(R.id.layout_exit_ad)).addView(adView, params);
			exitBannerShown = true;
		}
		
	    AdRequest adRequest = new AdRequest.Builder().build();		
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				exitAdLoaded = true;
			}
			
			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdOpened() {
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		});
		adView.loadAd(adRequest);
	}
 
	/**
	 * Shows an overlay asking whether to exit: yes finishes the activity and no hides the overlay
	 * again; bringToFront makes it draw above its sibling views.
	 */
	void showExitConfirm() {
		final LinearLayout topWindow = (LinearLayout) activity.findViewById(R.id.ll_alert_top_window);
		Button yesButton = (Button) activity.findViewById(R.id.bt_alert_yes);
		Button noButton = (Button) activity.findViewById(R.id.bt_alert_no);

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topWindow.setVisibility(View.GONE);
			}
		});

		topWindow.setVisibility(View.VISIBLE);
		topWindow.bringToFront();
	}

	public void loadInterstitialIfNeeded() {
		// Loading happens only when settingsB.state is not 1, the interstitial has not been shown
		// yet, and the click count has reached the threshold.
		if (activity.settingsB.state != 1) {
			if (!interstitialShown && activity.settings.adRsmBtnClickCnt >= interstitialThreshold)
				loadInterstitialAd();
		}
	}
	
	public void showInterstitialIfReady() {
		if (activity.settingsB.state != 1) {
			if (!interstitialShown && activity.settings.adRsmBtnClickCnt >= interstitialThreshold) {
				// If the ad is still loading, the request is remembered and carried out by the
				// load callback.
				if (interstitialLoaded)
					showInterstitialAd();
				else
					showInterstitialPending = true;
			}
		}
	}
	
	private void loadInterstitialAd() {
		// Each call replaces the ad with a new instance and clears both flags, so they describe
		// only this request.
		interstitialLoaded = false;
		showInterstitialPending = false;
		
	    interstitialAd = new InterstitialAd(activity);
	    interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	    
	    interstitialAd.setAdListener(new AdListener() {
	    	@Override
			public void onAdLoaded() {
				interstitialLoaded = true;
				// A show requested during the load runs as soon as the ad arrives, then the
				// pending mark is cleared.
				if (showInterstitialPending) {
					showInterstitialAd();
					showInterstitialPending = false;
				}
			}
	    	
	    	@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		});

	    AdRequest request = new AdRequest.Builder() 
		.addTestDevice("000000000000000000000000000000000")  // YOUR_DEVICE_HASH
	    .build();
	    interstitialAd.loadAd(request);
	}
	
	/**
	 * Callers reach this only once interstitialLoaded is true or from onAdLoaded, so the ad is
	 * ready to show. Resetting the click count means that count starts again from 0 after the ad
	 * has been shown.
	 */
	private void showInterstitialAd() {
		interstitialAd.show();
    	interstitialShown = true;
    	activity.settings.adRsmBtnClickCnt = 0;
	}
}
