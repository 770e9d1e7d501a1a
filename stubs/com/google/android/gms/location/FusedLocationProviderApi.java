// Stand-in for Google Play services FusedLocationProviderApi: the last location from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
	/** The newest last fix of the enabled providers. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		try {
			// Takes the newest platform fix by time, not a fused estimate.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return last;
	}
}
