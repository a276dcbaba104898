/*
 * Keeps app-wide preferences in the default SharedPreferences, plus one shared background
 * MediaPlayer and a cached Vibrator, all in static fields so every caller sees the same state.
 * Getters and setters read and write boolean and int keys; the sound setters also start or stop
 * the background music right away. The trigger methods store a counter or a timestamp under a
 * caller-given key and decide from it when the ad and rate alerts should appear. Because the
 * player and the soundPlaying flag are shared, the start, switch and stop methods must keep them
 * in step.
 */
package com.rennenia.memory.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class Settings {

    private static final String SOUND_FX = "SOUND_FX";
    private static final String SOUND_BG = "SOUND_BG";
    private static final String VIBRATION = "VIBRATION";
    private static final String mute_pref = "mute_pref";

    /**
     * Filled from the first Context passed to getPrefs and reused for every later call, whatever
     * context those calls pass.
     */
    private static SharedPreferences prefs = null;
    private static final String ad_block_purchased = "ad_block_purchased";

    /**
     * Stored under RATE_ALERT_STATUS; showRateAlert picks its counter limit from which of these
     * three is stored.
     */
    public static final int RATE_US_NORMAL = 0;
    public static final int RATE_US_RATED = 1;
    public static final int RATE_US_NO = 2;

    private static final String RATE_ALERT = "RATECOUNTER";
    private static final String AD_ALERT = "ADCOUNTER";
    private static final String RATE_ALERT_STATUS = "RATESTATUS";
    private static final String ANALITICS_TAG = "googleanalytics";
    private static final String PURCHASES_RESTORED = "purchases_restored";

    /**
     * True from a successful start until stopSoundBG runs; stopSoundBG does nothing while it is
     * false, so the flag and the player must change together.
     */
    private static boolean soundPlaying = false;
    private static MediaPlayer player = null;
    private static Vibrator vibrator = null;
    /**
     * Zero means no track has been remembered, and startSoundBGifIsSet then does nothing.
     */
    private static int sound_id = 0;


    private Settings() {
    }


    public static SharedPreferences getPrefs(Context c) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(c);
        }
        return prefs;
    }

    private static Vibrator getVibrator(Context c) {
        if (vibrator == null) {
            vibrator = (Vibrator) c.getSystemService(c.VIBRATOR_SERVICE);
        }
        return vibrator;
    }


    public static boolean arePurchasesRestored(Context cc) {
        return getPrefs(cc).getBoolean(PURCHASES_RESTORED, false);
    }

    /**
     * commit writes to disk synchronously, so the value is stored before this returns.
     */
    public static void setPurchasesRestored(Context cc, boolean isRestored) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putBoolean(PURCHASES_RESTORED, isRestored);
        preferencesEdit.commit();
    }

    public static boolean isVibrationOn(Context cc) {
        return getPrefs(cc).getBoolean(VIBRATION, false);

    }

    public static void setVibrationOn(Context cc, boolean isVibrationOn) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putBoolean(VIBRATION, isVibrationOn);
        preferencesEdit.commit();
    }


    /**
     * def_value is returned only while the key has never been written.
     */
    public static boolean isAnalyticsOn(Context cc, boolean def_value) {
        return getPrefs(cc).getBoolean(ANALITICS_TAG, def_value);
    }

    public static void setAnalyticsOn(Context cc, boolean value) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putBoolean(ANALITICS_TAG, value);
        preferencesEdit.commit();
    }

    /**
     * Uses apply rather than commit, but the in-memory value changes at once, so the isMute check
     * inside startSoundBGifIsSet already sees the new state. Unmuting restarts music only if
     * setSoundId stored a nonzero id and SOUND_BG is on.
     */
    public static void setMute(Context c, boolean mute) {
        getPrefs(c).edit().putBoolean(mute_pref, mute).apply();
        if (mute) {
            stopSoundBG();
        } else {
            startSoundBGifIsSet(c);
        }
    }

    public static boolean isMute(Context cc) {
        return getPrefs(cc).getBoolean(mute_pref, false);
    }

    /**
     * Defaults to true, so effects play until the user switches them off.
     */
    public static boolean isSoundFXOn(Context cc) {
        return getPrefs(cc).getBoolean(SOUND_FX, true);
    }

    public static void setSoundFXOn(Context cc, boolean isSoundOn) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putBoolean(SOUND_FX, isSoundOn);
        preferencesEdit.commit();
    }

    public static boolean isSoundBGOn(Context cc) {
        return getPrefs(cc).getBoolean(SOUND_BG, true);

    }

    /**
     * The sound_id parameter hides the static field and is not stored, so a later unmute through
     * setMute plays whatever setSoundId last recorded.
     */
    public static void setSoundBGOn(Context cc, boolean isSoundOn, int sound_id) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putBoolean(SOUND_BG, isSoundOn);
        preferencesEdit.commit();

        if (isSoundOn) {
            startSoundBGIfIsON(cc, sound_id);
        } else {
            stopSoundBG();
        }
    }

    /**
     * MediaPlayer.setVolume takes the left channel first, so the second parameter here goes to the
     * left channel. Nothing happens while no player exists.
     */
    public static void setBackgroundVolume(float right, float left) {

        if(player!=null)
            player.setVolume(left,right);

    }


    public static void setSoundId(int soundID) {
        sound_id = soundID;
    }

    public static void startSoundBGifIsSet(Context c) {
        if (sound_id != 0) {
            startSoundBGIfIsON(c, sound_id);
        }
    }

    /**
     * Starts only when background sound is on, not muted and nothing is playing; a zero id does
     * nothing. Because stopSoundBG nulls the player, a start after a stop creates a fresh player
     * for the given id, looping at full volume.
     */
    public static void startSoundBGIfIsON(Context cc, int sound_id) {
        if (isSoundBGOn(cc) && !isMute(cc) && (!soundPlaying)) {
            if (sound_id != 0) {
                if (player == null) {
                    player = MediaPlayer.create(cc, sound_id);
                }
                player.setLooping(true);
                player.setVolume(1, 1);
                player.start();
                soundPlaying = true;
            }
        }
    }

    /**
     * The completion listener is attached only when this call creates the player; an existing
     * player keeps whatever listener it already had.
     */
    public static void startSoundBGIfIsON(Context cc, int sound_id, MediaPlayer.OnCompletionListener callback) {
        if (isSoundBGOn(cc) && !isMute(cc) && (!soundPlaying)) {
            if (sound_id != 0) {
                if (player == null) {
                    player = MediaPlayer.create(cc, sound_id);
                    player.setOnCompletionListener(callback);
                }
                player.setLooping(false);     // a looping player never completes
                player.setVolume(1, 1);
                player.start();
                soundPlaying = true;
            }
        }
    }

    /**
     * Stopping first clears soundPlaying so the start check passes and the new id is loaded; if
     * muted or background sound is off, the old track ends and nothing replaces it.
     */
    public static void switchSoundBGIfIsOn(Context cc, int sound_id) {
        if (soundPlaying) {
            stopSoundBG();
        }
        startSoundBGIfIsON(cc, sound_id);
    }

    /**
     * Releasing and nulling the player makes the next start create a new one, possibly for a
     * different track.
     */
    public static void stopSoundBG() {
        if (soundPlaying) {
            player.stop();
            player.release();
            player = null;
            soundPlaying = false;
        }
    }


    public static boolean isAdBlocked(Context cc) {
        return getPrefs(cc).getBoolean(ad_block_purchased, false);

    }

    public static void setAdBlocked(Context cc, boolean isAdBlocked) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putBoolean(ad_block_purchased, isAdBlocked);
        preferencesEdit.commit();
    }

    public static boolean isOnline(Context context_) {
        ConnectivityManager conMgr = (ConnectivityManager) context_.getSystemService(context_.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check.
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * return true if x (the number of counter for trigger named "trigger_name") has reached "afterWhichTime";
     * otherwise increment count of trigger every time when it's invoked.
     * A negative counter means the trigger is off.
     *
     * @param trigger_name
     * @param afterWhichTime
     */
    public static boolean trigger(Context cc, String trigger_name, int afterWhichTime) {
        // With afterWhichTime 3 and no stored value, the first three calls store 1, 2, 3 and
        // return false; every later call returns true and leaves the count at 3 until it is reset.
        // A negative count always returns false and is never written.
        boolean result = false;

        int x = getPrefs(cc).getInt(trigger_name, 0);

        if (x >= 0) {
            if (x < afterWhichTime) {
                SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
                preferencesEdit.putInt(trigger_name, x + 1);
                preferencesEdit.commit();
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * return true if x (the number of counter for trigger named "trigger_name") has reached "afterWhichTime" and
     * the counter has been reset. Otherwise increment count of trigger every time when it's invoked.
     * A negative counter means the trigger is off.
     *
     * @param trigger_name
     * @param afterWhichTime
     */
    public static boolean countingTrigger(Context cc, String trigger_name, int afterWhichTime) {
        // With afterWhichTime 2, the stored value goes 0 to 1 (false), 1 to 2 (false), then back
        // to 0 (true), so it fires on every third call; with 0 it fires on every call.
        boolean result = false;

        int x = getPrefs(cc).getInt(trigger_name, 0);

        if (x >= 0) {
            SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
            if (x < afterWhichTime) {
                preferencesEdit.putInt(trigger_name, x + 1);
                preferencesEdit.commit();
            } else {
                preferencesEdit.putInt(trigger_name, 0);
                preferencesEdit.commit();
                result = true;
            }
        }

        return result;
    }

    /**
     * return true if more than "afterWhatTime" milliseconds have passed since the time stored for trigger
     * named "trigger_name"; in that case the current time is stored.
     *
     * @param trigger_name
     * @param afterWhatTime
     */
    public static boolean timeTrigger(Context cc, String trigger_name, long afterWhatTime) {
        boolean result = false;

        // A missing key reads as 0, so the first call fires whenever afterWhatTime is below the
        // current epoch time. With a one-day limit, a call one second after the stored time
        // returns false and keeps the old timestamp.
        long x = getPrefs(cc).getLong(trigger_name, 0L);
        long now = System.currentTimeMillis();
        if ((now - x) > afterWhatTime) {
            SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
            preferencesEdit.putLong(trigger_name, now);
            preferencesEdit.commit();
            result = true;

        }
        return result;
    }

    /**
     * resets the counting trigger (set counter to 0)
     *
     * @param trigger_name
     */
    public static void resetCountingTrigger(Context cc, String trigger_name) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putInt(trigger_name, 0);
        preferencesEdit.commit();
    }

    /**
     * -1 marks the trigger off; switching it on sets 0. Nothing is written when it is already in
     * the requested state, so a running count survives repeated calls with isOn true.
     */
    public static void setCountingTriggerOn(Context cc, String trigger_name, boolean isOn) {
        int currentVal = getPrefs(cc).getInt(trigger_name, 0);
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();

        if (isOn && currentVal < 0) { //if trigger is off, set it on
            preferencesEdit.putInt(trigger_name, 0);
            preferencesEdit.commit();
        } else if (!isOn && currentVal >= 0) {
            preferencesEdit.putInt(trigger_name, -1);
            preferencesEdit.commit();
        }

    }

    // ----------------------------- TRIGGERS ---------------------------


    /**
     * @param cc
     * @param afterWhichTime show add alert after n-th invoke
     */
    public static boolean showAdAlert(Context cc, int afterWhichTime) {
        // The && short-circuits, so while ads are blocked the AD_ALERT counter does not advance.
        return !isAdBlocked(cc) && countingTrigger(cc, AD_ALERT, afterWhichTime);
    }


    public static boolean showAdAlert(Context cc) {
        // A limit of 2 makes the alert fire on every third call.
        return showAdAlert(cc, 2);
    }

    /**
     * return true when the rate counter reaches 2 while the app is not rated yet,
     * or reaches 9 if the user declined; never once the app is rated
     * @param cc
     */
    public static boolean showRateAlert(Context cc) {
        // Both unrated and declined states share the RATE_ALERT counter, so switching status keeps
        // the current count. Any other stored status returns false without counting.
        boolean result = false;
        int rate_status = getPrefs(cc).getInt(RATE_ALERT_STATUS, RATE_US_NORMAL);
        if (rate_status == RATE_US_NORMAL) {
            // not rated yet
            result = countingTrigger(cc, RATE_ALERT, 2);

        } else if (rate_status == RATE_US_RATED) {
            //already rated

        } else if (rate_status == RATE_US_NO) {
            // A limit of 9 fires on every tenth call.
            result = countingTrigger(cc, RATE_ALERT, 9);
        }
        return result;
    }

    /**
     * Expects one of the RATE_US constants; any other value makes showRateAlert always return
     * false.
     */
    public static void setRateAlertState(Context cc, int rate_alert_state) {
        SharedPreferences.Editor preferencesEdit = getPrefs(cc).edit();
        preferencesEdit.putInt(RATE_ALERT_STATUS, rate_alert_state);
        preferencesEdit.commit();
    }

    public static void vibrate(Context context, long miliseconds) {
        getVibrator(context).vibrate(miliseconds);
    }

    /**
     * Follows the Android Vibrator API: repeat is an index into pattern to loop from, or -1 to
     * play the pattern once.
     */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        getVibrator(context).vibrate(pattern, repeat);
    }

    public static void cancelVibration(Context context) {
        getVibrator(context).cancel();
    }
}
