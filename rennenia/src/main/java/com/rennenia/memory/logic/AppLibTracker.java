package com.rennenia.memory.logic;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * @GlobalAnaliticsTracker track all apps in once to global project in analytics
 */
public class AppLibTracker {

    private final String appTrackingID = "YOUR_APP_TRACKING_ID";
    private final String globalTrackingID = "YOUR_GLOBAL_TRACKING_ID";
    /********************
     * STATIC
     ***************************/
    private static AppLibTracker INSTANCE;


    /**
     * The first call's context is kept for the object's lifetime; later calls ignore their
     * argument.
     */
    public static AppLibTracker getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppLibTracker(context);
            return INSTANCE;
        } else {
            return INSTANCE;
        }

    }

    private Context mContext;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public AppLibTracker(Context ctx) {
        mContext = ctx;
    }

    public void send(Map<String, String> event) {

        Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
        Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);

        // An event goes to both trackers or to neither; a null context skips it.
        if (appTracker == null || globalTracker == null)
            return;

        appTracker.send(new HitBuilders.EventBuilder()
                .setAll(event)
                .build());

        globalTracker.send(new HitBuilders.EventBuilder()
                .setAll(event)
                .build());

    }

    public void activityStart(Activity activity) {
        /*
         * Get a tracker if you need to.
		 * This is a thread-safe operation; internally, it is locked and cached.
		 */
        Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
        Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
        if (appTracker == null || globalTracker == null)
            return;

        // Screen views are named after the activity's simple class name, e.g. MainActivity.
        String screenName = activity.getClass().getSimpleName();
        appTracker.setScreenName(screenName);
        globalTracker.setScreenName(screenName);

        appTracker.send(new HitBuilders.AppViewBuilder().build());
        globalTracker.send(new HitBuilders.AppViewBuilder().build());
		/*
		 * Clear the screen name again once the screen view has been sent.
		 */
        appTracker.setScreenName(null);
        globalTracker.setScreenName(null);
    }

    public void activityStop(Activity activity) {
    }

    /**
     * Each tracker is created once per name and cached; without a context nothing is created and
     * null is returned.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (mContext == null)
            return null;
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);

            // Every name other than APP_TRACKER, including ECOMMERCE_TRACKER, gets a tracker on
            // the global tracking ID.
            Tracker t = trackerId == TrackerName.APP_TRACKER ? analytics.newTracker(appTrackingID) : analytics.newTracker(globalTrackingID);

            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }
}
