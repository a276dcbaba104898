/*
 * Tests the Game logic with no activity involved. setUp clears the singleton by reflection, takes
 * a fresh instance and records each listener callback as a string in calls, so a test can compare
 * the exact sequence of events. Cards are touched through touchedCard directly. pairs(), which
 * GameActivityTest also uses, finds matching positions on whatever board the singleton holds.
 */
package com.rennenia.memory;

import com.rennenia.memory.logic.Game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Callbacks in the order they came; onShowToast is not recorded.
	 */
	private final List<String> calls = new ArrayList<String>();
	private Game game;

	@Before
	public void setUp() throws Exception {
		// Without nulling the static instance, getInstance would return a game left over from the
		// last test.
		AppTestSupport.setStatic(Game.class, "instance", null);
		game = Game.getInstance();
		game.setGameListener(new Game.GameListener() {
			public void onCardOpen(int card) {
				calls.add("open " + card);
			}

			public void onCardClose(int card, boolean immediately) {
				calls.add((immediately ? "close now " : "close ") + card);
			}

			public void onPairCorrect(int first, int second) {
				calls.add("pair " + first + " " + second);
			}

			public void onBonus(int delta) {
				calls.add("bonus " + delta);
			}

			public void onPointsChange(int p1, int p2, boolean turn, int left) {
				calls.add("points " + p1 + " " + p2 + " " + turn + " " + left);
			}

			public void onLevelFinish() {
				calls.add("finish");
			}

			public void onShowToast(int imageID, int textID) {
			}
		});
	}

	/** The pairs of cards still on the board. */
	static int[][] pairs() {
		// Pairs are ordered by their first card's position. Each one is listed once as long as
		// every image appears exactly twice, which the levels test checks.
		Game.Card[] board = Game.getInstance().getBoard();
		List<int[]> out = new ArrayList<int[]>();
		for (int a = 0; a < board.length; a++) {
			for (int b = a + 1; b < board.length; b++) {
				if (!board[a].isRemoved() && board[a].getImageID() == board[b].getImageID()) {
					out.add(new int[] {a, b});
				}
			}
		}
		return out.toArray(new int[0][]);
	}

	/**
	 * No looper idling here, so delayed closes run only when a test advances the main looper.
	 */
	private void touch(int... cards) {
		for (int card : cards) {
			game.touchedCard(card);
		}
	}

	@Test
	public void touchesOnRemovedOrOpenCardsDoNothingAndAMissClosesAtOnceOnTheNextTouch() {
		// p0a opens, and touching it again does nothing. p1a opens a miss. The next touch on p0a
		// closes both at once without opening anything. p2 then scores, 10 points with 4 cards
		// left, and the touch on the removed p2a is ignored.
		int[][] p = pairs();
		touch(p[0][0], p[0][0], p[1][0], p[0][0], p[2][0], p[2][1], p[2][0]);
		assertEquals(Arrays.asList("open " + p[0][0], "open " + p[1][0], "close now " + p[0][0], "close now " + p[1][0],
				"open " + p[2][0], "pair " + p[2][0] + " " + p[2][1], "points 10 0 false 4"), calls);
	}

	@Test
	public void pairsScoreForThePlayerOnTurnWithABonusFromTheSecondInARowAndTheLastFinishes() {
		// With this setup the board has 12 cards, as the first points event shows 10 left after
		// one pair.
		game.setGameMode((byte) 1);
		game.setGameSize(1);
		int[][] p = pairs();
		touch(p[0]);
		touch(p[1]);
		touch(p[2][0], p[3][0]);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(p[2]);
		touch(p[3]);
		calls.removeIf(call -> call.startsWith("open") || call.startsWith("pair"));
		// Player 1 scores p0 for 10, then p1 for 20 plus a bonus for the second pair in a row. The
		// miss passes the turn; true means player 2. Idling closes the missed cards the normal
		// way. Player 2 takes p2 and p3, earning a bonus on the second.
		assertEquals(Arrays.asList("points 10 0 false 10", "points 20 0 false 8", "bonus 3000", "points 20 0 true 8",
				"close " + p[2][0], "close " + p[3][0], "points 20 10 true 6", "points 20 20 true 4", "bonus 3000"), calls);
		touch(p[4]);
		touch(p[5]);
		// Player 2's last two pairs, 40 in all, empty the board and end with finish.
		assertEquals("finish", calls.get(calls.size() - 1));
		assertEquals(40, game.getPlayer2Points());
	}

	@Test
	public void levelsFitTheSavedGameAndTheTenthFollowsTheNinthOnlyOnLargeScreens() {
		// getLevels lists 9 levels, and level 10 is built directly. For each level the test
		// checks: at most 63 cards up to level 8 and 126 after that, more time than the level
		// before, and each image exactly twice. Level 9 has a next level only when the fourth
		// argument is true.
		assertEquals(9, game.getLevels().length);
		int time = 0;
		for (int level = 1; level <= 10; level++) {
			Game g = Game.getInstance(level, 0, false, true, 0, 0);
			int cards = g.getRows() * g.getColumns();
			assertTrue(cards <= (level <= 8 ? 63 : 126));
			assertTrue(g.getLevelTime() > time);
			time = g.getLevelTime();
			assertEquals(level < 10, g.hasNext());
			Map<Integer, Integer> count = new HashMap<Integer, Integer>();
			for (Game.Card card : g.getBoard()) {
				count.merge(card.getImageID(), 1, Integer::sum);
			}
			assertEquals(cards, g.getBoard().length);
			assertEquals(cards / 2, count.size());
			assertTrue(count.values().stream().allMatch(n -> n == 2));
		}
		assertFalse(Game.getInstance(9, 0, false, false, 0, 0).hasNext());
	}

	@Test
	public void nextLevelRestartAndClearDealNewBoards() {
		// nextLevel(false) keeps the 10 points and deals 12 cards. A miss then passes the turn.
		// restartLevel stays on level 2 but resets points and turn. clear goes back to 6 cards on
		// level 1 and keeps the mode.
		game.setGameMode((byte) 1);
		touch(pairs()[0]);
		game.nextLevel(false);
		assertEquals(10, game.getPlayer1Points());
		assertEquals(12, game.getBoard().length);
		assertEquals(12, game.getCardsLeft());
		int[][] p = pairs();
		touch(p[0][0], p[1][0]);
		assertTrue(game.getTurn());
		game.restartLevel();
		assertEquals(2, game.getCurrentLevel());
		assertEquals(0, game.getPlayer1Points());
		assertFalse(game.getTurn());
		game.nextLevel(true);
		touch(pairs()[0]);
		game.clear();
		assertEquals(1, game.getCurrentLevel());
		assertEquals(0, game.getPlayer1Points());
		assertEquals(6, game.getBoard().length);
		assertEquals(1, game.getGameMode());
	}
}
