/*
 * Holds one ad: its id, type, image and parallel per-link arrays, where links[i] pairs with
 * termsIDs[i], termsLinks[i] and termsImgs[i]. The constructor sets no images; AdLoader later
 * fills the package-private img and termsImgs fields.
 */
package com.rennenia.adsdk.internal;

import android.graphics.Bitmap;

public class AdDefinition {


	int adid=0;
	String[] links;
	String type;
	int[] termsIDs;
	String[] termsLinks;
	Bitmap img;
	Bitmap[] termsImgs;
	
	public AdDefinition(int id,String[] link,String type,int[]termsIDs,String[] termsLinks) {
		this.adid=id;
		this.links=link;
		this.type=type;
		this.termsIDs=termsIDs;
		this.termsLinks=termsLinks;
	}
	
	public int getAdid() {
		return adid;
	}
	
	public String[] getLinks(){
		return links;
	}
	
	public String getType(){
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
