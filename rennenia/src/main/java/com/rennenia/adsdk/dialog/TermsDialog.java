/*
 * Shows an ad link's terms as a tappable image above a cancel/accept button row, in a borderless
 * dialog with a transparent background. Each choice is reported through the three abstract
 * callbacks with the ad id and the matching link. Sizes start from the dp defaults in the inner
 * dimens class, are scaled for small or large screens, and are then shrunk to fit the screen
 * height. While the dialog is started, a broadcast receiver rebuilds the whole layout on each
 * configuration change, so the sizes follow the new screen.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class TermsDialog extends Dialog {

	private String link;
	private Bitmap termsBitmap;
	private int AdId;
	private String termsLink;
	private ConfigurationReceiver receiver;
	private IntentFilter filter;
	private dimens d;
	
	/**
	 * The window setup and requestWindowFeature must come before init(), because init() calls
	 * setContentView and Android rejects feature requests once content is set. The fields are
	 * assigned before init() because the layout reads termsBitmap and its click listeners read the
	 * id and links.
	 */
	public TermsDialog(Context context,int adId,Bitmap reg,String link,String termsLink) {
		super(context);
		Window w=getWindow();
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.termsBitmap=reg;
		this.link=link;
		this.AdId=adId;
		this.termsLink=termsLink;
		receiver=new ConfigurationReceiver();
		filter=new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		init();
	}

	/**
	 * The receiver is registered only while the dialog is started. It must stay paired with the
	 * unregister in onStop, because unregistering a receiver that was never registered throws.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getContext().registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onStop() {
		getContext().unregisterReceiver(receiver);
		super.onStop();
	}
	
	
	/**
	 * Each call builds a fresh dimens from the defaults, so repeated rebuilds on configuration
	 * changes do not compound the scaling. It then replaces the whole content view.
	 */
	@SuppressWarnings("deprecation")
	private void init(){
		int screenType=(getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		DisplayMetrics metr=getContext().getResources().getDisplayMetrics();
		d=new dimens(screenType, metr.widthPixels, metr.heightPixels);
		
		RelativeLayout contentLayout=new RelativeLayout(getContext());
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(params);
		initMainLayout(contentLayout);
		setContentView(contentLayout);
	}
	
	
	/**
	 * Converts dp to pixels for the current density, truncating toward zero; for example, 50 dp at
	 * density 2.0 gives 100 px.
	 */
	private int convertFromDP(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Called from the accept button just before the dialog dismisses itself.
	 */
	public abstract void onTermsAccepted(int AdId, String link);
	
	/**
	 * Called from both the cancel button and the back key.
	 */
	public abstract void onTermsCancelled(int AdId);
	
	/**
	 * Called when the terms image is tapped; the dialog stays open.
	 */
	public abstract void onTermsClicked(int AdId, String termsLink);
	
	/**
	 * Builds a fixed-size column centered in the full-screen layout, with the terms image on top
	 * and the button row under it.
	 */
	private void initMainLayout(RelativeLayout contentLayout){
		LinearLayout lay=new LinearLayout(getContext());
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams pars=new RelativeLayout.LayoutParams(convertFromDP(d.dialogWidth), convertFromDP(d.dialogHeight));
		pars.addRule(RelativeLayout.CENTER_IN_PARENT);
		lay.setLayoutParams(pars);
		lay.addView(getTermsImage(termsBitmap));
		lay.addView(getButtonsLayout());
		contentLayout.addView(lay);
	}
	
	
	/**
	 * Cancellation is reported first, and then the default back handling closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		onTermsCancelled(AdId);
		super.onBackPressed();
	}
	
	
	private ImageView getTermsImage(Bitmap b){
		ImageView im=new ImageView(getContext());
		im.setImageBitmap(b);
		LinearLayout.LayoutParams par=new LinearLayout.LayoutParams(convertFromDP(d.termsImgWidth), convertFromDP(d.termsImgHeight));
		im.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTermsClicked(AdId,termsLink);
			}
		});
		im.setLayoutParams(par);
		return im;
	}
	
	/**
	 * Both buttons share one LayoutParams object. Between them sits a black divider 1 dp wide and
	 * as tall as the buttons.
	 */
	private View getButtonsLayout(){
		LinearLayout out=new LinearLayout(getContext());
		out.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams pars=new LinearLayout.LayoutParams(convertFromDP(d.termsButtonWidth), convertFromDP(d.termsButtonHeight));
		pars.gravity=Gravity.TOP | Gravity.LEFT;
		Button b1=new Button(getContext());
		b1.setText("Anuluj");
		b1.setLayoutParams(pars);
		b1.setTextSize(d.termsButtonTextSize);
		b1.setBackgroundColor(Color.LTGRAY);
		b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTermsCancelled(AdId);
				dismiss();
			}
		});
		View v=new View(getContext());
		v.setBackgroundColor(Color.BLACK);
		v.setLayoutParams(new LinearLayout.LayoutParams(convertFromDP(1), convertFromDP(d.termsButtonHeight)));
		Button b2=new Button(getContext());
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
		out.addView(b1);
		out.addView(v);
		out.addView(b2);
		return out;
	}
	
	/**
	 * All values are in dp, except termsButtonTextSize, which setTextSize treats as sp.
	 */
	private class dimens{
		private final float LARGE_SCREEN_MULTIPLIER=1.4f;
		private final float SMALL_SCREEN_MULTIPLIER=.85f;
		private int dialogWidth=280;
		private int dialogHeight=420;
		private int termsImgWidth=280;
		private int termsImgHeight=370;
		private int termsButtonWidth=140;
		private int termsButtonHeight=50;
		private int termsButtonTextSize=17;
		
		
		/**
		 * For example, on a normal screen at density 3.0 that is 1200 px tall, 420 dp is 1260 px,
		 * which exceeds 1200. The scale is then about 0.952, so dialogHeight becomes about 400 and
		 * the text size goes from 17 to 16.
		 */
		private dimens(int screenType,int w,int h) {
			// scale for non-normal screens, then shrink to fit the screen height
			if(screenType!=Configuration.SCREENLAYOUT_SIZE_NORMAL)
				initDimens(screenType<=Configuration.SCREENLAYOUT_SIZE_NORMAL?SMALL_SCREEN_MULTIPLIER:LARGE_SCREEN_MULTIPLIER);
			if(convertFromDP(dialogHeight)>h){
				float scale=(float)h/convertFromDP(dialogHeight);
				initDimens(scale);
			}
		}
		
		/**
		 * Multiplies the current values and truncates each one, so the constructor's second call
		 * scales sizes that were already screen-scaled.
		 */
		private void initDimens(float multip){
			dialogWidth=(int)(dialogWidth*multip);
			dialogHeight=(int)(dialogHeight*multip);
			termsImgWidth=(int)(termsImgWidth*multip);
			termsImgHeight=(int)(termsImgHeight*multip);
			termsButtonWidth=(int)(termsButtonWidth*multip);
			termsButtonHeight=(int)(termsButtonHeight*multip);
			termsButtonTextSize=(int)(termsButtonTextSize*multip);
		}
	}
	
	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	private class ConfigurationReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent i) {
			if(Intent.ACTION_CONFIGURATION_CHANGED.equals(i.getAction()))
				init();
		}
		
	}
	
}
