/*
 * Holds one ad's id, links, type and images. termsIDs, termsLinks and termsImgs are parallel
 * arrays indexed like links. The constructor leaves img and termsImgs null, and AdLoader fills
 * them from stored files.
 */
package com.rennenia.adsdk.internal;

import android.graphics.Bitmap;

public class AdDefinition {
	int adid;
	String[] links;
	String type;
	Bitmap img;
	Bitmap[] termsImgs;
	int[] termsIDs;
	String[] termsLinks;
	
	public AdDefinition(int id, String[]link, String type, int[] termsIDs, String[] termsLinks) {
		adid=id;
		links = link;
		this.type = type;
		this.termsIDs = termsIDs;
		this.termsLinks = termsLinks;
	}
	
	public int getAdid() {
		return adid;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getLinks() {
		return links;
	}

	public String getType() {
		return type;
	}

	public Bitmap getImg() {
		return img;
	}
	
	public int[] getTerms() {
		return termsIDs;
	}
	
	public String[] getTermsLinks() {
		return termsLinks;
	}
	
	public Bitmap[] getTermsImgs() {
		return termsImgs;
	}
}
