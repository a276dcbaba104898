/*
 * Refreshes the local ad catalogue at most once a day per view id on a background thread. sync
 * starts UpdateRunnable, which checks and stamps the last-update time in shared preferences, posts
 * the view id, phone flag and country code to the sync endpoint, and hands the returned ads array
 * to DBConnector.UpdateAds. The two id lists it returns drive downloads of ad pictures and terms
 * pictures into a private directory, after which removeOldFiles trims older images.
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

public class Updater {

	private final String sync_link = "http://adsdk.example/offlineads/mobile/syncads.php";
	private final String sync_gfx = "http://adsdk.example/offlineads/gfx/";
	private final String sync_terms = "http://adsdk.example/offlineads/regpic/";

	/**
	 * Name of the private app directory that holds the pic<id> and reg<id> PNG files.
	 */
	public static final String adsimg_storage = "offads";

	/**
	 * Preference key prefix; the view id is appended so each view id keeps its own last-update
	 * time.
	 */
	private static final String VIEW_LAST_DELAY = "vievlastdelay_";
	private static final long DEFAULT_UPDATE_DELAY = 24 * 60 * 60 * 1000L; // 24h

	public void sync(Context c, String id) {
		new Thread(new UpdateRunnable(c, id)).start();
	}

	private class UpdateRunnable implements Runnable {

		private Context c;
		private String id;

		public UpdateRunnable(Context c, String id) {
			this.c = c;
			this.id = id;
		}

		public void run() {
			if (needtoupdate(c, id)) {
				// The time is stamped before the request, so a failed or empty reply still waits a
				// full day before the next attempt.
				saveUpdateTimeNow(c, id);
				int phone = hasPhone(c) ? 1 : 0;
				String cc = getCountryCode(c);
				JSONObject json = Connector.getJSONFromUrl(sync_link, new String[] {
					"view_id", "has_phone", "cc"}, new String[] {
						id + "", phone + "", cc});
				if (json != null) {
					if (json.has("ads")) {
						JSONArray ads = null;
						try {
							ads = json.getJSONArray("ads");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (ads != null && ads.length() > 0) {
							// Row 0 of the result holds ad ids whose pictures are fetched and row
							// 1 ids for terms pictures; both rows also shield those files from
							// cleanup.
							Integer[][] ids = DBConnector.UpdateAds(c, id, ads);
							for (int adid : ids[0]) {
								loadAdImage(c, adid);
							}
							for (int rid : ids[1]) {
								loadTermsImage(c, rid);
							}
							removeOldFiles(c, ids);
						}
					}
				}
			}
		}

	}

	/**
	 * Downloads pic<id> when the server mtime exceeds the local file's modification time. The
	 * defaults force a download when the mtime query fails or lacks mtime (server stays
	 * Long.MAX_VALUE) or the file is missing (local stays 0). The old file is deleted before the
	 * bitmap is rewritten as PNG, and write errors are swallowed.
	 */
	private void loadAdImage(Context c, int id) {
		JSONObject json;
		long server_last_update = Long.MAX_VALUE;
		long local_last_update = 0;
		File mydir;
		// Getting a file within the dir.
		File fileWithinMyDir = null;
		if ((json = Connector.getJSONFromUrl(sync_gfx + "mtime.php",
				new String[] { "AdId" }, new String[] { id + "" })) != null) {
			if (json.has("mtime")) {
				try {
					server_last_update = json.getLong("mtime");
				} catch (JSONException e) { e.printStackTrace(); }
				mydir = c.getDir(adsimg_storage, Context.MODE_PRIVATE); // Creating an internal dir;
				fileWithinMyDir = new File(mydir, "pic" + id); // Getting a file within the dir.
				if (fileWithinMyDir.exists()) {
					local_last_update = fileWithinMyDir.lastModified();
				}
			}
		}
		if (local_last_update < server_last_update) {
			Bitmap bmp = Connector.getIMGFromUrl(sync_gfx + "pic" + id);
			if (bmp != null) {
				try {
					mydir = c.getDir(adsimg_storage, Context.MODE_PRIVATE); // Creating an internal dir;
					File fileToRemove = new File(mydir, "pic" + id);
					fileToRemove.delete(); // remove file
					fileWithinMyDir = new File(mydir, "pic" + id);
					FileOutputStream out = new FileOutputStream(fileWithinMyDir);
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	private void loadTermsImage(Context c, int id) {
		// An id of zero or below means no terms picture, so nothing is fetched; otherwise this
		// mirrors loadAdImage using reg<id> files and the terms URL.
		if (id <= 0) {
			return;
		}
		JSONObject json;
		long server_last_update = Long.MAX_VALUE;
		long local_last_update = 0;
		File mydir;
		// Getting a file within the dir.
		File fileWithinMyDir = null;
		if ((json = Connector.getJSONFromUrl(sync_terms + "mtime.php",
						new String[] { "AdId" }, new String[] { id + "" })) != null) {
			if (json.has("mtime")) {
				try {
					server_last_update = json.getLong("mtime");
				} catch (JSONException e) { e.printStackTrace(); }
				mydir = c.getDir(adsimg_storage, Context.MODE_PRIVATE); // Creating an internal dir;
				fileWithinMyDir = new File(mydir, "reg" + id); // Getting a file within the dir.
				if (fileWithinMyDir.exists()) {
					local_last_update = fileWithinMyDir.lastModified();
				}
			}
		}
		if (local_last_update < server_last_update) {
			Bitmap bmp = Connector.getIMGFromUrl(sync_terms + "reg" + id);
			if (bmp != null) {
				try {
					mydir = c.getDir(adsimg_storage, Context.MODE_PRIVATE); // Creating an internal dir;
					File fileToRemove = new File(mydir, "reg" + id);
					fileToRemove.delete(); // remove file
					fileWithinMyDir = new File(mydir, "reg" + id);
					FileOutputStream out = new FileOutputStream(fileWithinMyDir);
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Runs only when the directory holds more than ten files. Just-loaded pic and reg files are
	 * removed from the candidate list, the rest are sorted oldest first, and indexes from length-4
	 * down to 0 are deleted. Example: 12 files with 2 just loaded leaves 10 candidates; indexes 6
	 * to 0 go, deleting 7 and keeping the 3 newest.
	 */
	private void removeOldFiles(Context c, Integer[][] just_loaded_ids) {
		if (just_loaded_ids == null || just_loaded_ids.length == 0) {
			return;
		}
		try {
			File mydir = c.getDir(adsimg_storage, Context.MODE_PRIVATE); // Creating an internal dir;
			File[] fileWithinMyDir = mydir.listFiles();
			if (fileWithinMyDir != null && fileWithinMyDir.length > 10) {
				LinkedList<File> list = new LinkedList<File>(Arrays.asList(fileWithinMyDir));
				for (File f : fileWithinMyDir) {
					for (int fid : just_loaded_ids[0]) {
						if (f.exists() && f.getName().equals("pic"+fid)) {
							list.remove(f);
						}
					}
				}
				for (File f : fileWithinMyDir) {
					for (int fid : just_loaded_ids[1]) {
						if (f.exists() && f.getName().equals("reg"+fid)) {
							list.remove(f);
						}
					}
				}
				fileWithinMyDir = list.toArray(new File[0]);
				// oldest first: all but the three newest are deleted
				Arrays.sort(fileWithinMyDir, new Comparator<File>() {
						@Override
						public int compare(File f1, File f2) {
							return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
						}
				});
				for (int i = fileWithinMyDir.length - 4; i >= 0; i--) {
					fileWithinMyDir[i].delete();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * With phone-state permission the phone type decides; without it, the presence of the
	 * telephony system feature counts as having a phone.
	 */
	private static boolean hasPhone(Context c) {
		if (hasPhonePermission(c)) {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				return true;
		} else {
			if (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				return true;
		}
		return false;
	}

	/**
	 * Same country lookup as Reporter: telephony network country with permission, an IP lookup
	 * otherwise, then the locale country if still no_country.
	 */
	private static String getCountryCode(Context c) {
		String cc = "no_country";
		// if has phone permission
		if (hasPhonePermission(c)) {
			// get phone info
			try {
				TelephonyManager tm = (TelephonyManager) c
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
					cc = tm.getNetworkCountryIso();
			} catch (Exception ex) {}
		} else {
			// get country code from server
			JSONObject json = Connector.getJSONFromUrl("http://ip-api.com/json", null, null);
			try {
				if (json != null)
					cc = json.getString("countryCode");
			} catch (JSONException ex) {}
		}
		if (cc.equals("no_country")) {
			cc = c.getResources().getConfiguration().locale.getCountry();
		}
		return cc;
	}

	private static boolean hasPhonePermission(Context ctx) {
		ctx = ctx.getApplicationContext();
		PackageManager pkManager = ctx.getPackageManager();
		int hasPerm = pkManager.checkPermission(
				android.Manifest.permission.READ_PHONE_STATE,
				ctx.getPackageName());
		if (hasPerm == PackageManager.PERMISSION_GRANTED)
			return true;
		return false;
	}

	private static void saveUpdateTimeNow(Context ctx, String id) {
		getPrafs(ctx).edit().putLong(VIEW_LAST_DELAY + id, System.currentTimeMillis()).commit();
	}

	private static boolean needtoupdate(Context ctx, String id) {
		// A missing key reads as 0, so a view id never synced always updates; after that more than
		// 24 hours must pass.
		if (System.currentTimeMillis() - getPrafs(ctx).getLong(VIEW_LAST_DELAY + id, 0) > DEFAULT_UPDATE_DELAY){
			return true;
		}
		return false;
	}

	private static SharedPreferences prefs = null;

	/**
	 * Caches the preferences statically from the first context passed in; later calls ignore their
	 * own context.
	 */
	private static SharedPreferences getPrafs(Context ctx) {
		return prefs != null ? prefs : (prefs = ctx.getSharedPreferences(
				"offlineadsprefs", Context.MODE_PRIVATE));
	}

}
