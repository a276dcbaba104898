/*
 * Hosts one ad image inside a centred layout and turns what the user does with it into reports. An
 * AdManager supplies ad definitions through onUpdateAd; updateAd posts each one to the handler so
 * the AdView shows it there. The AdView's display and click callbacks add Report entries to an
 * in-memory list. A click on an ad with one link opens it directly or through a terms dialog,
 * while several links pause the manager and open a chooser. The host must call onResumeAd and
 * onPauseAd, which resume or pause the manager and flush the queued reports to the database and,
 * when connected, through Reporter.
 */
package com.rennenia.adsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.rennenia.adsdk.dialog.TermsDialog;
import com.rennenia.adsdk.internal.AdDefinition;
import com.rennenia.adsdk.internal.AdManager;
import com.rennenia.adsdk.internal.AdView;
import com.rennenia.adsdk.internal.LinkChooserDialog;
import com.rennenia.adsdk.internal.Report;
import com.rennenia.adsdk.internal.anim.BottomSlideInAnim;
import com.rennenia.adsdk.internal.anim.LeftSlideInAnim;
import com.rennenia.adsdk.internal.anim.RightSlideInAnim;
import com.rennenia.adsdk.internal.anim.TopSlideInAnim;
import com.rennenia.adsdk.internal.con.Reporter;
import com.rennenia.adsdk.internal.con.Updater;
import com.rennenia.adsdk.internal.db.DBConnector;

import java.util.ArrayList;

public class AdSpace extends RelativeLayout {

    /**
     * Values accepted for the anim_type layout attribute; any other non-null value, ANIM_NONE
     * included, turns the slide-in animation off and the view is simply made visible.
     */
    public final static String ANIM_NONE = "ANIM_NONE";
    public final static String ANIM_BOTTOM_SLIDE_IN = "ANIM_BOTTOM_SLIDE_IN";
    public final static String ANIM_TOP_SLIDE_IN = "ANIM_TOP_SLIDE_IN";
    public final static String ANIM_LEFT_SLIDE_IN = "ANIM_LEFT_SLIDE_IN";
    public final static String ANIM_RIGHT_LIDE_IN = "ANIM_RIGHT_SLIDE_IN";

    private final String ATTR_ANIM_TYPE = "anim_type";

    /**
     * Also used by validateReports as the new label for TERMS_NO_NEEDED reports younger than
     * SHORTCLICK_TIMEOUT.
     */
    public final static String ACTION_TYPE_NONE = "NONE";

    private final String ACTION_TYPE_TERMS_CLICKED = "TERMS_LINK_CLICKED";
    private final String ACTION_TYPE_TERMS_ACCEPT = "TERMS_ACCEPTED";
    private final String ACTION_TYPE_TERMS_ACCEPT_SHORT = "TERMS_ACCEPTED_SHORT";
    private final String ACTION_TYPE_TERMS_REJECTED = "TERMS_CANCELLED";
    private final String ACTION_TYPE_TERMS_NONEEDED = "TERMS_NO_NEEDED";
    private final String ACTION_TYPE_TERMS_NOTFOUND = "TERMS_NOT_FOUND";

    private final String ACTION_TYPE_DISPLAY = "DISPLAY";
    private final String ACTION_TYPE_CLICK_SMS = "CLICK_SMS";
    private final String ACTION_TYPE_CLICK_CALL = "CLICK_CALL";
    private final String ACTION_TYPE_CLICK_WEB = "CLICK_WEB";

    private final String ACTION_TYPE_SHORTCLICK_SMS = "SHORT_CLICK_SMS";
    private final String ACTION_TYPE_SHORTCLICK_CALL = "SHORT_CLICK_CALL";
    private final String ACTION_TYPE_SHORTCLICK_WEB = "SHORT_CLICK_WEB";

    /**
     * Age in milliseconds below which validateReports relabels a report as short when reports are
     * flushed; for example, a call click recorded 1200 ms before the flush becomes
     * SHORT_CLICK_CALL.
     */
    private final long SHORTCLICK_TIMEOUT = 3000;

