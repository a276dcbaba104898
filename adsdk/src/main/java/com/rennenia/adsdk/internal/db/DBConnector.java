/*
 * Keeps ads for each view and pending action reports in a local SQLite database, reached through
 * one lazily created helper. UpdateAds replaces a view's ad rows with the entries of a JSON array.
 * SelectAds reads back up to three distinct ad ids for a view and folds each id's rows into one
 * AdDefinition. Reports are stored by InsertReport or InsertReports, read back by GetReports and
 * deleted one at a time by removeReport using their row id.
 */
package com.rennenia.adsdk.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennenia.adsdk.AdSpace;
import com.rennenia.adsdk.internal.AdDefinition;
import com.rennenia.adsdk.internal.Report;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBConnector {

	/**
	 * Clears the view's rows first, then inserts one row per entry. An entry that lacks any of the
	 * five fields throws JSONException, is logged and skipped, so it adds to neither returned
	 * array. The result holds two parallel arrays, ad ids and their RId values, in array order.
	 * For example, entries (AdId 7, RId 2) and (AdId 9, RId 5) give {{7,9},{2,5}}. An empty array
	 * only clears the view and returns two empty arrays.
	 */
	public static Integer[][] UpdateAds(Context context, String VId, JSONArray ads) {
		DBHelper helper = getDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(DBShema.CLEAR_ADS_FOR_VIEW(VId));
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<Integer> rids = new ArrayList<Integer>();
		for (int i = 0; i < ads.length(); i++) {
			try {
				JSONObject ad = ads.getJSONObject(i);
				if (ad != null) {
					int adid = ad.getInt("AdId");
					String link = ad.getString("Link");
					String adtype = ad.getString("TypeName");
					int termsId = ad.getInt("RId");
					String tlink = ad.getString("RLink");
					ContentValues vals = new ContentValues(4);
					vals.put(DBShema.AD_VID, VId);
					vals.put(DBShema.AD_ID, adid);
					vals.put(DBShema.AD_LINK, link);
					vals.put(DBShema.AD_TYPE, adtype);
					vals.put(DBShema.AD_TERMS, termsId);
					vals.put(DBShema.AD_TLINK, tlink);
					db.insert(DBShema.ADS_TABLE, null, vals);
					ids.add(adid);
					rids.add(termsId);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		Integer[] ids_arr = new Integer[ids.size()];
		Integer[] rids_arr = new Integer[rids.size()];
		ids.toArray(ids_arr);
		rids.toArray(rids_arr);
		return new Integer[][] { ids_arr, rids_arr };
	}

	/**
	 * Returns null, not an empty array, when the view has no rows. Each id gets a second query on
	 * AdId alone, so matching rows from any view are gathered. Column indexes follow the CREATE
	 * order: 3 Link, 4 Type, 5 TermId, 6 TermsLink.
	 */
	public static AdDefinition[] SelectAds(Context context, String bannerId) {
		DBHelper helper = getDBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor ads_ids = db.rawQuery(DBShema.SELECT_ADS_IDS_FOR_VIEW(bannerId, 3), null);
		AdDefinition[] out = null;
		if (ads_ids != null && ads_ids.getCount() > 0) {
			ads_ids.moveToFirst();
			out = new AdDefinition[ads_ids.getCount()];
			for (int i = 0; i < out.length; i++) {
				int id = ads_ids.getInt(0);
				Cursor cur = db.rawQuery(DBShema.SELECT_ADS_FROM_ID(id), null);
				String[] links_arr = null;
				String[] terms_links = null;
				int[] terms_ids_arr = null;
				String type = "";
				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					// Type is taken from the first matching row only, while links and terms are
					// collected from every row.
					type = cur.getString(4);
					links_arr = new String[cur.getCount()];
					terms_ids_arr = new int[cur.getCount()];
					terms_links = new String[cur.getCount()];
					for (int j = 0; j < links_arr.length; j++) {
						links_arr[j] = cur.getString(3);
						terms_ids_arr[j] = cur.getInt(5);
						terms_links[j] = cur.getString(6);
						cur.moveToNext();
					}
				}
				if (cur != null) {
					cur.close();
				}
				// If the second query finds no rows, the three arrays stay null and type stays
				// empty.
				out[i] = new AdDefinition(id, links_arr, type, terms_ids_arr, terms_links);
				ads_ids.moveToNext();
			}
		}
		if (ads_ids != null) {
			ads_ids.close();
		}
		return out;
	}

	/**
	 * Synchronized on the class. Reports whose action equals ACTION_TYPE_NONE are not stored.
	 */
	public static synchronized void InsertReports(Context context, Report[] reports) {
		if (reports != null) {
			DBHelper helper = getDBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			for (Report report : reports) {
				if (!report.getAction().equals(AdSpace.ACTION_TYPE_NONE)) {
					ContentValues vals = new ContentValues(4);
					vals.put(DBShema.REPORT_VIEW, report.getVid());
					vals.put(DBShema.REPORT_AD, report.getAdid());
					vals.put(DBShema.REPORT_ACTION, report.getAction());
					vals.put(DBShema.REPORT_TIME, report.getTime());
					db.insert(DBShema.REPORT_TALBE, null, vals);
				}
			}
		}
	}

	/**
	 * Stores one report, with the same null and ACTION_TYPE_NONE filtering as InsertReports.
	 */
	public static void InsertReport(Context context, Report report) {
		if (report != null && !report.getAction().equals(AdSpace.ACTION_TYPE_NONE)) {
			DBHelper helper = getDBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues vals = new ContentValues(4);
			vals.put(DBShema.REPORT_VIEW, report.getVid());
			vals.put(DBShema.REPORT_AD, report.getAdid());
			vals.put(DBShema.REPORT_ACTION, report.getAction());
			vals.put(DBShema.REPORT_TIME, report.getTime());
			db.insert(DBShema.REPORT_TALBE, null, vals);
		}
	}

	/**
	 * Returns null when the table is empty. Columns RId, VId, AdId, ActionType and Time map in
	 * that order onto the Report constructor's arguments.
	 */
	public static Report[] GetReports(Context context) {
		DBHelper helper = getDBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur = db.rawQuery(DBShema.SELECT_REPORT_QUERRY, null);
		Report[] out = null;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			out = new Report[cur.getCount()];
			for (int i = 0; i < out.length; i++) {
				out[i] = new Report(cur.getInt(0), cur.getString(1), cur.getInt(2), cur.getString(3), cur.getLong(4));
				cur.moveToNext();
			}
		}
		if (cur != null) {
			cur.close();
		}
		return out;
	}

	public static void removeReport(Context context, int reportID) {
		DBHelper helper = getDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The statement text ends in "=", so the integer RId is appended directly.
		db.execSQL(DBShema.REMOVE_FROM_REPORT_QUERRY + reportID);
	}

	/**
	 * onCreate builds both tables. An upgrade rebuilds only the Ads table, discarding stored ads
	 * while queued reports remain.
	 */
	static class DBHelper extends SQLiteOpenHelper {
		public static final String DATABASE_NAME = ".offads_db";
		public static final int DATABASE_VERSION = 2;

		private DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBShema.CREATE_ADS_QUERRY);
			db.execSQL(DBShema.CREATE_REPORTS_QUERRY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(DBShema.DROP_ADS_QUERRY);
			db.execSQL(DBShema.CREATE_ADS_QUERRY);
		}
	}

	private static DBHelper helperInstance = null;
	/**
	 * Synchronized, so concurrent first calls create one helper. The context of the first call is
	 * the one passed to SQLiteOpenHelper.
	 */
	private static synchronized DBHelper getDBHelper(Context context) {
		if (helperInstance == null) {
			helperInstance = new DBHelper(context);
			return helperInstance;
		} else return helperInstance;
	}
}
