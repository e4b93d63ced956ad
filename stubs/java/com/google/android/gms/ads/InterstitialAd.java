// Stand-in for Google Mobile Ads' InterstitialAd: it never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public boolean isLoaded() {
		// Always false; the library says true once an ad loads.
		return false;
	}

	public void show() {
	}
}
