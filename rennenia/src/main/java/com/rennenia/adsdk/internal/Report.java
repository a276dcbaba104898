/*
 * Plain holder for one stored ad event: its row id, view id, ad id, action name and timestamp.
 */
package com.rennenia.adsdk.internal;

public class Report {
	int rid,adid;
	/**
	 * The constructor always replaces this default with its argument, even when that argument is
	 * null.
	 */
	String vid,action="unkonwn";
	long time;
	public Report(int rid,String vid,int adid,String action,long time) {
		super();
		this.vid=vid;
		this.adid=adid;
		this.rid=rid;
		this.action=action;
		this.time=time;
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