    /**
     * Delay in milliseconds between onPauseAd and its deferred flush of reports.
     */
    private final long HANDLER_TIMEOUT = 5000;

    /**
     * Ad space id passed to AdManager, Updater and every Report; the default holds only when no
     * viewid attribute or constructor argument replaces it.
     */
    private String viewId = "test_ad";


    private AdView adview;
    private AdManager manager;

    private Handler handler;

    private Animation slide_in_anim = new BottomSlideInAnim();

    /**
     * Reports not yet written to the database; UI callbacks append to it and getReports drains it
     * on a background thread, so adding, relabelling and draining go through synchronized methods.
     */
    private ArrayList<Report> reports = new ArrayList<Report>();

    public AdSpace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    public AdSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * The id is set before initView so that the manager and the sync use it; null attrs keep the
     * default bottom slide-in animation.
     */
    public AdSpace(Context context, String viewId) {
        super(context);
        this.viewId = viewId;
        initView(null);
    }

    private void resumeManager(){
        if(manager!=null){
            manager.resume();
        }
    }

    /**
     * Resumes rotation and flushes at once any reports collected since the last flush.
     */
    public void onResumeAd(){
        resumeManager();
        saveReports();
    }

    private void pauseManager(){
        if(manager!=null) {
            manager.pause();
        }
    }

