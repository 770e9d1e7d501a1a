// Stand-in for Google Play services LatLngBounds: a builder that collects points and builds an empty bounds object.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public static final class Builder {
		public Builder include(LatLng point) {
			return this;
		}

		/**
		 * Never throws; the real builder throws when no point was included.
		 */
		public LatLngBounds build() {
			return new LatLngBounds();
		}
	}
}
