/*
 * Callback pair that AdLoader calls on the main thread to report the outcome.
 */
package com.rennenia.adsdk.internal;

public abstract class AdLoaderListener {

	public abstract void onAdsLoaded(AdDefinition[] ads);
	public abstract void onAdsFailedToLoad();
	
}
