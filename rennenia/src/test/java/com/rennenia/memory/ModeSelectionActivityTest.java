/*
 * Tests the mode selection screen, reached from the main menu through MainActivityTest's helpers.
 * A mode button either flips to a level grid, with one child per level and a score under each, or
 * starts a game at once. Stored scores from Scores appear on the grid, and back steps from the
 * grid to the mode list and then to the menu.
 */
package com.rennenia.memory;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.activity.GameActivity;
import com.rennenia.memory.activity.HelpActivity;
import com.rennenia.memory.activity.MainActivity;
import com.rennenia.memory.activity.ModeSelectionActivity;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.logic.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.rennenia.memory.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectionActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	private static ModeSelectionActivity open() {
		MainActivity main = launch().get();
		main.findViewById(R.id.button_start).performClick();
		return next(main, ModeSelectionActivity.class).get();
	}

	/** Clicks a mode button and returns the level grid it flips to, laid out. */
	private static GridView pick(ModeSelectionActivity modes, int button) {
		// Idling lets the posted flip and grid layout happen. Child 1 of the flipper is the level
		// grid.
		modes.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewFlipper) modes.findViewById(R.id.mode_selection_flipper)).getDisplayedChild());
		GridView grid = modes.findViewById(R.id.level_select_grid);
		assertEquals(Game.getInstance().getLevels().length, grid.getChildCount());
		return grid;
	}

	private static TextView score(GridView grid, int level) {
		// Levels count from 1, and child n - 1 belongs to level n.
		return grid.getChildAt(level - 1).findViewById(R.id.textSCORE);
	}

	@Test
	public void singlePlayerShowsTheLevelsWithScoresAndBackLeavesStepByStep() {
		ModeSelectionActivity modes = open();
		GridView grid = pick(modes, R.id.layout_mode_list_singleButton);
		for (int level = 1; level <= grid.getChildCount(); level++) {
			assertEquals(View.VISIBLE, score(grid, level).getVisibility());
			// With no stored scores, each level shows 0.
			assertEquals("HI:0 ", score(grid, level).getText().toString());
		}
		modes.onBackPressed();
		assertEquals(0, ((ViewFlipper) modes.findViewById(R.id.mode_selection_flipper)).getDisplayedChild());
		// The first back flips to the mode list; the second starts MainActivity, which next
		// asserts.
		modes.onBackPressed();
		next(modes, MainActivity.class);
	}

	@Test
	public void twoPlayersHideTheScores() {
		ModeSelectionActivity modes = open();
		// Opening single player first and going back shows that switching mode on the same grid
		// hides the scores.
		pick(modes, R.id.layout_mode_list_singleButton);
		modes.onBackPressed();
		GridView grid = pick(modes, R.id.layout_mode_list_multiButton);
		for (int level = 1; level <= grid.getChildCount(); level++) {
			assertEquals(View.INVISIBLE, score(grid, level).getVisibility());
		}
	}

	@Test
	public void savedScoresShowUnderTheirLevelAndALevelButtonStartsIt() {
		// Index 0 holds the challenge best and index 3 holds level 3's.
		Scores.getInstance(RuntimeEnvironment.getApplication()).updateScore(0, 77);
		Scores.getInstance(RuntimeEnvironment.getApplication()).updateScore(3, 55);
		ModeSelectionActivity modes = open();
		// The top score uses a space after the colon; grid scores do not.
		assertEquals("HI: 77 ", ((TextView) modes.findViewById(R.id.textScore)).getText().toString());
		GridView grid = pick(modes, R.id.layout_mode_list_singleButton);
		assertEquals("HI:0 ", score(grid, 2).getText().toString());
		assertEquals("HI:55 ", score(grid, 3).getText().toString());
		assertEquals("HI:0 ", score(grid, 4).getText().toString());
		// Grid child 2 is level 3, started in mode 0.
		grid.getChildAt(2).findViewById(R.id.levelButton).performClick();
		next(modes, GameActivity.class);
		assertEquals(0, Game.getInstance().getGameMode());
		assertEquals(3, Game.getInstance().getCurrentLevel());
	}

	@Test
	public void challengeStartsAtTheFirstLevel() {
		ModeSelectionActivity modes = open();
		// Challenge starts a game directly, in mode 2 at level 1.
		modes.findViewById(R.id.layout_mode_list_challengeButton).performClick();
		next(modes, GameActivity.class);
		assertEquals(2, Game.getInstance().getGameMode());
		assertEquals(1, Game.getInstance().getCurrentLevel());
	}

	@Test
	public void helpOpensAndBackReturnsToModeSelection() {
		ModeSelectionActivity modes = open();
		modes.findViewById(R.id.button_help).performClick();
		HelpActivity help = next(modes, HelpActivity.class).get();
		help.onBackPressed();
		next(help, ModeSelectionActivity.class);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenOffersTenByTenWithItsScore() {
		Scores.getInstance(RuntimeEnvironment.getApplication()).updateScore(10, 33);
		ModeSelectionActivity modes = open();
		pick(modes, R.id.layout_mode_list_singleButton);
		Button big = modes.findViewById(R.id.large_level_button);
		assertTrue(big.isShown());
		assertEquals("10x10", big.getText().toString());
		TextView bigScore = modes.findViewById(R.id.large_level_text);
		assertTrue(bigScore.isShown());
		assertEquals("HI:33 ", bigScore.getText().toString());
		big.performClick();
		next(modes, GameActivity.class);
		assertEquals(10, Game.getInstance().getCurrentLevel());
	}
}
