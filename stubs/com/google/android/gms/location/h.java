// Stand-in for Google Play services LocationServices (obfuscated name h): a = the API, b = the fused location API reading the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.c;

public final class h {
	public static final com.google.android.gms.common.api.a a = new com.google.android.gms.common.api.a();
	public static final Fused b = new Fused();

	/** FusedLocationProviderApi: a(client) = getLastLocation, the newest last fix of the enabled providers. */
	public static final class Fused {
		public Location a(c client) {
			LocationManager lm = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			try {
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
}