    /**
     * By the time the delayed flush runs, reports recorded before the pause are at least 5000 ms
     * old, so this flush never relabels them as short; only an earlier flush from onResumeAd can.
     */
    public void onPauseAd(){
        pauseManager();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveReports();
            }
        }, HANDLER_TIMEOUT);
    }

    public void showAd(){
        if(manager!=null) {
            manager.start();
        }
        adview.setVisibility(VISIBLE);
    }

    /**
     * Clearing the bitmap before hiding means a later showAd shows an empty view until the next ad
     * definition arrives.
     */
    public void hideAd(){
        if(manager!=null) {
            manager.stop();
        }
        adview.setImageBitmap(null);
        adview.setVisibility(GONE);
    }

    /**
     * Reads viewid and anim_type with no namespace, then builds the AdView with its callbacks and
     * the AdManager, adds the view, and starts an Updater sync for this id only when a network is
     * connected.
     */
    private void initView(AttributeSet attrs){

        if(attrs!=null) {

            String id = attrs.getAttributeValue(null, "viewid");
            if (id != null) {
                viewId = id;
            }

            String animType = attrs.getAttributeValue(null, ATTR_ANIM_TYPE);

            // A missing attribute keeps the bottom slide-in; an unrecognised value sets null,
            // which onAdDisplayed treats as showing without animation.
            if(animType==null){
                slide_in_anim = new BottomSlideInAnim();
            }
            else{
                if (animType.equals(ANIM_BOTTOM_SLIDE_IN)) {
                    slide_in_anim = new BottomSlideInAnim();
                }
                else if (animType.equals(ANIM_TOP_SLIDE_IN)) {
                    slide_in_anim = new TopSlideInAnim();
                }
                else if (animType.equals(ANIM_LEFT_SLIDE_IN)) {
                    slide_in_anim = new LeftSlideInAnim();
                }
                else if (animType.equals(ANIM_RIGHT_LIDE_IN)) {
                    slide_in_anim = new RightSlideInAnim();
                }
                else{
                    slide_in_anim = null;
                }
            }
        }

        setClipChildren(true);

        // The handler is bound to the constructing thread's looper, so runnables from updateAd and
        // onPauseAd run on that thread.
        handler = new Handler();

        RelativeLayout.LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams(p);

        adview = new AdView(getContext()){
            @Override
            public void onAdClicked(final AdDefinition def) {
                if(def!=null) {
                    if (def.getLinks()!=null&&def.getLinks().length>0) {
                        if (def.getLinks().length == 1) {
                            final String link = def.getLinks()[0];

                            // When the first terms value is -1, the link opens directly and
                            // TERMS_NO_NEEDED is reported.
                            if(def.getTerms()[0]==-1){

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                // If no app can handle the link's scheme, the error is ignored and
                                // the click is still reported below.
                                try {
                                    getContext().startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                }

                                report(def.getAdid(), ACTION_TYPE_TERMS_NONEEDED);

                            }
                            else {
                                // The dialog needs both a terms image and a terms link other than
                                // the literal string "null"; otherwise the link is not opened and
                                // only TERMS_NOT_FOUND is reported.
                                if(def.getTermsImgs()[0]!=null && !def.getTermsLinks()[0].equals("null")) {
                                    new TermsDialog(getContext(), def.getAdid(), def.getTermsImgs()[0], link, def.getTermsLinks()[0]) {
                                        @Override
                                        public void onTermsClicked(int AdId, String termsLink) {

                                            report(AdId, ACTION_TYPE_TERMS_CLICKED);

                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsLink));
                                            getContext().startActivity(browserIntent);

                                        }

                                        @Override
                                        public void onTermsAccepted(int AdId, String link) {

                                            report(AdId, ACTION_TYPE_TERMS_ACCEPT);

                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            try {
                                                getContext().startActivity(browserIntent);
                                            } catch (ActivityNotFoundException e) {
                                            }
                                        }

                                        @Override
                                        public void onTermsCancelled(int AdId) {

                                            report(AdId, ACTION_TYPE_TERMS_REJECTED);

                                        }
                                    }.show();
                                }
                                else {
                                    report(def.getAdid(), ACTION_TYPE_TERMS_NOTFOUND);
                                }
                            }

                            // Runs for every single-link click, whatever the terms outcome and
                            // before any dialog is answered; the action comes from the scheme, for
                            // example "tel:123" gives CLICK_CALL, "sms:" gives CLICK_SMS and
                            // anything else CLICK_WEB.
                            report(def.getAdid(), link.startsWith("sms:") ? ACTION_TYPE_CLICK_SMS : link.startsWith("tel:") ? ACTION_TYPE_CLICK_CALL : ACTION_TYPE_CLICK_WEB);
                        } else {
                            // Rotation stays paused while the chooser is open and is resumed only
                            // through onDissmisClicked.
                            pauseManager();
                            new LinkChooserDialog(getContext(), def) {

                                @Override
                                public void onTermsOpenClicked(int AdId, String termsLink) {
                                    report(AdId, ACTION_TYPE_TERMS_CLICKED);

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsLink));
                                    getContext().startActivity(browserIntent);


                                }

                                @Override
                                public void onCallClicked(AdDefinition ad) {

                                    report(ad.getAdid(), ACTION_TYPE_CLICK_CALL);

                                }

                                @Override
                                public void onSMSClicked(AdDefinition ad) {

                                    report(ad.getAdid(), ACTION_TYPE_CLICK_SMS);

                                }

                                @Override
                                public void onWWWClicked(AdDefinition ad) {

                                    report(ad.getAdid(), ACTION_TYPE_CLICK_WEB);

                                }

                                @Override
                                public void onDissmisClicked() {
                                    resumeManager();
                                }

                                @Override
                                public void onLinkTermsAccepted(int AdId, String link) {

                                    report(AdId, ACTION_TYPE_TERMS_ACCEPT);

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    try {
                                        getContext().startActivity(browserIntent);
                                    } catch (ActivityNotFoundException e) {
                                    }

                                }

                                @Override
                                public void onLinkTermsCancelled(int AdId) {

                                    report(AdId, ACTION_TYPE_TERMS_REJECTED);

                                }

                                @Override
                                public void onLinkTermsNoNeeded(int AdId) {
                                    report(AdId,ACTION_TYPE_TERMS_NONEEDED);
                                }

                                @Override
                                public void onLinkTermsNotFound(int AdId) {
                                    report(AdId,ACTION_TYPE_TERMS_NOTFOUND);
                                }
                            }.show();
                        }
                    }
                }
            }

            @Override
            public void onAdDisplayed(AdDefinition def) {

                if(def!=null) {
                    report(def.getAdid(), ACTION_TYPE_DISPLAY);
                }

                if(slide_in_anim==null){
                    adview.setVisibility(VISIBLE);
                }
                else {
                    adview.startAnimation(slide_in_anim);
                }
            }
        };

        // The manager's updates go through updateAd, which posts to the handler so that
        // setAdDefinition runs on the handler's thread.
        manager = new AdManager(getContext(),viewId){
            @Override
            public void onUpdateAd(AdDefinition def) {
                updateAd(def);
            }
        };

        addView(adview);

        // This sync happens once, at construction, and only when a network is connected.
        if(isNetworkAvaiable(getContext())) {
            new Updater().sync(getContext(), viewId);
        }

    }

    /**
     * Each report gets id -1 and the current time; validateReports later compares that time
     * against SHORTCLICK_TIMEOUT.
     */
    private synchronized void report(int adid, String action){
        reports.add(new Report(-1,viewId,adid,action,System.currentTimeMillis()));
    }

    /**
     * Relabels in place first, then starts a new thread that drains and stores the list; each call
     * that finds pending reports starts its own thread.
     */
    private void saveReports(){
        if(reports.size()>0){
            validateReports();
            new Thread(new SaveReportsRunnable()).start();
        }
    }

    // Actions recorded less than SHORTCLICK_TIMEOUT ago are re-labelled as short ones.
    private synchronized void validateReports(){
        long now = System.currentTimeMillis();
        for(Report r :reports){
            if(now-r.getTime()<SHORTCLICK_TIMEOUT){
                if(r.getAction().equals(ACTION_TYPE_CLICK_CALL)){
                    r.setAction(ACTION_TYPE_SHORTCLICK_CALL);
                }
                else if(r.getAction().equals(ACTION_TYPE_CLICK_SMS)){
                    r.setAction(ACTION_TYPE_SHORTCLICK_SMS);
                }
                else if(r.getAction().equals(ACTION_TYPE_CLICK_WEB)){
                    r.setAction(ACTION_TYPE_SHORTCLICK_WEB);
                }
                else if(r.getAction().equals(ACTION_TYPE_TERMS_ACCEPT)) {
                    r.setAction(ACTION_TYPE_TERMS_ACCEPT_SHORT);
                }
                else if(r.getAction().equals(ACTION_TYPE_TERMS_NONEEDED)) {
                    r.setAction(ACTION_TYPE_NONE);
                }
            }
        }
    }

    private void updateAd(AdDefinition ad) {
        if (adview != null) {
            // Definitions without an image are dropped, so the current ad stays on screen.
            if(ad!=null && ad.getImg()!=null){
                handler.post(new UpdateAdRunnable(ad));
            }
        }
    }

    private class UpdateAdRunnable implements Runnable {

        private AdDefinition def;

        public UpdateAdRunnable(AdDefinition def) {
            this.def = def;
        }

        @Override
        public void run() {
            adview.setAdDefinition(def);
        }
    }

    private class SaveReportsRunnable implements Runnable {
        @Override
        public void run() {
            // getReports drains the list under its lock, so reports added after this point wait
            // for the next flush; if another flush drained it first, null is passed on.
            DBConnector.InsertReports(getContext(), getReports());

            // Sending is tried only when connected; otherwise it is left to NetworkChangeReceiver
            // or a later flush.
            if(isNetworkAvaiable(getContext())){
                Reporter.sendReport(getContext());
            }
        }
    }

    /**
     * Copies and clears under one lock, so each report goes to exactly one flush.
     */
    private synchronized Report[] getReports(){
        if(reports.size()>0){
            Report[] out = new Report[reports.size()];
            reports.toArray(out);
            reports.clear();
            return out;
        }
        return null;
    }

    /**
     * True only when an active network exists and reports that it is connected.
     */
    private boolean isNetworkAvaiable(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo!=null && networkInfo.isConnected()){
            return true;
        }
        else{
            return false;
        }
    }
}
