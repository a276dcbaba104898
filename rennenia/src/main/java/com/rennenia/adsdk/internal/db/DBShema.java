/*
 * Holds the table, column and SQL strings DBConnector uses for the Ads and Report tables.
 * Constants cover creating, dropping, listing and deleting; the methods build queries that embed a
 * view id or an ad id.
 */
package com.rennenia.adsdk.internal.db;

import android.database.DatabaseUtils;

public class DBShema {

	static final String ADS_TABLE="Ads";
	static final String AD_ID="AdId";
	static final String AD_VID="VId";
	static final String AD_LINK="Link";
	static final String AD_TYPE="Type";
	static final String AD_TERMS="TermId";
	static final String AD_TLINK="TermsLink";
	
	static final String REPORT_TALBE="Report";
	static final String REPORT_VIEW="VId";
	static final String REPORT_ID="RId";
	static final String REPORT_AD="AdId";
	static final String REPORT_ACTION="ActionType";
	static final String REPORT_TIME="Time";

	
	
	
	/**
	 * Column order here fixes the cursor indexes that DBConnector.SelectAds reads after SELECT *.
	 */
	static final String CREATE_ADS_QUERRY="CREATE TABLE "+ADS_TABLE+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
	AD_ID+" INTEGER, "+AD_VID+" TEXT, "+AD_LINK+" TEXT, "+AD_TYPE+" TEXT, "+AD_TERMS+" INTEGER, "+AD_TLINK+" TEXT );";
	
	static final String CREATE_REPORTS_QUERRY="CREATE TABLE "+REPORT_TALBE+"("+REPORT_ID+
			" INTEGER PRIMARY KEY AUTOINCREMENT, "+REPORT_VIEW+" TEXT, "+REPORT_AD+" INTEGER, "+
			REPORT_ACTION+" TEXT, "+REPORT_TIME+" INTEGER);";
	static final String DROP_ADS_QUERRY="DROP TABLE IF EXISTS "+ADS_TABLE;
	
	static final String DROP_REPORTS_QUERRY="DROP TABLE IF EXISTS "+REPORT_TALBE;
	
	static final String SELECT_ADS_FOR_VIEW="SELECT * FROM "+ADS_TABLE+" WHERE "+AD_VID+"=";
	
	// the view id is embedded as an escaped SQL string literal
	static final String SELECT_ADS_IDS_FOR_VIEW(String VId, int last_n){ 
		// GROUP BY AdId yields one row per distinct ad id, and LIMIT last_n caps how many rows
		// come back.
		return "SELECT "+DBShema.AD_ID+" FROM "+DBShema.ADS_TABLE+" WHERE "+DBShema.AD_VID+"="+DatabaseUtils.sqlEscapeString(String.valueOf(VId))+" GROUP BY "+ DBShema.AD_ID+" ORDER BY _id DESC LIMIT " + last_n; 
	}
	
	static final String SELECT_ADS_FROM_ID(int ad_id){
		// ad_id is an int, so it is appended without escaping; rows of every view id match.
		return "SELECT * FROM "+DBShema.ADS_TABLE+" WHERE "+DBShema.AD_ID+"="+ad_id;
	}
	
	static final String CLEAR_ADS_FOR_VIEW(String VId){
		return "DELETE FROM "+DBShema.ADS_TABLE+" WHERE "+DBShema.AD_VID+"="+DatabaseUtils.sqlEscapeString(String.valueOf(VId));
	}

	static final String SELECT_REPORT_QUERRY="SELECT * FROM "+REPORT_TALBE;
	
	/**
	 * Callers append the numeric report id to finish the WHERE clause.
	 */
	static final String REMOVE_FROM_REPORT_QUERRY="DELETE FROM "+REPORT_TALBE+" WHERE "+REPORT_ID+"=";

}
