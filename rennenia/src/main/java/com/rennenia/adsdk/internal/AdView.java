/*
 * Shows an ad's image as a clickable banner centered in a RelativeLayout parent. The displayed and
 * clicked ads are handed to subclasses through two abstract callbacks.
 */
package com.rennenia.adsdk.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AdView extends ImageView implements View.OnClickListener {

	private AdDefinition ad_defininition;
	
	public AdView(Context context) {
		super(context);
		prepareParams();
	}
	
	
	private void prepareParams(){
		RelativeLayout.LayoutParams params;
		// Screens larger than normal get a 576×90 dp banner, and all others get 320×50 dp.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>Configuration.SCREENLAYOUT_SIZE_NORMAL)
			params=new RelativeLayout.LayoutParams(convertToDp(576), convertToDp(90));
		else
			params=new RelativeLayout.LayoutParams(convertToDp(320), convertToDp(50));//320x50
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);
		setOnClickListener(this);
	}
	
	
	/**
	 * Sets the view INVISIBLE before swapping the image; this method does not make it visible
	 * again. Passing null clears the image and skips onAdDisplayed.
	 */
	public void setAdDefinition(AdDefinition def){
		setVisibility(View.INVISIBLE);
		ad_defininition=def;
		setImageBitmap(def!=null?def.img:null);
		if(def!=null)
			onAdDisplayed(def);
	}
	
	/**
	 * Turns a dp value into pixels, truncated.
	 */
	private int convertToDp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
	
	@Override
	public void onClick(View v) {
		onAdClicked(ad_defininition);
	}
	
	public abstract void onAdClicked(AdDefinition def);
	
	public abstract void onAdDisplayed(AdDefinition def);
	
	
}
