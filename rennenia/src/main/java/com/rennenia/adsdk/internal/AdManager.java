/*
 * Rotates loaded ads on a timer. start marks the manager as started, and resume begins an
 * asynchronous load; once ads arrive, a TimerTask passes the next ad to onUpdateAd at once and
 * then every 30 seconds. pause cancels the task and discards the Timer. stop also clears started,
 * so resume does nothing until start runs again.
 */
package com.rennenia.adsdk.internal;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AdManager {

	private Timer timer;
	private Context mContext;
	/**
	 * Delay between ad updates, in milliseconds.
	 */
	private long default_delay=30*1000;
	private AdDefinition[] ads;
	private int current_ad_id;
	private boolean running,started;
	private String bannerId;
	
	private AdLoaderListener mListener=new AdLoaderListener() {

		@Override
		public void onAdsLoaded(AdDefinition[] ads) {
			AdManager.this.ads=ads;
			// paused or stopped while loading: the next resume loads again
			if(timer!=null){
				sheduleTask();
				running=true;
			}
		}

		@Override
		public void onAdsFailedToLoad() {
		
		}
	};

	
	public AdManager(Context c,String bannerId){
		mContext=c;
		this.bannerId=bannerId;
	}

	/**
	 * Returns true only when it starts a new load.
	 */
	public boolean resume() {
		if(started&&!running){
			if(timer==null)
				timer=new Timer();
			new AdLoader(mContext, mListener).execute(bannerId);
		return true;
		}else
			return false;
	}
	
	public void pause(){
		if(started&&timer!=null){
			if(running)
				updateAdTask.cancel();
			timer.purge();
			// A cancelled Timer cannot be reused, so it is dropped and resume creates a new one.
			timer.cancel();
			timer=null;
			running=false;
		}
	}
	
	public void start(){
		started=true;
		resume();
	}
	
	public void stop(){
		pause();
		started=false;
	}
	
	
	/**
	 * Round-robin over the ads; with 3 ads, the calls return indexes 0, 1, 2, 0 and so on.
	 */
	private AdDefinition getNextAd(){
		if(ads!=null&&ads.length>0){
			if(current_ad_id>=ads.length)
				current_ad_id=0;
			return ads[current_ad_id++];
		}
		else
			return null;
	}
	
	private TimerTask updateAdTask=null;
	
	private void sheduleTask(){
		if(!running){
			updateAdTask=new TimerTask() {
				
				@Override
				public void run() {
					// This runs on the Timer's own thread, not the main thread.
					onUpdateAd(getNextAd());
				}
			};
			timer.schedule(updateAdTask,0,default_delay);
			running=true;
		}
	}
	
	public abstract void onUpdateAd(AdDefinition def);
	
}
