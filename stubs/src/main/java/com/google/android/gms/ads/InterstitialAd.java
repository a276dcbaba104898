/*
 * Stand-in for Google Play services' InterstitialAd: like the AdView stand-in, loadAd reports
 * onAdFailedToLoad, so there is never an ad to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * The ad unit ID is never checked here; the library throws when loadAd is called without one.
	 */
	public void loadAd(AdRequest request) {
		AdView.failToLoad(listener);
	}

	public void show() {
	}
}
