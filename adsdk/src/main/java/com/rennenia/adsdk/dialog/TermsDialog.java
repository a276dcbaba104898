/*
 * Shows a terms image above a cancel and an accept button, and reports the user's choice through
 * three abstract callbacks that carry the ad id. The constructor stores the data and builds the
 * layout through init. init measures the screen, computes dp sizes in a fresh dimens and replaces
 * the whole content view. While the dialog is started, a receiver for configuration-change
 * broadcasts reruns init, so a rotation or size change rebuilds the layout with new sizes. Cancel
 * and accept both dismiss the dialog; tapping the image leaves it open.
 */
package com.rennenia.adsdk.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class TermsDialog extends Dialog {

	private Bitmap termsBitmap;
	/**
	 * link goes out with onTermsAccepted, termsLink with onTermsClicked.
	 */
	private String link,termsLink;
	private int AdId;
	private IntentFilter filter;
	private ConfigurationReceiver receiver;
	/**
	 * Current layout sizes; a new instance built from base values replaces it on every init, so
	 * scaling never compounds across rebuilds.
	 */
	private dimens d;
	
	public abstract void onTermsClicked(int adId, String termsLink);
	public abstract void onTermsAccepted(int adId, String link);
	public abstract void onTermsCancelled(int adId);
	
	public TermsDialog(Context context, int adId, Bitmap reg, String link, String termsLink) {
		super(context);
		Window w = getWindow(); 
		// Transparent window background, so the area around the centered column shows through.
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		// Must come before setContentView, which init calls shortly after; requesting a window
		// feature once content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		termsBitmap = reg;
		this.link = link;
		AdId = adId;
		this.termsLink = termsLink;
		// The filter holds only ACTION_CONFIGURATION_CHANGED; registration waits until onStart.
		receiver = new ConfigurationReceiver();
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		init();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so broadcasts rebuild the layout only while the
		// dialog is started. The pair must stay balanced, because unregistering a receiver that is
		// not registered throws.
		getContext().registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		getContext().unregisterReceiver(receiver);
		super.onStop();
	}
	
	private class ConfigurationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
				init();				
			}
		}
		
	}
	
	private void init() {
		// Screen size class; dimens compares it with SCREENLAYOUT_SIZE_NORMAL to choose a
		// multiplier.
		int screenType = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Built from the current size class and pixel size, so the result depends only on the
		// present configuration.
		d = new dimens(screenType, metrics.widthPixels, metrics.heightPixels);
		RelativeLayout contentLayout = new RelativeLayout(getContext()); 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(params);	
		initMainLayout(contentLayout);
		// Replaces any earlier content, dropping the old views and their listeners.
		setContentView(contentLayout);
	}
	
	@Override
	public void onBackPressed() {
		// The cancel callback runs before the default back handling closes the dialog.
		onTermsCancelled(AdId);
		super.onBackPressed();
	}
	
	private void initMainLayout(RelativeLayout contentLayout) {
		LinearLayout lay = new LinearLayout(getContext());		
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setBackgroundColor(Color.TRANSPARENT);
				
		// dp sizes are converted to pixels, and the column is centered in the full-size
		// RelativeLayout.
		RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(convertFromDP(d.dialogWidth),convertFromDP(d.dialogHeight));
		pars.addRule(RelativeLayout.CENTER_IN_PARENT);
		lay.setLayoutParams(pars);		
		lay.addView(getTermsImage(termsBitmap));
		lay.addView(getButtonsLayout());	
	
	
		contentLayout.addView(lay);
	}
	
	private ImageView getTermsImage(Bitmap bmp) {
		ImageView im = new ImageView(getContext());
		im.setImageBitmap(bmp);
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(convertFromDP(d.termsImgWidth),convertFromDP(d.termsImgHeight));		
		im.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onTermsClicked(AdId, termsLink);				
			}
		});
		im.setLayoutParams(par);
		return im;
	}
	
	private View getButtonsLayout() {
		LinearLayout out = new LinearLayout(getContext());
		out.setOrientation(LinearLayout.HORIZONTAL);
		// One LayoutParams object is shared by both buttons, so they always get the same size.
		LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(convertFromDP(d.termsButtonWidth),convertFromDP(d.termsButtonHeight));
		pars.gravity=Gravity.TOP | Gravity.LEFT;
		Button b = new Button(getContext());
		b.setText("Anuluj");
		b.setLayoutParams(pars);
		// setTextSize takes scaled pixels (sp) here, so the number is not passed through
		// convertFromDP.
		b.setTextSize(d.termsButtonTextSize);
		b.setBackgroundColor(Color.LTGRAY);
		b.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onTermsCancelled(AdId);
				dismiss();
			}
		});
		View v = new View(getContext());
		v.setBackgroundColor(Color.BLACK);
		// One-dp black divider as tall as the buttons, placed between them.
		v.setLayoutParams(new LinearLayout.LayoutParams(convertFromDP(1),convertFromDP(d.termsButtonHeight)));
		Button b2 = new Button(getContext());
		b2.setText("Akceptuję");
		b2.setLayoutParams(pars);
		b2.setTextSize(d.termsButtonTextSize);
		b2.setBackgroundColor(Color.LTGRAY);
		b2.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onTermsAccepted(AdId, link);
				dismiss();
			}
		});
		out.addView(b);
		out.addView(v);
		out.addView(b2);		
		return out;
	}
	
	private int convertFromDP(int dp)
    {
    	// The cast to int truncates, so 1.5 px becomes 1.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                 getContext().getResources().getDisplayMetrics());
    }
	
	/**
	 * dp sizes for the layout; the field values are the base for a normal-size screen.
	 */
	private class dimens {
		private final float LARGE_SCREEN_MULTIPLIER=1.4f;
		private final float SMALL_SCREEN_MULTIPLIER=.85f;

		private int dialogWidth=280;
		private int dialogHeight=420;
		private int termsImgWidth=280;
		private int termsImgHeight=370;
		private int termsButtonWidth=140;
		private int termsButtonHeight=50;
		private int termsButtonTextSize = 17;
		
		private dimens(int screenType, int w, int h) {
			if(screenType != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				// Larger size classes get 1.4 and smaller ones 0.85. The int fields truncate after
				// multiplying, so text size 17 becomes 23 on large screens (23.8) and 14 on small
				// ones (14.45).
				initDimens(screenType>Configuration.SCREENLAYOUT_SIZE_NORMAL ? LARGE_SCREEN_MULTIPLIER : SMALL_SCREEN_MULTIPLIER);
			}
			
			// shrink everything so the dialog fits the screen height
			if(convertFromDP(dialogHeight)>h) {
				// This runs after the size-class scaling, so it tests the already multiplied
				// height. For example, at density 1 with a 420 dp dialog and a 210 px screen,
				// scale is 0.5 and every value halves, leaving a dialog height of 210.
				float scale = (float)h / convertFromDP(dialogHeight);
				initDimens(scale);
			}
		}
		
		
		/**
		 * Multiplies every value, text size included, by the same factor and truncates each to
		 * int.
		 */
		private void initDimens(float multip) {
			dialogWidth*=multip;
			dialogHeight*=multip;
			termsImgWidth*=multip;
			termsImgHeight*=multip;
			termsButtonWidth*=multip;
			termsButtonHeight*=multip;
			termsButtonTextSize*=multip;
		}
	}

}
