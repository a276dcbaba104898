/*
 * Uploads ad event reports stored in the local database on a background thread. sendReport starts
 * a thread that calls the locked sync, which reads every pending row from DBConnector, lazily
 * builds one shared Reporter holding carrier, device id and country, then posts each row. Only
 * rows the server accepts are deleted, so failed rows wait for the next call.
 */
package com.rennenia.adsdk.internal.con;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.rennenia.adsdk.internal.Report;
import com.rennenia.adsdk.internal.db.DBConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class Reporter {

	private static final String report_link = "https://adsdk.example/offlineads/mobile/report.php";
	private static Reporter instance = null;

	public static void sendReport(Context c) {
		new Thread(new ReporterRunnable(c)).start();
	}

	private static class ReporterRunnable implements Runnable {

		Context mContext;

		public ReporterRunnable(Context c) {
			mContext = c;
		}

		@Override
		public void run() {
			sync(mContext);
		}

	}

	/**
	 * Static and synchronized, so overlapping sendReport threads run one at a time and each reads
	 * only the rows the previous one left undeleted.
	 */
	private static synchronized void sync(Context c) {
		// get reports from db
		Report[] tab = DBConnector.GetReports(c);
		// no reports, nothing to send
		if (tab == null || tab.length <= 0) {
			return;
		}
		// Device info is gathered once per process, on the first sync that finds rows; later calls
		// reuse it.
		if (instance == null) {
			String carrier = "no_carrier", imei = "no_imei", cc = "no_country";
			// if has phone permission
			if (hasPhonePermission(c)) {
				// get phone info
				try {
					TelephonyManager tm = (TelephonyManager) c
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
						imei = tm.getDeviceId();
						carrier = tm.getNetworkOperatorName();
						cc = tm.getNetworkCountryIso();}
				} catch (Exception e) {}
			} else {
				// get country code from server
				JSONObject json = Connector.getJSONFromUrl("http://ip-api.com/json", null, null);
				try {
					if (json != null)
						cc = json.getString("countryCode");
				} catch (JSONException e) {}
			}
			// If neither source gave a country, the device locale's country is used, which can be
			// an empty string.
			if (cc.equals("no_country")) {
				cc = c.getResources().getConfiguration().locale.getCountry();
			}
			instance = new Reporter(carrier, imei, cc);
		}
		for (Report r : tab) {
			if (instance.SendReport(r)) {
				// if success delete from db
				DBConnector.removeReport(c, r.getRid());
			}
		}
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

	private String carrier = "", imei = "", country = "";

	private Reporter(String carrier, String imei, String country) {
		this.carrier = carrier;
		this.imei = imei;
		this.country = country;
	}

	/**
	 * Posts one report as a JSON string in the report form field; the empty-string prefixes turn a
	 * null value into the text null. Returns true only when the reply has result.type equal to 1;
	 * a null reply, other type or exception gives false.
	 */
	private boolean SendReport(Report r) {
		try {
			JSONObject data = new JSONObject();
			data.put("view_id", "" + r.getVid());
			data.put("adid", "" + r.getAdid());
			data.put("act", "" + r.getAction());
			data.put("ctry", "" + country);
			data.put("car", "" + carrier);
			data.put("imei", "" + imei);
			data.put("tme", "" + r.getTime());
			JSONObject json = Connector.getJSONFromUrl(report_link,
					new String[]{"report"}, new String[]{data.toString()});
			if (json == null) {
				return false;
			}
			if (json.has("result")) {
				JSONObject o = json.getJSONObject("result");
				if (o != null) {
					// result type 1 means the report was accepted
					if (o.has("type") && o.getInt("type") == 1) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

}
