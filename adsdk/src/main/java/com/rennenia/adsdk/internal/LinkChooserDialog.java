/*
 * Full-screen dialog listing one tappable row per link of an ad, with icon and label chosen by
 * prefix: tel: is a call, sms: is SMS, anything else is web. A row whose index has a positive
 * terms id shows a TermsDialog with the terms image and forwards its result. Any other row opens
 * its link with an ACTION_VIEW intent and reports onLinkTermsNoNeeded. Every row click then
 * dismisses the chooser and fires the matching call, SMS or web callback. The dismiss listener
 * reports onDissmisClicked for any dismissal.
 */
package com.rennenia.adsdk.internal;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.adsdk.dialog.TermsDialog;

public abstract class LinkChooserDialog extends Dialog{
	/**
	 * Row types; LinkView uses them to pick the icon and the label.
	 */
	private static final int LINK_TYPE_CALL=0;
	private static final int LINK_TYPE_SMS=1;	
	private static final int LINK_TYPE_WEB=2;
	private AdDefinition def;
	public abstract void onCallClicked(AdDefinition adDef);
	public abstract void onSMSClicked(AdDefinition adDef);
	public abstract void onWWWClicked(AdDefinition adDef);
	public abstract void onDissmisClicked();
	
	public abstract void onLinkTermsAccepted(int AdID, String link);
	public abstract void onTermsOpenClicked(int AdId, String termsLink);
	public abstract void onLinkTermsCancelled(int AdID);
	public abstract void onLinkTermsNoNeeded(int AdId);
	public abstract void onLinkTermsNotFound(int AdId);

	@SuppressWarnings("deprecation")
	public LinkChooserDialog(Context c, AdDefinition ad) {
		super(c,android.R.style.Theme_NoTitleBar_Fullscreen);
		Window w = getWindow(); 
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout contentLayout = new RelativeLayout(getContext()); 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(params);
		def = ad;
		LinearLayout lay = new LinearLayout(getContext());
		lay.setBackgroundResource(android.R.drawable.alert_light_frame);
		
		RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); //width,height
		pars.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setGravity(Gravity.CENTER);
		// links, terms links, terms images and terms ids are read as parallel arrays by index.
		String[] links = ad.getLinks();
		String[] terms_links = ad.getTermsLinks();
		Bitmap[] bmps = ad.getTermsImgs();
		int[] ids = ad.getTerms();
		lay.addView(getTitle());
		lay.addView(getSeparator(Color.BLACK));
		for(int i=0; i<links.length; i++) {
			String li = links[i];
			// A positive terms id at index i sends the row through the terms path. A missing id
			// array, a shorter one, or an id of zero or less does not. For example, a tel: link
			// and a web link with ids {5, 0} give a terms-checked call row and a direct web row.
			if(ids!=null && ids.length>i && ids[i]>0) {
				Bitmap bmp = null;
				// The literal string "null" is passed on when no terms link is available.
				String term = "null";
				// The image and terms link are taken only if both arrays reach index i. Otherwise
				// bmp stays null and the click reports onLinkTermsNotFound.
				if(bmps!=null && bmps.length>i && terms_links!=null && terms_links.length>i) {
					bmp=bmps[i];
					term=terms_links[i];
				}			
				// Prefix tests are case-sensitive, so "TEL:" falls into the web branch.
				if(li.startsWith("tel:")) {
					View v = new LinkView(LINK_TYPE_CALL);
					v.setOnClickListener(new LinkClickListener(ad.adid, li, bmp, term) {					
						@Override
						public void onClick(View v) {
							// The base handler runs first, so the terms dialog is shown and
							// dismiss is already called by the time onCallClicked runs.
							super.onClick(v);
							onCallClicked(def);
						}
					});
					lay.addView(v);
					lay.addView(getSeparator(Color.LTGRAY));
				} else if(li.startsWith("sms:")) {	
					View v = new LinkView(LINK_TYPE_SMS);
					v.setOnClickListener(new LinkClickListener(ad.adid, li,  bmp, term) {					
						@Override
						public void onClick(View v) {
							super.onClick(v);
							onSMSClicked(def);
						}
					});
					lay.addView(v);
					lay.addView(getSeparator(Color.LTGRAY));
				} else {					
					View v = new LinkView(LINK_TYPE_WEB);
					v.setOnClickListener(new LinkClickListener(ad.adid, li, bmp, term) {					
						@Override
						public void onClick(View v) {
							super.onClick(v);
							onWWWClicked(def);
						}
					});
					lay.addView(v);
					lay.addView(getSeparator(Color.LTGRAY));
				}	
			} else {
				if(li.startsWith("tel:")) {
					View v = new LinkView(LINK_TYPE_CALL);
					v.setOnClickListener(new LinkClickListener(li) {					
						@Override
						public void onClick(View v) {
							super.onClick(v);
							// Reported after the base handler has already started the view intent.
							onLinkTermsNoNeeded(def.adid);
							onCallClicked(def);
						}
					});
					lay.addView(v);
					lay.addView(getSeparator(Color.LTGRAY));
				} else if(li.startsWith("sms:")) {	
					View v = new LinkView(LINK_TYPE_SMS);
					v.setOnClickListener(new LinkClickListener(li) {					
						@Override
						public void onClick(View v) {
							super.onClick(v);
							onLinkTermsNoNeeded(def.adid);
							onSMSClicked(def);
						}
					});
					lay.addView(v);
					lay.addView(getSeparator(Color.LTGRAY));
				} else {					
					View v = new LinkView(LINK_TYPE_WEB);
					v.setOnClickListener(new LinkClickListener(li) {					
						@Override
						public void onClick(View v) {
							super.onClick(v);
							onLinkTermsNoNeeded(def.adid);
							onWWWClicked(def);
						}
					});
					lay.addView(v);
					lay.addView(getSeparator(Color.LTGRAY));
				}	
			}
		}
		
