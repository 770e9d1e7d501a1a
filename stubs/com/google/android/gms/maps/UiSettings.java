// Stand-in for Google Play services UiSettings: accepts the settings, changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
