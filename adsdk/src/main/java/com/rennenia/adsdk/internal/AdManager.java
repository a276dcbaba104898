/*
 * Rotates a banner's ads. start marks the manager started and calls resume, which loads ads in the
 * background; once they arrive, a timer hands the next ad to onUpdateAd at once and then every 30
 * seconds. pause cancels the timer, and stop also clears started, so resume does nothing until
 * start is called again.
 */
package com.rennenia.adsdk.internal;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AdManager {
	private AdDefinition[] ads;
	private int current_ad_id;
	private Timer timer;
	private long default_delay = 30000;	
	private Context mContext;
	private String bannerId;
	private boolean running, started;
	private TimerTask updateAdTask = null;

	public AdManager(Context c, String bannerId) {
		this.mContext = c;		
		this.bannerId=bannerId;
	}
	
	/**
	 * Returns true only when a load was started. The timer is created before the load so that
	 * onAdsLoaded finds it non-null.
	 */
	public boolean resume() {
		if (!started) {
			return false;
		}
		if (!running) {
			if (timer == null) {
				timer = new Timer();
			}
			new AdLoader(mContext,mListener).execute(bannerId);
			return true;
		}
		return false;
	}
	
	public void pause() {
		if (started && timer != null) {
			if (running) {
				updateAdTask.cancel();
			}
			timer.purge();
			// A cancelled Timer cannot schedule again, so it is dropped and resume creates a new
			// one.
			timer.cancel();
			timer = null;
			running = false;
		}
	}	

	public void start() {
		started = true;
		resume();
	}

	public void stop() {
		pause();
		started = false;
	}	
	

	public abstract void onUpdateAd(AdDefinition ad);

	/**
	 * Round-robin: with three ads and the index at 3, it wraps to 0, returns ads[0] and leaves the
	 * index at 1. A shorter newly loaded list wraps the same way.
	 */
	private AdDefinition getNextAd() {
		if (ads != null && ads.length > 0) {
			if (current_ad_id >= ads.length) {
				current_ad_id = 0;
			}
			return ads[current_ad_id++];
		}
		return null;
	}
	
	private void sheduleTask() {
		if (!running) {
			updateAdTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, not the UI thread.
					onUpdateAd(getNextAd());
				}
			};
			timer.schedule(updateAdTask, 0, default_delay);
			running = true;
		}
	}

	private AdLoaderListener mListener = new AdLoaderListener() {

		@Override
		public void onAdsLoaded(AdDefinition[] ads) {
			AdManager.this.ads=ads;			
			// paused or stopped while loading: the next resume loads again
			if (timer != null) {
				sheduleTask();
				running = true;
			}
		}

		// A failed load leaves running false, so the next resume tries again.
		@Override
		public void onAdsFailedToLoad() {

		}
	}	;	

	
}
