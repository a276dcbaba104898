package com.rennenia.memory;

import android.os.Looper;

import com.rennenia.adsdk.internal.con.Reporter;
import com.rennenia.adsdk.internal.con.Updater;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.dialog.PauseDialog;
import com.rennenia.memory.dialog.ResultDialog;
import com.rennenia.memory.logic.AppLibTracker;
import com.rennenia.memory.logic.Game;
import com.rennenia.memory.logic.Settings;
import com.rennenia.stubs.AdServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every app test needs first: the state an earlier test leaves behind cleared, the ad server up, media known. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/**
	 * Waits for ad threads before clearing, so a late background task cannot rebuild a singleton
	 * after it has been nulled. Then every static singleton is cleared, so each test starts from
	 * fresh preferences, database and game state.
	 */
	public static void reset() throws Exception {
		awaitAdThreads();
		setStatic(Settings.class, "prefs", null);
		// Dropped without release, so a player from an earlier test is never reused.
		setStatic(Settings.class, "player", null);
		setStatic(Settings.class, "soundPlaying", false);
		setStatic(Scores.class, "instance", null);
		setStatic(Class.forName("com.rennenia.adsdk.internal.db.DBConnector"), "helperInstance", null);
		setStatic(Updater.class, "prefs", null);
		setStatic(Reporter.class, "instance", null);
		setStatic(AppLibTracker.class, "INSTANCE", null);
		setStatic(PauseDialog.class, "instance", null);
		setStatic(ResultDialog.class, "instance", null);
		setStatic(Game.class, "instance", null);
		AdServer.start();
		// melodies long enough that none ends (and loops) while a test moves the clock on
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** Waits for the ad library's background work (sync, reports) of an earlier test or step. */
	public static void awaitAdThreads() throws InterruptedException {
		// the group lists a thread from its start(); getAllStackTraces leaves out one that has not run yet,
		// and such a thread has no frames to tell it by, so it counts as busy
		waitFor(() -> {
			// The extra 16 slots cover threads started between activeCount and enumerate, which
			// silently drops threads that don't fit.
			Thread[] threads = new Thread[Thread.activeCount() + 16];
			return Arrays.stream(threads, 0, Thread.currentThread().getThreadGroup().enumerate(threads)).map(Thread::getStackTrace)
					.noneMatch(stack -> stack.length == 0 || Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.rennenia.adsdk")));
		});
	}

	public static Object getField(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/**
	 * Works on private static fields. The Settings fields it targets are not final.
	 */
	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks before each idle and then polls every 20 ms, running main-looper work posted by
		// background threads in between.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
