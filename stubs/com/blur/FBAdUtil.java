// Stand-in for the Facebook interstitial ad helper: loads and shows nothing.
package com.blur;

import android.app.Activity;

public class FBAdUtil {
	public static void loadFbInterstitialAd(Activity activity) {
	}
}
