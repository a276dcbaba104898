/*
 * Base activity that subclasses extend to share background music, banner and interstitial ads,
 * analytics and a few stored preferences. Lifecycle callbacks start the looping melody on resume
 * and on regaining focus, and stop it on pause, stop and destroy unless a subclass clears
 * stop_sound before leaving. Calling setContentView inflates the layout and then builds the
 * banner, whose AdMob view falls back to an AdSpace view when loading fails; onResume and onPause
 * forward to both, so setContentView must have run first. interstitial loads a full-screen ad
 * against a timeout, optionally behind a blocking loader dialog, and reports the outcome to the
 * caller's listener.
 */
package com.rennenia.memory.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.widget.RelativeLayout;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.adsdk.AdSpace;
import com.rennenia.memory.logic.AppLibTracker;
import com.rennenia.memory.logic.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

/**
 * Class extends Activity class. Contains some common code for all activities and takes care of sound, ads and analytics
 */
public class ParentActivity extends Activity {
  /**
   * Preference key for the index into melodies; the stored value must stay within 0..2, the
   * indexes of that array.
   */
  private final String          MELODY                     = "MELODY_ID";
  private final int[]           melodies                   = new int[] { R.raw.gameloop1, R.raw.gameloop2, R.raw.gameloop3 };             // id's

  /**
   * Preference key for the December winter-theme flag read by isWinterComming.
   */
  private static String         WINTER = "WINTER_IS_COMMING";

  //ADS SECTION BEGINS
  protected boolean             interstitial_done          = false;
  /**
   * The ad built by the latest interstitial call; interstitial_done above tells the delayed
   * timeout task whether the listener has already heard a result.
   */
  private InterstitialAd        interstitial;
  /**
   * Timeout and start time of the latest interstitial call; the ad callbacks measure elapsed time
   * against them, so a new call overrides both for any earlier load still pending.
   */
  private long                  def_timeout                = 10000;
  private long                  ads_start_time             = 0;
  protected AdRequest request;

  /**
   * When true, pausing, stopping or destroying this activity stops the background music; onCreate
   * and onResume reset it to true, and a subclass sets it false just before switching screens so
   * the melody keeps playing.
   */
  protected boolean             stop_sound;
  private Dialog                pdialog;

