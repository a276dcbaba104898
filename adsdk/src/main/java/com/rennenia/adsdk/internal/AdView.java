/*
 * Banner ImageView that shows an AdDefinition's image and reports display and click through
 * abstract callbacks.
 */
package com.rennenia.adsdk.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AdView extends ImageView implements View.OnClickListener{
	private AdDefinition ad_defininition;
	
	public abstract void onAdDisplayed(AdDefinition adDef);
	public abstract void onAdClicked(AdDefinition adDef);	
	
	public AdView(Context context) {
		super(context);
		prepareParams();
	}
	
	private void prepareParams() {
		RelativeLayout.LayoutParams params;
		
		// Screens larger than normal get 576x90 dp, all others 320x50. CENTER_IN_PARENT only takes
		// effect inside a RelativeLayout parent.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			params = new RelativeLayout.LayoutParams(convertToDp(576), convertToDp(90));
		} else {
			params = new RelativeLayout.LayoutParams(convertToDp(320), convertToDp(50));
		}
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);
		setOnClickListener(this);
		
	}
	
	public void setAdDefinition(AdDefinition def) {
		// The view is hidden before the bitmap changes. A null definition clears the image and
		// skips onAdDisplayed.
		setVisibility(INVISIBLE);
		this.ad_defininition = def;
		setImageBitmap(def != null ? def.img : null);
		if(def!=null)
			onAdDisplayed(def);
	}
	private int convertToDp(int dp) {
		// Converts a dp count to pixels, truncating to int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	@Override
	public void onClick(View v) {
		// Passes the current definition, which is null if none has been set.
		onAdClicked(ad_defininition);		
	}
}
