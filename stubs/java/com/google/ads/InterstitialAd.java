// Stand-in for the AdMob SDK's InterstitialAd (ad service, not rebuilt): accepts every call,
// loads nothing and shows nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * The listener is dropped, so no AdMob callback ever fires here.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
