// Stand-in for Google Mobile Ads AdRequest: carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public Builder b(String testDevice) {
			return this;
		}

		public AdRequest a() {
			return new AdRequest();
		}
	}
}
