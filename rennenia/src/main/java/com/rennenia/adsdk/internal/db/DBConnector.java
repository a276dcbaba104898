/*
 * Stores ad definitions and user-action reports in a local SQLite database through one shared
 * SQLiteOpenHelper that getDBHelper creates on first use. UpdateAds replaces the rows stored for
 * one view id with those parsed from a JSON array, and SelectAds reads them back as AdDefinition
 * objects grouped by ad id. Reports are inserted one at a time or in batches, read all together
 * with GetReports, and deleted one by one by row id with removeReport. All SQL text comes from
 * DBShema.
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
	 * Single helper used by every method, set once by getDBHelper, so the first Context passed in
	 * is the one given to its constructor.
	 */
	private static DBHelper helperInstance = null;

	/**
	 * Returns a two-row array where [0] holds the inserted ad ids and [1] their terms ids,
	 * index-aligned. An object missing any of AdId, Link, TypeName, RId or RLink throws
	 * JSONException before the insert, so it is logged and left out of both the table and the
	 * result. Example: three objects where the second lacks RLink give two rows and two arrays of
	 * length 2.
	 */
	public static Integer[][] UpdateAds(Context c, String VId,
			JSONArray ads_inf) {
		DBHelper dbh = getDBHelper(c);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Deleting first means the view keeps only the latest array; an empty array leaves it with
		// no ads.
		db.execSQL(DBShema.CLEAR_ADS_FOR_VIEW(VId));

		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<Integer> tids = new ArrayList<Integer>();
		for (int i = 0; i < ads_inf.length(); i++) {
			try {
				JSONObject ad = ads_inf.getJSONObject(i);
				if (ad != null) {
					int adid = ad.getInt("AdId");
					String link = ad.getString("Link");
					String adtype = ad.getString("TypeName");
					int termsId = ad.getInt("RId");
					String tlink = ad.getString("RLink");
					ContentValues values = new ContentValues(4);
					values.put(DBShema.AD_VID, VId);
					values.put(DBShema.AD_ID, adid);
					values.put(DBShema.AD_LINK, link);
					values.put(DBShema.AD_TYPE, adtype);
					values.put(DBShema.AD_TERMS, termsId);
					values.put(DBShema.AD_TLINK, tlink);
					db.insert(DBShema.ADS_TABLE, null, values);
					ids.add(adid);
					tids.add(termsId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Both lists grow together, so the two arrays always have equal length.
		Integer[] ids_arr = new Integer[ids.size()];
		Integer[] tids_arr = new Integer[tids.size()];
		ids.toArray(ids_arr);
		tids.toArray(tids_arr);

		return new Integer[][] { ids_arr, tids_arr };

	}

	/**
	 * Returns null when the view has no rows; otherwise the grouped query gives at most three
	 * distinct ad ids. For each id a second query collects every row with that AdId, and their
	 * links, terms ids and terms links fill parallel arrays, with the type taken from the first
	 * row.
	 */
	public static AdDefinition[] SelectAds(Context c, String VId) {
		DBHelper dbh = getDBHelper(c);
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor ads_ids = db.rawQuery(DBShema.SELECT_ADS_IDS_FOR_VIEW(VId, 3),
				null);

		AdDefinition[] defs = null;

		if (ads_ids != null && ads_ids.getCount() > 0) {

			ads_ids.moveToFirst();
			defs = new AdDefinition[ads_ids.getCount()];

			for (int i = 0; i < defs.length; i++) {

				// Column 0 is AdId, the only column the grouped query selects.
				int ad_id = ads_ids.getInt(0);

				String[] links_arr = null;
				String[] terms_links = null;
				int[] terms_ids_arr = null;
				String type = "";

				Cursor ads = db.rawQuery(DBShema.SELECT_ADS_FROM_ID(ad_id),
						null);

				if (ads != null && ads.getCount() > 0) {
					ads.moveToFirst();

					// SELECT * yields columns in CREATE TABLE order: 0 _id, 1 AdId, 2 VId, 3 Link,
					// 4 Type, 5 TermId, 6 TermsLink; these indexes depend on that order.
					type = ads.getString(4);

					links_arr = new String[ads.getCount()];
					terms_ids_arr = new int[ads.getCount()];
					terms_links = new String[ads.getCount()];

					for (int j = 0; j < links_arr.length; j++) {

						links_arr[j] = ads.getString(3);
						terms_ids_arr[j] = ads.getInt(5);
						terms_links[j] = ads.getString(6);

						ads.moveToNext();
					}
				}
				if (ads != null) {
					ads.close();
				}

				// If the per-id query finds no rows, the arrays stay null and type stays empty.
				defs[i] = new AdDefinition(ad_id, links_arr, type,
						terms_ids_arr, terms_links);

				ads_ids.moveToNext();
			}
		}
		if (ads_ids != null) {
			ads_ids.close();
		}

		return defs;
	}

	/**
	 * A null array does nothing; reports whose action is ACTION_TYPE_NONE are skipped. This method
	 * holds the class lock, while InsertReport does not.
	 */
	public synchronized static void InsertReports(Context c, Report[] report) {
		if (report != null) {
			DBHelper dbhelper = DBConnector.getDBHelper(c);
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			for (Report r : report) {
				if (!r.getAction().equals(AdSpace.ACTION_TYPE_NONE)) {
					ContentValues values = new ContentValues(4);

					values.put(DBShema.REPORT_VIEW, r.getVid());
					values.put(DBShema.REPORT_AD, r.getAdid());
					values.put(DBShema.REPORT_ACTION, r.getAction());
					values.put(DBShema.REPORT_TIME, r.getTime());

					db.insert(DBShema.REPORT_TALBE, null, values);
				}
			}
		}
	}

	public static void InsertReport(Context c, Report r) {
		if (r != null  && !r.getAction().equals(AdSpace.ACTION_TYPE_NONE)) {
			DBHelper dbhelper = DBConnector.getDBHelper(c);
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			ContentValues values = new ContentValues(4);

			values.put(DBShema.REPORT_VIEW, r.getVid());
			values.put(DBShema.REPORT_AD, r.getAdid());
			values.put(DBShema.REPORT_ACTION, r.getAction());
			values.put(DBShema.REPORT_TIME, r.getTime());

			db.insert(DBShema.REPORT_TALBE, null, values);
		}
	}

	/**
	 * Returns null when the table is empty. Indexes follow CREATE_REPORTS_QUERRY: 0 RId, 1 VId, 2
	 * AdId, 3 ActionType, 4 Time, so each Report receives its row id first.
	 */
	public static Report[] GetReports(Context c) {
		DBHelper dbhelper = getDBHelper(c);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Report[] result_reports = null;

		Cursor result = db.rawQuery(DBShema.SELECT_REPORT_QUERRY, null);
		if (result != null && result.getCount() > 0) {
			result.moveToFirst();

			result_reports = new Report[result.getCount()];

			for (int i = 0; i < result_reports.length; i++) {
				result_reports[i] = new Report(result.getInt(0),
						result.getString(1), result.getInt(2),
						result.getString(3), result.getLong(4));
				result.moveToNext();
			}
		}
		if (result != null) {
			result.close();
		}

		return result_reports;
	}

	/**
	 * report_id is the RId value, the first value GetReports passes to each Report.
	 */
	public static void removeReport(Context c, int report_id) {
		DBHelper dbhelper = getDBHelper(c);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		db.execSQL(DBShema.REMOVE_FROM_REPORT_QUERRY + report_id);
	}

	/**
	 * Synchronized so simultaneous first calls still build only one helper.
	 */
	private static synchronized DBHelper getDBHelper(Context c) {
		return helperInstance != null ? helperInstance
				: (helperInstance = new DBHelper(c));
	}

	static class DBHelper extends SQLiteOpenHelper {

		public static final String DATABASE_NAME = ".offads_db";
		public static final int DATABASE_VERSION = 2;

		private DBHelper(Context c) {
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBShema.CREATE_ADS_QUERRY);
			db.execSQL(DBShema.CREATE_REPORTS_QUERRY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
			db.execSQL(DBShema.DROP_ADS_QUERRY);
			db.execSQL(DBShema.CREATE_ADS_QUERRY);

		}

	}
}
