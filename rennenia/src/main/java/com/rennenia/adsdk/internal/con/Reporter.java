/*
 * Uploads ad event reports queued in the local database and deletes each one the server accepts.
 * sendReport starts a new thread whose work runs in the class-synchronized sync, so overlapping
 * calls drain the queue one after another. On the first call that finds reports, a single Reporter
 * is built holding carrier, device id and country, and later calls reuse it for the rest of the
 * process. A report that fails to send stays in the database and is retried on a later call.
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
	
	private static class ReporterRunnable implements Runnable {
		Context mContext;
		
		public ReporterRunnable(Context c){
			mContext=c;
		}
		
		@Override
		public void run() {
			sync(mContext);
		}
		
	}
	
	
	private static final String report_link="https://adsync.example/offlineads/mobile/report.php";
	
	/**
	 * Created lazily inside sync, which holds the class lock, so at most one is built.
	 */
	private static Reporter instance=null;
	
	public static void sendReport(Context c){
		(new Thread(new ReporterRunnable(c))).start();
	}
	
	private static synchronized void sync(Context c){
		Report [] tab=DBConnector.GetReports(c);
		if(tab!=null && tab.length>0){
			if(instance==null){
				String carrier="no_carrier";
				String imei="no_imei";
				String country="no_country";
				// Without the phone-state permission, carrier and device id keep their
				// placeholders and the country comes from an IP lookup instead.
				if(hasPhonePermission(c))
				{
					try{
						TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
						if(tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE)
						{
							imei=tm.getDeviceId();
							carrier=tm.getNetworkOperatorName();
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
				// Falls back to the device locale's country when neither source set one.
				if (country.equals("no_country"))
					country = c.getResources().getConfiguration().locale.getCountry();
				instance=new Reporter(carrier,imei,country);
			}
			for(Report r:tab){
				if(instance.SendReport(r)){
					DBConnector.removeReport(c,r.getRid());
				}
			}
		}	
	}
	
	private static boolean hasPhonePermission(Context ctx) { 
		Context appContext = ctx.getApplicationContext();
		PackageManager pm = appContext.getPackageManager(); 
		int perm = pm.checkPermission(android.Manifest.permission.READ_PHONE_STATE, appContext.getPackageName()); 
		return perm == PackageManager.PERMISSION_GRANTED; 
	}
	
	private String carrier="";
	private String imei="";
	private String country="";
	
	
	private Reporter(String carrier,String imei,String country){
		this.carrier=carrier;
		this.imei=imei;
		this.country=country;
	}
	
	
	private boolean SendReport(Report r){
		try{
			JSONObject obj=new JSONObject();
			
			obj.put("view_id", ""+r.getVid());
			obj.put("adid", ""+r.getAdid());
			obj.put("act", ""+r.getAction());
			obj.put("ctry", ""+country);
			obj.put("car", ""+carrier);
			obj.put("imei", ""+imei);
			obj.put("tme", ""+r.getTime());
			
			JSONObject json=Connector.getJSONFromUrl(report_link, new String[]{"report"}, new String []{obj.toString()});
			if(json!=null && json.has("result")){
				JSONObject result=json.getJSONObject("result");
				// Success needs a result object whose type is 1; anything else, including a thrown
				// exception, returns false and the report stays queued.
				if(result!=null && result.has("type") && result.getInt("type")==1){
					return true;
				}
			}
			
		}catch (Exception e) {
			
		}
		return false;
	}
	

}