		lay.setLayoutParams(pars);
		
		contentLayout.addView(lay);	
		setContentView(contentLayout);
		// Fires for every dismissal, including the one each row click makes and back presses.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDissmisClicked();		
			}
		});
	}	
	
	private class LinkView extends RelativeLayout {
		private int linkType = LINK_TYPE_CALL;
		public LinkView(int linkType) {
			super(LinkChooserDialog.this.getContext());
			this.linkType=linkType;
			// 240x60 dp row styled as a default system button; the inner LinearLayout is centered
			// in it.
			setLayoutParams(new RelativeLayout.LayoutParams(convertToDp(240),convertToDp(60)));
			setBackgroundResource(android.R.drawable.btn_default);
			LinearLayout ll = new LinearLayout(getContext());
			RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, convertToDp(60));
			par.addRule(RelativeLayout.CENTER_IN_PARENT);
			ll.setLayoutParams(par);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(getIcon());
			ll.addView(getDescription());
			addView(ll);
		}
			
		private View getIcon() {
			 ImageView v = new ImageView(getContext());
			 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(convertToDp(50),convertToDp(50));
			 lp.gravity=Gravity.CENTER;
			 v.setLayoutParams(lp);			 			 
			 switch(linkType) {
				case LINK_TYPE_CALL:
					v.setImageResource(android.R.drawable.ic_menu_call);
					break;
				case LINK_TYPE_SMS:
					v.setImageResource(android.R.drawable.sym_action_chat);
					break;
				// The default branch covers LINK_TYPE_WEB and any other value.
				default:
					v.setImageResource(android.R.drawable.ic_menu_mapmode);
					break;			 
			 }			 
			 return v;
		}
		private View getDescription() {
			TextView v = new TextView(getContext());
			LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// This sets gravity on the enclosing LinkView, not on the TextView.
			setGravity(Gravity.CENTER_HORIZONTAL);
			par.gravity = Gravity.CENTER;
			par.setMargins(convertToDp(10), 0, convertToDp(15), 0);
			v.setLayoutParams(par);
			// Size in scaled pixels (sp).
			v.setTextSize(22);
			v.setTextColor(Color.BLACK);
			switch(linkType) {
				case LINK_TYPE_CALL:
					v.setText("CALL");
					break;
				case LINK_TYPE_SMS:
					v.setText("SMS");
					break;
				default:
					v.setText("WWW");
					break;			 
			 }
			return v;
		}
	}
	
	/**
	 * Shared click behavior for rows. The subclasses made in the constructor call super.onClick
	 * before their own callback.
	 */
	private class LinkClickListener implements View.OnClickListener {
		String link;
		Bitmap terms;
		int AdId;
		/**
		 * True only when set by the four-argument constructor; it selects the terms path in
		 * onClick.
		 */
		boolean regulamin;
		String termsLink;
		
		public LinkClickListener(String link) {
			this.link = link;
			this.terms = null;
			regulamin=false;
		}
		
		public LinkClickListener(int adid, String link, Bitmap terms, String termsLink) {
			this.terms = terms;
			this.link = link;
			AdId = adid;
			this.termsLink=termsLink;
			regulamin=true;
		}
		
		@Override
		public void onClick(View v) {
			if(regulamin) {
				if(terms!=null) {
					// The chooser shows this separate dialog and then dismisses itself. On accept,
					// the link goes to onLinkTermsAccepted rather than being opened here.
					new TermsDialog(getContext(), AdId, terms, link, termsLink) {
						@Override
						public void onTermsClicked(int AdId, String termsLink) {
							onTermsOpenClicked(AdId, termsLink);
						}
						@Override
						public void onTermsAccepted(int AdId, String link) {
							onLinkTermsAccepted(AdId, link);
						}
						@Override
						public void onTermsCancelled(int AdId) {
							onLinkTermsCancelled(AdId);
						}
					}.show();
				} else {					
					onLinkTermsNotFound(AdId);
				}
			} else {
				// If no app handles the URI, the exception is swallowed and the click only closes
				// the dialog.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				try {
					getContext().startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
				}
			}
			// Reached on every path, so a row click always closes the chooser.
			dismiss();
		}
		
	}
	
	private int convertToDp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
	
	private View getTitle() {
		TextView v = new TextView(getContext());
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(convertToDp(240),convertToDp(60));
		v.setGravity(Gravity.CENTER);
		par.gravity = Gravity.CENTER;
		par.setMargins(0, convertToDp(10), 0, 0);
		v.setLayoutParams(par);
		v.setTextSize(18);
		v.setMaxLines(3);
		v.setTextColor(Color.BLACK);
		// The non-breaking space keeps the two words around it on one line when the title wraps.
		v.setText("Skontaktuj się\u00a0z nami!");
		return v;
	}
	
	private View getSeparator(int color) {
		View v = new View(getContext());
		// 240 dp wide and 1 dp tall; black below the title and light gray after each row.
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(convertToDp(240),convertToDp(1));
		v.setBackgroundColor(color);
		v.setLayoutParams(par);
		return v;
	}
}
