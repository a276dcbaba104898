/*
 * Tests the main menu as the launcher starts it: buttons, the month's logo, music, share, market
 * link, about dialog, analytics hits and ads. Its static helpers (launch, next, player, december,
 * resId) are imported by the mode selection and settings tests. player reads Settings' static
 * MediaPlayer by reflection, so music can be checked across activities.
 */
package com.rennenia.memory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.adsdk.AdSpace;
import com.rennenia.memory.activity.MainActivity;
import com.rennenia.memory.activity.ModeSelectionActivity;
import com.rennenia.memory.dialog.AboutUsDialog;
import com.rennenia.memory.logic.Settings;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	/** The manifest's launcher activity, started as the launcher starts it. */
	static ActivityController<MainActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		// Resolves the launcher intent through the package manager, which checks that the
		// manifest's launcher is MainActivity.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, start).setup();
	}

	/** The activity that {@code from} started last, which must be a {@code type}. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Takes the started intent off Robolectric's queue and asserts its class before building
		// the activity.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup();
	}

	static MediaPlayer player() throws Exception {
		// Static field, read with a null target; it is null while music is off, as the settings
		// test checks.
		Field f = Settings.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(null);
	}

	static boolean december() {
		// Uses the real clock, so the expectations that depend on it branch on the month.
		return Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
	}

	static int resId(android.graphics.drawable.Drawable d) {
		// Works only for drawables Robolectric inflated from a resource.
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void menuShowsItsButtonsAndTheLogoOfTheMonth() {
		MainActivity main = launch().get();
		for (int id : new int[] {R.id.button_start, R.id.button_share, R.id.button_ourapps, R.id.button_config,
				R.id.button_about, R.id.button_main_sound}) {
			assertTrue(main.findViewById(id).isShown());
		}
		ImageView logo = main.findViewById(R.id.layout_main_logo);
		assertEquals(december() ? R.drawable.logo_christmas : R.drawable.logo, resId(logo.getDrawable()));
		assertEquals(december() ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.image_snow).getVisibility());
	}

	@Test
	public void musicButtonMutesAndUnmutes() throws Exception {
		MainActivity main = launch().get();
		View button = main.findViewById(R.id.button_main_sound);
		MediaPlayer playing = player();
		assertEquals(STARTED, shadowOf(playing).getState());
		// Muting ends the playing player.
		button.performClick();
		assertTrue(Settings.isMute(main));
		assertEquals(R.drawable.button_music_off_selector, resId(button.getBackground()));
		assertEquals(END, shadowOf(playing).getState());
		// Unmuting creates a new player, so player() is read again; by default it plays gameloop1.
		button.performClick();
		assertFalse(Settings.isMute(main));
		assertEquals(R.drawable.button_music_on_selector, resId(button.getBackground()));
		assertEquals(STARTED, shadowOf(player()).getState());
		assertEquals(R.raw.gameloop1, shadowOf(player()).getSourceResId());
	}

	@Test
	public void musicGoesOnIntoTheNextScreenAndStopsWhenTheAppLeaves() throws Exception {
		ActivityController<MainActivity> main = launch();
		MediaPlayer playing = player();
		main.get().findViewById(R.id.button_start).performClick();
		// The same MediaPlayer is still playing on the next screen. Pausing that screen with no
		// next activity ends it.
		main.pause().stop().destroy();
		ActivityController<ModeSelectionActivity> modes = next(main.get(), ModeSelectionActivity.class);
		assertSame(playing, player());
		assertEquals(STARTED, shadowOf(playing).getState());
		modes.pause();
		assertEquals(END, shadowOf(playing).getState());
	}

	@Test
	public void shareSendsTheAppText() {
		MainActivity main = launch().get();
		main.findViewById(R.id.button_share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The full share text is built from resource strings, in this order and with this spacing.
		assertEquals(main.getString(R.string.applib_share_other_part1) + " " + main.getString(R.string.app_name)
				+ main.getString(R.string.applib_share_other_part2) + "\nGoogle Play: " + main.getString(R.string.app_link)
				+ "\n" + main.getString(R.string.applib_share_other_part3), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ourAppsOpensTheMarket() {
		MainActivity main = launch().get();
		main.findViewById(R.id.button_ourapps).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(main.getString(R.string.marketlink)), view.getData());
	}

	@Test
	public void aboutShowsTheVersion() {
		launch().get().findViewById(R.id.button_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutUsDialog && about.isShowing());
		assertEquals("version 2.1.21", ((TextView) about.findViewById(R.id.about_us_ver)).getText().toString());
	}

	private static List<String> hits(String part) {
		// Keeps GAv4 log lines that contain part and replaces each with its tid value, without
		// duplicates, giving one entry per tracker. A line with no &tid= would be kept whole.
		return ShadowLog.getLogsForTag("GAv4").stream().map(l -> l.msg).filter(m -> m.contains(part))
				.map(m -> m.replaceAll(".*&tid=([^,}]*).*", "$1")).distinct().collect(Collectors.toList());
	}

	@Test
	public void screenViewGoesToBothTrackersAndAnalyticsOffIsReportedOnStop() {
		ActivityController<MainActivity> main = launch();
		// One screen view is sent to each of two trackers.
		assertEquals(2, hits("&cd=MainActivity").size());
		main.pause().stop();
		// A stop with analytics still on reports nothing.
		assertTrue(hits("AnalyticsOFF").isEmpty());
		Settings.setAnalyticsOn(main.get(), false);
		// Turning analytics off and stopping again reports AnalyticsOFF to the same trackers that
		// got the screen view.
		main.restart().stop();
		assertEquals(hits("&cd=MainActivity"), hits("&ea=AnalyticsOFF"));
	}

	@Test
	public void analyticsOffFromTheStartSendsNothing() {
		Settings.setAnalyticsOn(RuntimeEnvironment.getApplication(), false);
		launch().pause().stop();
		// With analytics off before launch, no GAv4 line is logged at all.
		assertTrue(ShadowLog.getLogsForTag("GAv4").isEmpty());
	}

	@Test
	public void ownAdsShowWhenTheBannerFails() throws Exception {
		MainActivity main = launch().get();
		// Ad threads started by the menu are waited for before moving on.
		AppTestSupport.awaitAdThreads();
		main.findViewById(R.id.button_start).performClick();
		ActivityController<ModeSelectionActivity> modes = next(main, ModeSelectionActivity.class);
		// The AdSpace is the first child of the advert layout, and its first child is the own ad
		// image.
		AdSpace space = (AdSpace) ((ViewGroup) modes.get().findViewById(R.id.layout_advert)).getChildAt(0);
		ImageView ownAd = (ImageView) space.getChildAt(0);
		// Polled, since ad work runs on other threads. The final pause stops that rotation.
		AppTestSupport.waitFor(() -> ownAd.getDrawable() != null);
		assertTrue(space.isShown());
		modes.pause();
	}
}
