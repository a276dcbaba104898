/*
 * Drives GameActivity through Robolectric as a player would. Each test picks a mode in
 * ModeSelectionActivity, builds the GameActivity from the intent that screen started, then touches
 * cards on the shared Game singleton's board and reads back the score views and the latest dialog.
 * After a result button, leave builds whatever activity the finished game started, so one test can
 * follow a replay or the next level. Every built game is kept in running so tearDown can stop its
 * timer, and a test that tears a game down itself must take it out of that list first.
 */
package com.rennenia.memory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.activity.GameActivity;
import com.rennenia.memory.activity.ModeSelectionActivity;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.dialog.PauseDialog;
import com.rennenia.memory.dialog.ResultDialog;
import com.rennenia.memory.logic.Game;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.rennenia.memory.GameTest.pairs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Games still alive at the end of a test. start and next add to it; leave and the restore test
	 * remove the games they end themselves, so tearDown never reaches a game that is already gone.
	 */
	private final List<ActivityController<GameActivity>> running = new ArrayList<ActivityController<GameActivity>>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	/** A game's countdown and ad rotation post to the main looper from their own threads: end them with the test. */
	@After
	public void tearDown() throws Exception {
		for (ActivityController<GameActivity> game : running) {
			timer(game.get(), "stop");
			game.pause();
		}
	}

	/**
	 * Calls the first method declared on the game's private timer field whose name matches,
	 * whatever its access. getDeclaredMethods skips inherited methods and does not tell overloads
	 * apart, so args must fit the first match or invoke throws. NoSuchMethodException is thrown
	 * when no name matches.
	 */
	private static Object timer(GameActivity game, String method, Object... args) throws Exception {
		Object timer = AppTestSupport.getField(game, "timer");
		for (Method m : timer.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(timer, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Picks a mode (and a level of the grid, from 1) in ModeSelectionActivity and starts the game it starts. */
	private ActivityController<GameActivity> start(int modeButton, int level) {
		// setup() runs create, start and resume, so the mode buttons are laid out before they are
		// clicked.
		ActivityController<ModeSelectionActivity> modes = Robolectric.buildActivity(ModeSelectionActivity.class).setup();
		modes.get().findViewById(modeButton).performClick();
		// Idling lets the work the click posted run, such as flipping to the level grid, before
		// the grid is read.
		shadowOf(getMainLooper()).idle();
		// Level 0 skips the grid, for a mode whose button starts the game by itself, as challenge
		// does. Level n clicks grid child n - 1.
		if (level > 0) {
			((GridView) modes.get().findViewById(R.id.level_select_grid)).getChildAt(level - 1)
					.findViewById(R.id.levelButton).performClick();
		}
		modes.pause().stop();
		return next(modes.get());
	}

	private ActivityController<GameActivity> next(Activity from) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started
		// activity is read only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		// The game is built from the exact intent the previous screen started, so whatever that
		// intent carries reaches it as it would in the app.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		running.add(game);
		return game;
	}

	/** Leaves a game after a result button, as the system does once it finished. */
	private ActivityController<GameActivity> leave(ActivityController<GameActivity> game) {
		// The result button must have finished the game; a button that only started an activity
		// would fail here.
		assertTrue(game.get().isFinishing());
		// Removed before destroy so tearDown does not call into this game's timer.
		running.remove(game);
		game.pause().stop().destroy();
		return next(game.get());
	}

	/**
	 * Clicks each card's view in order, then idles the main looper once so posted flips and score
	 * updates are applied before the caller asserts. It acts on whichever game the singleton
	 * currently holds.
	 */
	private static void touch(int... cards) {
		for (int card : cards) {
			Game.getInstance().getBoard()[card].view.performClick();
		}
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Resource the card's background was inflated from; R.drawable.card is the face-down back.
	 */
	private static int face(int card) {
		return shadowOf(Game.getInstance().getBoard()[card].view.getBackground()).getCreatedFromResId();
	}

	/**
	 * Takes either an Activity or a Dialog; anything else fails the Dialog cast.
	 */
	private static String text(Object screen, int id) {
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void singlePlayerClearsTheBoardKeepsTheBestAndReplaysOrGoesOn() throws Exception {
		ActivityController<GameActivity> game = start(R.id.layout_mode_list_singleButton, 1);
		int[][] pairs = pairs();
		// First cards of two different pairs make a miss, and both stay face up at first.
		touch(pairs[0][0], pairs[1][0]);
		assertNotEquals(R.drawable.card, face(pairs[1][0]));
		// Advancing the clock by one second runs the delayed close, which turns both cards back.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.card, face(pairs[0][0]));
		assertEquals(R.drawable.card, face(pairs[1][0]));
		// A match in single player gives 10 points, and the second counter shows cards left: 6 - 2
		// = 4.
		touch(pairs[0]);
		assertEquals("10 ", text(game.get(), R.id.text2_1));
		assertEquals("4 ", text(game.get(), R.id.text2_2));
		touch(pairs[1]);
		// The third pair clears the board. The stored best is checked to be above the 30 points
		// that the three pairs give.
		touch(pairs[2]);
		assertTrue(dialog() instanceof ResultDialog);
		int best = Scores.getInstance(game.get()).getScore(1);
		assertTrue(best > 30);
		assertEquals(game.get().getString(R.string.text_points) + " " + best + " ", text(dialog(), R.id.res_text1));

		// Replay keeps level 1 and restarts points at 0. Clearing that board then offers next,
		// which goes to level 2 with 12 cards left.
		dialog().findViewById(R.id.button_res_reverse).performClick();
		game = leave(game);
		assertEquals(1, Game.getInstance().getCurrentLevel());
		assertEquals("0 ", text(game.get(), R.id.text2_1));
		// pairs() is read again because the replay deals a new board.
		for (int[] pair : pairs()) {
			touch(pair);
		}
		dialog().findViewById(R.id.button_res_next).performClick();
		game = leave(game);
		assertEquals(2, Game.getInstance().getCurrentLevel());
		assertEquals("12 ", text(game.get(), R.id.text2_2));
	}

	@Test
	public void twoPlayersTakeTurnsAndTheResultNamesTheWinnerOrADraw() {
		ActivityController<GameActivity> game = start(R.id.layout_mode_list_multiButton, 1);
		TextView player1 = game.get().findViewById(R.id.text1_1), player2 = game.get().findViewById(R.id.text1_2);
		// The player whose turn it is is shown in red, and player 1 starts.
		assertEquals(Color.RED, player1.getCurrentTextColor());
		int[][] pairs = pairs();
		// A miss passes the turn to player 2.
		touch(pairs[0][0], pairs[1][0]);
		assertEquals(Color.BLACK, player1.getCurrentTextColor());
		assertEquals(Color.RED, player2.getCurrentTextColor());
		// Touching pairs[2] first closes the missed cards at once. Player 2 then takes all three
		// pairs: 30 against 0.
		touch(pairs[2]);
		touch(pairs[0]);
		touch(pairs[1]);
		assertEquals("0 ", text(game.get(), R.id.text2_1));
		assertEquals("30 ", text(game.get(), R.id.text2_2));
		assertEquals(game.get().getString(R.string.text_player2) + " " + game.get().getString(R.string.text_win) + "  ",
				text(dialog(), R.id.res_text4));

		dialog().findViewById(R.id.button_res_next).performClick();
		game = leave(game);
		// Read once for the whole level: matched cards are only marked removed and keep their
		// positions, so the indices stay valid.
		pairs = pairs();
		touch(pairs[0]);
		touch(pairs[1]);
		touch(pairs[2]);
		// Player 1 has 30 from three pairs and misses here. Player 2 then takes the last three
		// pairs for 30, a draw.
		touch(pairs[3][0], pairs[4][0]);
		touch(pairs[5]);
		touch(pairs[3]);
		touch(pairs[4]);
		assertEquals(game.get().getString(R.string.text_draw) + " ", text(dialog(), R.id.res_text4));
	}

	@Test
	public void challengeAddsTimeForCombosCarriesThePointsOnAndEndsWhenTimeRunsOut() throws Exception {
		// Challenge is started by its mode button, with no level picked.
		ActivityController<GameActivity> game = start(R.id.layout_mode_list_challengeButton, 0);
		int[][] pairs = pairs();
		touch(pairs[0]);
		// A second pair in a row earns a time bonus, 3000 in GameTest. Time left must rise by more
		// than 2000 even though the clock keeps running.
		int before = (Integer) timer(game.get(), "getTimeLeftVal");
		touch(pairs[1]);
		assertTrue((Integer) timer(game.get(), "getTimeLeftVal") - before > 2000);
		touch(pairs[2]);
		// The cleared challenge board offers next, and the challenge best is stored under index 0.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.button_res_next).getVisibility());
		assertEquals(30, Scores.getInstance(game.get()).getScore(0));

		dialog().findViewById(R.id.button_res_next).performClick();
		game = leave(game);
		assertEquals(2, Game.getInstance().getCurrentLevel());
		// Points carry into level 2, so the counter already shows 30.
		assertEquals("30 ", text(game.get(), R.id.text2_2));
		// One more pair brings the points to 40 before time is cut.
		touch(pairs()[0]);
		Dialog won = dialog();
		// Taking 60000 ms off the clock makes the countdown run out.
		timer(game.get(), "changeTimeMillis", -60000);
		// The countdown runs on its own thread, so the test polls until a new dialog replaces the
		// last one shown. That dialog has no next button, shows the failed image, and the best has
		// risen to 40.
		AppTestSupport.waitFor(() -> dialog() != won);
		assertEquals(View.GONE, dialog().findViewById(R.id.button_res_next).getVisibility());
		ImageView result = dialog().findViewById(R.id.result_image);
		assertEquals(R.drawable.failed, shadowOf(result.getDrawable()).getCreatedFromResId());
		assertEquals(40, Scores.getInstance(game.get()).getScore(0));
	}

	@Test
	public void backPausesTheGameWhichResumesOrExitsKeepingTheBest() throws Exception {
		ActivityController<GameActivity> game = start(R.id.layout_mode_list_singleButton, 1);
		// Back opens a PauseDialog.
		game.get().onBackPressed();
		Dialog pause = dialog();
		assertTrue(pause instanceof PauseDialog && pause.isShowing());
		// Time left must not change during 200 ms of real sleep while paused.
		int left = (Integer) timer(game.get(), "getTimeLeftVal");
		Thread.sleep(200);
		assertEquals(left, timer(game.get(), "getTimeLeftVal"));
		// Resume closes the dialog and play goes on, scoring 10 for the next pair.
		pause.findViewById(R.id.toastResume).performClick();
		assertFalse(pause.isShowing());
		touch(pairs()[0]);
		assertEquals("10 ", text(game.get(), R.id.text2_1));

		game.get().onBackPressed();
		// Exit starts ModeSelectionActivity and keeps the 10 points as the level 1 best, though
		// the level is unfinished.
		dialog().findViewById(R.id.toastExit).performClick();
		Intent back = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(ModeSelectionActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(10, Scores.getInstance(game.get()).getScore(1));
	}

	@Test
	public void aGameLeftInTheMiddleIsRestoredPaused() {
		// Two players, level 2, which has 12 cards.
		ActivityController<GameActivity> game = start(R.id.layout_mode_list_multiButton, 2);
		int[][] pairs = pairs();
		// Player 1 takes a pair for 10, leaving 10 cards, then misses, so the turn passes to
		// player 2.
		touch(pairs[0]);
		touch(pairs[1][0], pairs[2][0]);
		Game.Card[] saved = Game.getInstance().getBoard();
		// Only pause and stop run before the next GameActivity is built without an intent, so
		// everything it shows must have been kept by this point.
		game.pause().stop();
		running.remove(game);

		ActivityController<GameActivity> restored = Robolectric.buildActivity(GameActivity.class).setup();
		running.add(restored);
		Game again = Game.getInstance();
		assertEquals(1, again.getGameMode());
		assertEquals(2, again.getCurrentLevel());
		// A true turn means player 2, which matches the red text1_2.
		assertTrue(again.getTurn());
		assertEquals(Color.RED, ((TextView) restored.get().findViewById(R.id.text1_2)).getCurrentTextColor());
		assertEquals(10, again.getPlayer1Points());
		assertEquals(10, again.getCardsLeft());
		Game.Card[] board = again.getBoard();
		// Removed cards must come back invisible, and every other card must keep its image at the
		// same position.
		for (int i = 0; i < saved.length; i++) {
			assertEquals(saved[i].isRemoved(), board[i].isRemoved());
			assertEquals(saved[i].isRemoved() ? View.INVISIBLE : View.VISIBLE, board[i].view.getVisibility());
			if (!saved[i].isRemoved()) {
				assertEquals(saved[i].getImageID(), board[i].getImageID());
			}
		}
		// A restored game opens paused.
		assertTrue(dialog() instanceof PauseDialog && dialog().isShowing());

		// a saved state that can't be restored (a level past the last) sends the player back to the modes
		PreferenceManager.getDefaultSharedPreferences(restored.get()).edit()
				.putBoolean("saved_state", true).putInt("save_state_game", 11 << 5).commit();
		// The current game has not been finished or paused by this point.
		ActivityController<GameActivity> broken = Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue(broken.get().isFinishing());
		assertEquals(ModeSelectionActivity.class.getName(), shadowOf(broken.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
