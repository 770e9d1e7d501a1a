// Stand-in for Google Mobile Ads AdRequest: carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public Builder addTestDevice(String testDevice) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
