/*
 * Refreshes the ads for a view id in the background and keeps their images on disk. sync starts a
 * thread that, at most once per 24 hours per view id, posts the view id, a has-phone flag and a
 * country code, and passes the returned ads array to DBConnector.UpdateAds. That call yields two
 * id lists, for ad images and terms images. Each image is downloaded when the server reports a
 * newer modification time than the local file, then saved as PNG in a private directory. Finally
 * the directory is pruned so that recent downloads are kept.
 */
package com.rennenia.adsdk.internal.con;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.rennenia.adsdk.internal.db.DBConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater
{
	private final String sync_link ="http://adsync.example/offlineads/mobile/syncads.php";
	private final String sync_gfx  = "http://adsync.example/offlineads/gfx/";
	private final String sync_terms="http://adsync.example/offlineads/regpic/";
	public final static String adsimg_storage="offads";
	/**
	 * Cached by getPrafs on first use and shared across instances and threads.
	 */
	private static SharedPreferences prefs=null;
	
	/**
	 * 86,400,000 ms is 24 hours; a view id syncs only when more time than this has passed.
	 */
	private static final long DEFAULT_UPDATE_DELAY=86400000;//jedna doba  -  w milisekundach!
	private static final String VIEW_LAST_DELAY="vievlastdelay_";
		
	private class UpdateRunnable implements Runnable
	{
		private Context c;
		private String id;
		
		public UpdateRunnable(Context c, String id) {
			this.c=c;
			this.id=id;
		}
		
		@Override
		public void run() 
		{
			if(needtoupdate(c, id))
			{
				// The time is stored before the request, so a failed or empty response still
				// blocks another attempt until the delay passes.
				saveUpdateTimeNow(c,id);
				
				int phone = hasPhone(c) ? 1 : 0;
				String cc = getCountryCode(c);

				JSONObject json=Connector.getJSONFromUrl(sync_link, new String[]{"view_id","has_phone","cc"}, new String []{""+id, ""+phone, cc});
				if(json!=null && json.has("ads")){
					JSONArray ads=null;
					try {
						ads=json.getJSONArray("ads");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(ads!=null && ads.length()>0){
						//UPDATE
						Integer [][] ids=DBConnector.UpdateAds(c,id,ads);
						
						for(int adid:ids[0])
						{
							loadAdImage(c, adid);
						}
						
						for(int rid:ids[1])
						{
							loadTermsImage(c, rid);
						}
							
						removeOldFiles(c, ids);
					}
				}
				
			}
		}
	}





	public void sync(Context c,String id)
	{
		(new Thread(new UpdateRunnable(c,id))).start();
	}


	private void loadAdImage(Context c, int id)
	{
		
		JSONObject json=Connector.getJSONFromUrl(sync_gfx+"mtime.php", new String[]{"AdId"}, new String []{""+id});
		// Starts at Long.MAX_VALUE so a missing or unreadable mtime forces a download; the local
		// time stays 0 when no JSON came back.
		long server_last_update=Long.MAX_VALUE;
		
		long local_last_update=0;
		
		if(json!=null && json.has("mtime")){
			try
			{
				server_last_update=json.getLong("mtime");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			File mydir = c.getDir(adsimg_storage,Context.MODE_PRIVATE);
			File f=new File(mydir, "pic"+id);
			if(f.exists())
			{
				local_last_update=f.lastModified();
			}
		}

		
		if(local_last_update<server_last_update){
			Bitmap bmp=Connector.getIMGFromUrl(sync_gfx+"pic"+id);
			if(bmp!=null){
				try{
						File mydir = c.getDir(adsimg_storage,Context.MODE_PRIVATE);
						
						File file = new File(mydir, "pic"+id);
						// The bitmap is fetched before this delete, so a failed download leaves
						// the old image in place; a fresh File is then opened for writing.
						file.delete();
						File fileWithinMyDir = new File(mydir, "pic"+id);
						
						FileOutputStream out = new FileOutputStream(fileWithinMyDir);
						try{
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						}finally{
							out.close();
						}
					}
					catch (Exception e)
					{
					}
			}
		}
		
	}

	private void loadTermsImage(Context c, int id)
	{
		// Ids of 0 or below are skipped with no request.
		if(id>0)
		{
			
			JSONObject json=Connector.getJSONFromUrl(sync_terms+"mtime.php", new String[]{"AdId"}, new String []{""+id});
			long server_last_update=Long.MAX_VALUE;
			
			long local_last_update=0;
			
			if(json!=null && json.has("mtime")){
				try{
					server_last_update=json.getLong("mtime");
				} catch (JSONException e){
					e.printStackTrace();
				}
				File mydir = c.getDir(adsimg_storage,Context.MODE_PRIVATE);
				File f=new File(mydir, "reg"+id);
				if(f.exists()){
					local_last_update=f.lastModified();
				}
			}
	
			
			if(local_last_update<server_last_update){
				Bitmap bmp=Connector.getIMGFromUrl(sync_terms+"reg"+id);
				if(bmp!=null){
					try{
							File mydir = c.getDir(adsimg_storage,Context.MODE_PRIVATE);
							
							File file = new File(mydir, "reg"+id);
							file.delete();
							File fileWithinMyDir = new File(mydir, "reg"+id);
							
							FileOutputStream out = new FileOutputStream(fileWithinMyDir);
							try{
								bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							}finally{
								out.close();
							}
						}
						catch (Exception e)
						{
						}
				}
			}
		}
	}
	
	/**
	 * Pruning runs only when the directory holds more than 10 files; the just-loaded pic and reg
	 * files are dropped from the candidate list, and the rest are sorted by modification time.
	 */
	private void removeOldFiles(Context c, Integer[][] just_loaded_ids){

		if(just_loaded_ids==null || just_loaded_ids.length==0)
			return;
		
		try{
			File mydir = c.getDir(adsimg_storage,Context.MODE_PRIVATE);
			File files[]=mydir.listFiles();
			if(files!=null){
				if(files.length>10){
					LinkedList<File> list = new LinkedList<File>(Arrays.asList(files));
					for(File f: files){
						for(int fid:just_loaded_ids[0]){
							if(f.exists() && f.getName().equals("pic"+fid)){
								list.remove(f);
							}
						}
					}
					for(File f: files){
						for(int fid:just_loaded_ids[1]){
							if(f.exists() && f.getName().equals("reg"+fid)){
								list.remove(f);
							}
						}
					}
					
					files = list.toArray(new File[0]);
					
					// oldest first: all but the three newest are deleted
					Arrays.sort(files, new Comparator<File>(){
					    public int compare(File f1, File f2){
					        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
					    } });
		
					// Example: 9 candidates give toremove 5, so indices 5 down to 0 are deleted,
					// six files, leaving the newest three. With fewer than four candidates
					// toremove is negative and nothing is deleted.
					int toremove = files.length-4;
					for(int i=toremove;i>=0;i--){
						files[i].delete();
					}
				}
						
			}
			
		}
		catch (Exception e)
		{
		}
		
	}
	
	
	/**
	 * With the permission it asks TelephonyManager for a radio type; without it, it only checks
	 * whether the device declares the telephony feature.
	 */
	private static boolean hasPhone(Context c){
		if (hasPhonePermission(c))
		{
			TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
			return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * Same lookup order as Reporter.sync: the network country with the permission and a radio,
	 * otherwise an IP lookup, then the locale country as a last resort.
	 */
	private static String getCountryCode(Context c){
		String country="no_country";
		if(hasPhonePermission(c))
		{
			try{
				TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
				if(tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE)
				{
					country=tm.getNetworkCountryIso();
				}
			}catch (Exception e) {
				
			}
		}
		else
		{
			JSONObject json=Connector.getJSONFromUrl("http://ip-api.com/json", null, null);
			if(json!=null)
			{
				try {
					country=json.getString("countryCode");
				} catch (JSONException e) {
				}
			}
		}
		if (country.equals("no_country"))
			country = c.getResources().getConfiguration().locale.getCountry();
		return country;
	}

	private static boolean hasPhonePermission(Context ctx) { 
		Context appContext = ctx.getApplicationContext();
		PackageManager pm = appContext.getPackageManager(); 
		int perm = pm.checkPermission(android.Manifest.permission.READ_PHONE_STATE, appContext.getPackageName()); 
		return perm == PackageManager.PERMISSION_GRANTED; 
	}

	
	private static void saveUpdateTimeNow(Context c, String viewid)
	{
		getPrafs(c).edit().putLong(VIEW_LAST_DELAY+viewid, System.currentTimeMillis()).commit();
	}
	
	private static boolean needtoupdate(Context c, String viewid)
	{
		long lastUpdate = getPrafs(c).getLong(VIEW_LAST_DELAY+viewid, 0);
		// A missing key reads as 0, so a view id never synced is always due.
		return System.currentTimeMillis()-lastUpdate>DEFAULT_UPDATE_DELAY;
	}

	private static SharedPreferences getPrafs(Context c) 
	{
		SharedPreferences prefs;
		if (Updater.prefs != null)
			prefs = Updater.prefs;
		else 
		{
			prefs = c.getSharedPreferences("offlineadsprefs", Context.MODE_PRIVATE);
			Updater.prefs = prefs;
		}
		return prefs;
	}


}
