// Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest): a request with no
// targeting, built by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
