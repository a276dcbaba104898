/*
 * Tests the settings screen opened from the main menu. Choices made there must reach the shared
 * music player right away, survive a return to the menu, and show again when settings reopens.
 * Resetting the high scores is checked through its confirmation dialog.
 */
package com.rennenia.memory;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.activity.MainActivity;
import com.rennenia.memory.activity.SettingsActivity;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.dialog.SureDialog;
import com.rennenia.memory.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.rennenia.memory.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	private static SettingsActivity open(MainActivity main) {
		main.findViewById(R.id.button_config).performClick();
		return next(main, SettingsActivity.class).get();
	}

	@Test
	public void melodyAndSoundChoicesAreKeptAndBackReturnsToTheMenu() throws Exception {
		// Selecting melody 2 switches the player to gameloop3 and starts it at once.
		SettingsActivity settings = open(launch().get());
		((Spinner) settings.findViewById(R.id.spinnerMelody)).setSelection(2);
		assertEquals(R.raw.gameloop3, shadowOf(player()).getSourceResId());
		assertEquals(STARTED, shadowOf(player()).getState());
		// Turning music off drops the player, so player() returns null; turning it on starts a new
		// one.
		settings.findViewById(R.id.checkBoxMusic).performClick();
		assertFalse(Settings.isSoundBGOn(settings));
		assertNull(player());
		settings.findViewById(R.id.checkBoxMusic).performClick();
		assertEquals(STARTED, shadowOf(player()).getState());
		settings.findViewById(R.id.checkBoxSound).performClick();
		assertFalse(Settings.isSoundFXOn(settings));
		// The winter settings show only in December. The toggle is clicked there so the menu shows
		// the plain logo in any month.
		assertEquals(december() ? View.VISIBLE : View.GONE, settings.findViewById(R.id.winter_settings).getVisibility());
		if (december()) {
			settings.findViewById(R.id.christmas_toggle).performClick();
		}
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		MainActivity main = next(settings, MainActivity.class).get();
		assertEquals(R.drawable.logo, resId(((ImageView) main.findViewById(R.id.layout_main_logo)).getDrawable()));
		// Muting and unmuting on the menu creates a new player, and it still plays the melody
		// chosen in settings.
		main.findViewById(R.id.button_main_sound).performClick();
		main.findViewById(R.id.button_main_sound).performClick();
		assertEquals(R.raw.gameloop3, shadowOf(player()).getSourceResId());
		SettingsActivity again = open(main);
		// Reopened settings show the saved melody and sound choices.
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerMelody)).getSelectedItemPosition());
		assertFalse(((CheckBox) again.findViewById(R.id.checkBoxSound)).isChecked());
	}

	/**
	 * Both answers must close the confirmation dialog.
	 */
	private static void answerReset(SettingsActivity settings, int answer) {
		settings.findViewById(R.id.buttonReset).performClick();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertTrue(sure instanceof SureDialog && sure.isShowing());
		sure.findViewById(answer).performClick();
		assertFalse(sure.isShowing());
	}

	@Test
	public void resetClearsTheHighScoresOnlyAfterYes() {
		SettingsActivity settings = open(launch().get());
		Scores.getInstance(settings).updateScore(4, 90);
		// No keeps the stored 90; only yes clears it to 0.
		answerReset(settings, R.id.toastNo);
		assertEquals(90, Scores.getInstance(settings).getScore(4));
		answerReset(settings, R.id.toastYes);
		assertEquals(0, Scores.getInstance(settings).getScore(4));
	}
}
