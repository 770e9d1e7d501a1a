// Stand-in for Google Play services MarkerOptions: chainable options, nothing drawn.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	public MarkerOptions position(LatLng latLng) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
