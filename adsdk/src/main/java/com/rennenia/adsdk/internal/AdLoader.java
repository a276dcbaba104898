/*
 * Loads the ad definitions for one banner id off the UI thread, attaches their images from
 * app-private files, and hands the result to an AdLoaderListener on the UI thread.
 */
package com.rennenia.adsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.rennenia.adsdk.internal.con.Updater;
import com.rennenia.adsdk.internal.db.DBConnector;

import java.io.File;

public class AdLoader extends AsyncTask<String, Void, AdDefinition[]> {
	private Context context;
	private AdLoaderListener listener;
	public AdLoader(Context c, AdLoaderListener listener) {
		this.context = c;
		this.listener = listener;
	}
	
	@Override
	protected AdDefinition[] doInBackground(String... params) {
		// params[0] is the banner id that AdManager passes to execute.
		AdDefinition[] def = DBConnector.SelectAds(context,params[0]);
		if(def!=null && def.length>0) {
			for(AdDefinition ad : def) {
				if(ad!=null && ad.adid>0) {
					// Ads with an id of zero or less stay in the result but get no images.
					File mydir = context.getDir(Updater.adsimg_storage, Context.MODE_PRIVATE);
					File iconFile = new File(mydir,"pic"+ad.adid);
					if(iconFile.exists()) {
						try {
							// A missing file or a failed decode leaves img null: decodeFile
							// returns null on failure, and any exception is swallowed.
							ad.img = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
						} catch (Exception e) {}
					}
					if(ad.termsIDs!=null && ad.termsIDs.length>0) {
						// Same length as termsIDs, so index i matches links[i]. An entry stays
						// null for an id of zero or less, a missing file or a decode failure.
						ad.termsImgs = new Bitmap[ad.termsIDs.length];
						for(int i=0; i<ad.termsImgs.length; i++) {
							int RId = ad.termsIDs[i];
							if(RId>0) {
								File regFile = new File(mydir,"reg"+RId);
								if(regFile.exists()) {
									try {
										ad.termsImgs[i] = BitmapFactory.decodeFile(regFile.getAbsolutePath());
									} catch (Exception e) {}
								}
							}
						}
					}
				}
			}
		}
		return def;
	}
	
	@Override
	protected void onPostExecute(AdDefinition[] result) {
		// A null or empty result counts as a failure.
		if(result!=null && result.length>0) {
			listener.onAdsLoaded(result);
		} else {
			listener.onAdsFailedToLoad();
		}
		super.onPostExecute(result);
	}
	
}
