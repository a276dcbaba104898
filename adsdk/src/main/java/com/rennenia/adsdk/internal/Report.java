/*
 * Holds one stored ad event for upload: its database row id, view id, ad id, action text and
 * timestamp.
 */
package com.rennenia.adsdk.internal;

public class Report {

	String vid;
	int adid;
	int rid;
	String action = "unkonwn";
	long time;
	
	/**
	 * Arguments come row id first, then view id, ad id, action and time, which differs from the
	 * field order.
	 */
	public Report(int r_id, String v_id, int a_id, String act, long t) {
		vid = v_id;
		adid = a_id;
		rid = r_id;
		action = act;
		time = t;
	}

	public int getRid() {
		return rid;
	}

	public String getVid() {
		return vid;
	}

	public int getAdid() {
		return adid;
	}

	public String getAction() {
		return action;
	}

	public long getTime() {
		return time;
	}

	public void setAction(String action) {
		this.action = action;
	}	
}
