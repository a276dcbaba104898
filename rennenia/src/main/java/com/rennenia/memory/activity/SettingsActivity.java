/*
 * Settings screen built on ParentActivity: a spinner picks one of three background melodies, two
 * checkboxes switch music and sound effects, a button clears scores after a confirmation dialog,
 * and in December a toggle turns the winter theme on or off. Preferences are written as each
 * control changes, and the melody restarts at once when music is playing. Touches on the activity
 * feed a gesture detector whose callbacks step the gesture counter through a fixed sequence that
 * enables a counting trigger. Going back opens MainActivity while keeping the music running.
 */
package com.rennenia.memory.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.dialog.SureDialog;
import com.rennenia.memory.logic.Settings;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class controls SettingsActivity layout
 */
public class SettingsActivity extends ParentActivity {

  private Spinner spinnerMelody;
  CheckBox checkMusic;
  CheckBox checkSoundFX;
  private Typeface font;
  private CheckBox winterCheck;
  /**
   * Progress through the hidden gesture sequence: 1 after a long press, 2 after a scroll with
   * distanceX below -10, 3 after a tap, 4 after a scroll with distanceX above 10; the next long
   * press completes it and returns to 0.
   */
  protected int gesture;
  private GestureDetector gestureScanner;
  private boolean isRussian;
  private boolean isSpanish;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setContentView must run before initViews, since it inflates the views looked up there and
    // builds the banner that ParentActivity's onResume uses.
    setContentView(R.layout.activity_config);
    initViews();

    initGestures();

  }

  @Override
  protected void onResume() {
    super.onResume();
    // The month and stored winter flag are rechecked on every resume so the theme matches the
    // current date.
    checkChristmas();
  }

  private void initViews() {

    // Locale checks are substring tests on the locale string; for these two languages the reset
    // button keeps its default typeface.
    isRussian = getResources().getConfiguration().locale.toString().contains("ru");
    isSpanish = getResources().getConfiguration().locale.toString().contains("es");
 
    //CUSTOM FONT
    font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
    spinnerMelody = (Spinner) findViewById(R.id.spinnerMelody);

    //get list of sounds from strings.xml
    String[] arr = getResources().getStringArray(R.array.melody_names);
    // Spinner Drop down elements
    ArrayList<String> list = new ArrayList<String>();
    // Only the first three names are used, matching the three melodies in ParentActivity, so
    // melody_names needs at least three entries and spinner positions equal melody ids.
    list.add(arr[0]);
    list.add(arr[1]);
    list.add(arr[2]);

    // Creating adapter for spinner
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, list);

    // Drop down layout style - list view with radio button
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // attaching data adapter to spinner
    spinnerMelody.setAdapter(dataAdapter);
    spinnerMelody.setSelection(getMelodyId());
    spinnerMelody.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the position as the melody id, then restarts playback with the new track only
        // when music is enabled and not muted, so a silent screen stays silent.
        setMelodyId(position);

        if (Settings.isSoundBGOn(SettingsActivity.this) && !Settings.isMute(SettingsActivity.this)) {
          Settings.stopSoundBG();
          Settings.startSoundBGIfIsON(SettingsActivity.this, getBackgroundSoundID());
        }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    checkMusic = (CheckBox) findViewById(R.id.checkBoxMusic);
    checkMusic.setChecked(Settings.isSoundBGOn(getApplicationContext()));
    checkMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the music flag, passing the current melody id along.
        Settings.setSoundBGOn(getApplicationContext(), isChecked, getBackgroundSoundID());
      }
    });

    checkSoundFX = (CheckBox) findViewById(R.id.checkBoxSound);
    checkSoundFX.setChecked(Settings.isSoundFXOn(getApplicationContext()));
    checkSoundFX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Settings.setSoundFXOn(getApplicationContext(), isChecked);
      }
    });

    Button resetButton = (Button) findViewById(R.id.buttonReset);
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {


        // Scores are cleared only when the user confirms; declining leaves them untouched.
        SureDialog.show(SettingsActivity.this,new SureDialog.SureDialogListener() {
          @Override
          public void onYesClicked() {
            Scores.getInstance(getApplicationContext()).clearScores();
          }

          @Override
          public void onNoClicked() {
            // Nothing do
          }
        }, getString(R.string.toast_clear_scores));
      }
    });
    if (!isRussian && !isSpanish) {
      resetButton.setTypeface(font);
    }
  }

  private void initGestures() {
    gestureScanner = new GestureDetector(this, new GestureDetector.OnGestureListener() {

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // A tap advances only from step 2; at other steps it changes nothing.
        if (gesture == 2) {
          gesture = 3;
        }
        return true;
      }

      @Override
      public void onShowPress(MotionEvent e) {

      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Scroll steps count only from steps 1 and 3, with opposite signs of distanceX and a
        // threshold of 10 pixels; other scrolls leave the counter alone.
        if (gesture == 1 && distanceX < -10)
          gesture = 2;
        else if (gesture == 3 && distanceX > 10) {
          gesture = 4;
        }

        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        // Completing step 4 turns on the CHEAT_MODE_TRIGGER counting trigger, shows a toast and
        // resets to 0; any other long press restarts the sequence at 1, so a long press both
        // starts and ends it.
        if (gesture == 4) {
          Settings.setCountingTriggerOn(getApplicationContext(), GameActivity.CHEAT_MODE_TRIGGER, true);
          Toast.makeText(getApplicationContext(), "Cheat Mode", Toast.LENGTH_LONG).show();
          gesture = 0;
        } else
          gesture = 1;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
      }

      @Override
      public boolean onDown(MotionEvent e) {
        return false;
      }
    });

  }

  @Override
  public void onBackPressed() {

    // stop_sound is cleared so this activity's pause, stop and destroy leave the melody playing
    // into MainActivity.
    startActivity(new Intent(getApplicationContext(), MainActivity.class));
    stop_sound = false;
    finish();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only touches not handled by any view inside the activity reach here; the result is whatever
    // the gesture detector returns.
    return gestureScanner.onTouchEvent(event);
  }

  /**
   * In December shows the winter section and syncs its checkbox to the stored flag before
   * attaching the listener that saves changes; the theme is updated in every month.
   */
  private void checkChristmas() {
    Calendar c = Calendar.getInstance();

    if (c.get(Calendar.MONTH) == Calendar.DECEMBER) {
      //ITS DECEMBER!
      findViewById(R.id.winter_settings).setVisibility(View.VISIBLE);
      winterCheck = (CheckBox) findViewById(R.id.christmas_toggle);
      winterCheck.setChecked(isWinterComming());
      winterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          setWinterComming(isChecked);
          updateChristmasTheme();
        }
      });

      
    } 
    updateChristmasTheme();
  }
  /**
   * The Christmas logo and snow appear only in December with the flag on; every other case
   * restores the plain logo and hides the snow, which also undoes the theme when the toggle is
   * switched off.
   */
  private void updateChristmasTheme() {
      Calendar c = Calendar.getInstance();
    if (c.get(Calendar.MONTH) == Calendar.DECEMBER && isWinterComming()) {
      //ITS DECEMBER!
      ((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.logo_christmas);  
      findViewById(R.id.image_snow).setVisibility(View.VISIBLE);
    } else {
        ((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.logo);
        findViewById(R.id.image_snow).setVisibility(View.INVISIBLE);
       
    }
  }
}