  private AppLibTracker tracker;



  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers this activity's chosen melody with Settings before any playback starts.
    Settings.setSoundId(getBackgroundSoundID());          //sets given melody
    stop_sound = true;
  }

  /**
   * Overridden so the banner is built right after the layout is inflated, since initAdMob looks up
   * layout_advert in it.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    initAdMob();
  }


  @Override protected void onStart() {
    super.onStart();
    if (Settings.isAnalyticsOn(this,true)) {
      tracker = AppLibTracker.getInstance(this);
      tracker.activityStart(this);     // start Google Analytics service
    }
  }

  /**
   * Restarts the melody unless muted and re-arms stop_sound, which a previous screen switch may
   * have cleared.
   */
  @Override protected void onResume() {
    if (!Settings.isMute(this)) {      // check if not mute
      Settings.startSoundBGIfIsON(getApplicationContext(), getBackgroundSoundID());
    }

    stop_sound = true;

    super.onResume();
    if (adview != null) {
      adview.resume();
    }

    // space is created only by setContentView, so this relies on it having been called in
    // onCreate.
    space.onResumeAd();
  }

  @Override protected void onPause() {
    if (stop_sound) {
      Settings.stopSoundBG();
    }

    if (adview != null) {
      adview.pause();
    }

    space.onPauseAd();
    super.onPause();
  }

  @Override protected void onStop() {
    if (stop_sound) {
      Settings.stopSoundBG();
    }
    // The tracker exists only if analytics was on at onStart; if the user has turned it off since,
    // one last event records that before the tracker is stopped.
    if (tracker != null) {

      if (!Settings.isAnalyticsOn(this,true)) {
           tracker.send(new HitBuilders.EventBuilder()
          .setCategory("ui_action")
          .setAction("AnalyticsOFF")
          .setLabel("TurnedOFF")
          .build());
      }
      tracker.activityStop(this);      // stop Google Analytics service
    }
    super.onStop();
  }

  @Override protected void onDestroy() {
    if (stop_sound) {
      Settings.stopSoundBG();
    }
    super.onDestroy();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    // Regaining focus starts the melody again unless muted.
    if (hasFocus) {
      if (!Settings.isMute(this)) {
        Settings.startSoundBGIfIsON(getApplicationContext(),getBackgroundSoundID());
      }
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Method get Background sound resource id based on melodyId
   * @return Int - melody resource ID
   */
  protected int getBackgroundSoundID() {
    // Example: a stored id of 1 selects R.raw.gameloop2.
    return melodies[getMelodyId()];
  }

  /**
   * Method sets melody id in app shared preferences.
   * @param melodyId Int melody id
   */
  protected void setMelodyId(int melodyId) {
    // commit writes synchronously, so a following getMelodyId sees the new value.
    getPrefs().edit().putInt(MELODY, melodyId).commit();
  }

  /**
   * Method make request to the Preferences and get info about melody
   * @return Integer - melody id
   */
  protected int getMelodyId() {
    return getPrefs().getInt(MELODY, 0);        // returns melody. If MELODY not exits in shared preferences it return zero
  }

  /**
   * Method gets sharedPreferences for this activity class
   */
  protected SharedPreferences getPrefs(){
    return Settings.getPrefs(this);
  }

  /**
   * Returns false outside December whatever is stored; in December the stored flag decides,
   * defaulting to true so the theme is on until the user switches it off.
   */
  protected boolean isWinterComming() {
    Calendar c = Calendar.getInstance();
    if (c.get(Calendar.MONTH) != Calendar.DECEMBER) {
      return false;
    }
    return getPrefs().getBoolean(WINTER, true);
  }

  protected void setWinterComming(boolean winter) {
    getPrefs().edit().putBoolean(WINTER, winter).commit();
  }


  /**
   * Method loads and shows an interstitial ad
   * @param show_loader boolean - show loader while the ad is loading
   * @param listener AdListener - notified about the ad result
   * @param timeout long - timeout for ads loading
   * @return true if loading was started
   */
  protected boolean interstitial(boolean show_loader, AdListener listener, long timeout) {
    // Becomes true only when ads aren't blocked and the device is online; otherwise nothing is
    // scheduled and the listener is never called.
    boolean prepared = false;
    if(! Settings.isAdBlocked(getApplicationContext())){
        if(Settings.isOnline(this)){

      def_timeout = timeout;
      // Timeout task: always hides the loader and, unless a callback already set
      // interstitial_done, reports failure code 7864 to the listener.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {        // timeout payload
          hideLoader();
          if (listener != null && !interstitial_done) {
            listener.onAdFailedToLoad(7864);
          }

        }
      }, timeout);
      if (show_loader) {
        showLoader();
      }
      // Start time and the done flag are reset before the load is posted, so callbacks for this
      // request measure from here.
      ads_start_time = System.currentTimeMillis();
      interstitial_done = false;
      new Handler().post(new Runnable() {
        @Override public void run() {
          interstitial = new InterstitialAd(ParentActivity.this);
          interstitial.setAdUnitId(getString(R.string.applib_interstitial_id));
          final AdRequest adRequest = new AdRequest.Builder().build();

          interstitial.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
              interstitial_done = true;
              // A load arriving after the timeout is not shown; the call to onAdFailedToLoad then
              // does nothing because its own time check fails, as the timeout task has already
              // reported. Example: timeout 10000 and an ad loaded after 12000 ms is dropped.
              if(System.currentTimeMillis() - ads_start_time < def_timeout){
                interstitial.show();
                if (listener != null) {
                  listener.onAdLoaded();
                }
                hideLoader();
              } else {
                onAdFailedToLoad(7864);
              }
            }

            @Override public void onAdFailedToLoad(int errorCode) {
              // Only failures inside the timeout reach the listener; later ones are dropped
              // because the timeout task has already reported failure.
              if(System.currentTimeMillis() - ads_start_time < def_timeout){
                interstitial_done = true;     // told here: the timeout stays silent
                if (listener != null) {
                  listener.onAdFailedToLoad(errorCode);
                }
                hideLoader();
              }
            }

            @Override public void onAdLeftApplication() {
              if (listener != null) {
                listener.onAdLeftApplication();
              }
              hideLoader();
            }

            @Override public void onAdClosed() {
              if (listener != null) {
                listener.onAdClosed();
              }
              hideLoader();
            }

          });


          interstitial.loadAd(adRequest);

        }
      });
          prepared = true;
        }
    }
    return prepared;
  }


  private AdView adview;
  private AdSpace space;
  /**
   * AdSpace is added first at full size with the AdMob view on top of it, and the listener below
   * shows the fallback only after an AdMob failure; nothing is added or loaded when the layout has
   * no layout_advert.
   */
  private void initAdMob(){
      space = new AdSpace(this,getString(R.string.offlinelib_banner_id));
      adview = new AdView(this);
      adview.setAdUnitId(getString(R.string.applib_admob_unit_id));

    adview.setAdListener(new AdListener() {
      @Override public void onAdFailedToLoad(int errorCode) {
        // fall back to own ads
        space.showAd();
      }
      @Override public void onAdLoaded() {
        space.hideAd();
      }
    });

      adview.setAdSize(AdSize.SMART_BANNER);

      final RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_advert);


      if (rl != null) {
        rl.addView(space, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Sets the container height to getBannerHeight's pixel value.
        rl.getLayoutParams().height = getBannerHeight();
        rl.addView(adview);
        // Any exception from building or loading the request is swallowed without reaching the
        // listener.
        try {
          request = new AdRequest.Builder()
              .addTestDevice("FE595790EA3769A3F1E3493CD6E1CDB4")
              .addTestDevice("978D00D0AB534C1720A4FBF6C34DACB3")
              .addTestDevice("F9060C1E5EA89BAEA3897442ADD78445").build();
          adview.loadAd(request);
        } catch (Exception e) {
        }
      }

  }


  /**
   * Both loader methods may be called from any thread; the dialog work itself runs on the UI
   * thread.
   */
  protected void showLoader() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        showLoaderInt();
      }
    });
  }

  protected void hideLoader() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        hideLoaderInt();
      }
    });
  }

  /**
   * Each call builds a new transparent, non-cancelable full-screen dialog and overwrites pdialog,
   * so only the latest one is reachable by hideLoaderInt.
   */
  private void showLoaderInt() {
    pdialog = new Dialog(ParentActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    pdialog.setCancelable(false);
    pdialog.setContentView(R.layout.loader_layout);
    pdialog.show();
  }

  /**
   * With no loader shown this does nothing; dismiss errors are ignored and the reference is
   * cleared either way.
   */
  private void hideLoaderInt() {
    if (pdialog != null) {
      if (pdialog.isShowing()) {
        try {
          pdialog.dismiss();
        } catch (Exception e) {};
      }
      pdialog = null;
    }
  }

  /**
   * Picks a banner height from the screen height in dp: above 720 gives 90 dp, below 400 gives 32
   * dp, otherwise 50 dp, returned in pixels. Example: 1920 px at density 3 is 640 dp, so 50 dp,
   * which is 150 px.
   */
  private int getBannerHeight(){
    DisplayMetrics dm = getResources().getDisplayMetrics();
    int dp = Math.round(dm.heightPixels / dm.density);
    int value = 50;
    if (dp > 720) {
      value = 90;
    } else if (dp < 400) {
      value = 32;
    }

    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm));
  }
}
