/*
 * Runs the memory game's rules on one shared instance: a board of pairs drawn from the food
 * images, level sizes and times, two players' points and turns, and the pair and miss logic of
 * each touch. The screen takes the board from getBoard, registers a GameListener and feeds touches
 * to touchedCard, which answers through listener calls. A missed pair closes one second later on
 * the main thread through a Handler, or at once on the next touch. setGameSize, nextLevel,
 * restartLevel and clear all go through newBoard, so the next getBoard deals a fresh board.
 */
package com.rennenia.memory.logic;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.davidfreeandroidapps.memoryfood.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The memory game: levels, the board of cards, turns and points. One instance, shared by the screens.
 */
public class Game {

    public interface GameListener {
        void onCardOpen(int card_id);

        void onCardClose(int card_id, boolean immediately);

        void onPairCorrect(int first_card_id, int second_card_id);

        void onBonus(int bonus_delta);

        void onPointsChange(int player1_pts, int player2_pts, boolean turn, int cards_left);

        void onLevelFinish();

        void onShowToast(int imageID, int textID);
    }

    /**
     * Level names for normal screens; SIZES has one more entry than LEVELS, which hasNext reaches
     * only on a large screen.
     */
    private static final String[] LEVELS = {"2x3", "3x4", "4x4", "4x5", "4x6", "5x6", "6x7", "6x8", "8x8"};
    /**
     * Every size has an even card count, so getBoard can fill it with pairs; the largest, 10x10,
     * needs 50 faces, every entry of FACES.
     */
    private static final int[][] SIZES = {{3, 2}, {4, 3}, {4, 4}, {5, 4}, {6, 4}, {6, 5}, {7, 6}, {8, 6}, {8, 8}, {10, 10}}; // rows, columns
    private static final int[] FACES = {
            R.drawable.food1, R.drawable.food2, R.drawable.food3, R.drawable.food4, R.drawable.food5,
            R.drawable.food6, R.drawable.food7, R.drawable.food8, R.drawable.food9, R.drawable.food10,
            R.drawable.food11, R.drawable.food12, R.drawable.food13, R.drawable.food14, R.drawable.food15,
            R.drawable.food16, R.drawable.food17, R.drawable.food18, R.drawable.food19, R.drawable.food20,
            R.drawable.food21, R.drawable.food22, R.drawable.food23, R.drawable.food24, R.drawable.food25,
            R.drawable.food26, R.drawable.food27, R.drawable.food28, R.drawable.food29, R.drawable.food30,
            R.drawable.food31, R.drawable.food32, R.drawable.food33, R.drawable.food34, R.drawable.food35,
            R.drawable.food36, R.drawable.food37, R.drawable.food38, R.drawable.food39, R.drawable.food40,
            R.drawable.food41, R.drawable.food42, R.drawable.food43, R.drawable.food44, R.drawable.food45,
            R.drawable.food46, R.drawable.food47, R.drawable.food48, R.drawable.food49, R.drawable.food50};

    private static final int PAIR_POINTS = 10;
    private static final int BONUS_TIME = 3000;     // ms added to a challenge's clock for each pair of a run
    private static final int CLOSE_TIME = 1000;     // ms a missed pair stays open
    /**
     * getLevelTime multiplies this by the card count, so the 3x2 level gets 6 * 2500 = 15000 ms.
     */
    private static final int CARD_TIME = 2500;      // ms of a level's time for each card

    private static Game instance = null;

    /**
     * The restoring overload below replaces this shared instance, so holders of the earlier one
     * keep the old object.
     */
    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    /**
     * Rebuilds the game of a saved state; its board is then set with setBoardState.
     */
    public static Game getInstance(int level, int correctCnt, boolean turn, boolean largeScreen, int p1Points, int p2Points) {
        // level is kept zero-based, so getCurrentLevel returns the saved one-based number again;
        // the board and cards left are not restored here and must follow through setBoardState.
        instance = new Game();
        instance.level = level - 1;
        instance.correct_cnt = correctCnt;
        instance.turn = turn;
        instance.large_screen = largeScreen;
        instance.player1_points = p1Points;
        instance.player2_points = p2Points;
        return instance;
    }

    /**
     * Posts closeMissed on the main thread after CLOSE_TIME.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GameListener listener;
    /**
     * In mode 1 the turn passes to the other player on each miss; in other modes play never
     * changes turn.
     */
    private byte mode = 0;
    private int level = 0;
    private boolean large_screen = false;
    private Card[] board;
    private int cards_left;
    private int player1_points, player2_points;
    private boolean turn = false;
    private int correct_cnt = 0;
    /**
     * Index of the open card waiting for its partner, or -1 between tries.
     */
    private int first = -1;
    /**
     * The two indices of a missed pair still showing until closed, otherwise null.
     */
    private int[] missed = null;

    private final Runnable closeMissed = new Runnable() {
        @Override
        public void run() {
            closeMissed(false);
        }
    };

    private Game() {
    }

    public void setGameListener(GameListener listener) {
        this.listener = listener;
    }

    public void setGameMode(byte mode) {
        this.mode = mode;
    }

    public byte getGameMode() {
        return mode;
    }

    public String[] getLevels() {
        return LEVELS;
    }

    public void setGameSize(int index) {
        // Takes an index into SIZES, not a one-based level.
        level = index;
        newBoard();
    }

    public int getCurrentLevel() {
        return level + 1;
    }

    public int getRows() {
        return SIZES[level][0];
    }

    public int getColumns() {
        return SIZES[level][1];
    }

    public int getLevelTime() {
        return getRows() * getColumns() * CARD_TIME;
    }

    public boolean hasNext() {
        // On a normal screen the last index is 8, so hasNext is false there; a large screen also
        // allows index 9.
        return level < (large_screen ? SIZES.length : LEVELS.length) - 1;
    }

    public void nextLevel(boolean resetPoints) {
        level++;
        if (resetPoints) {
            resetPoints();
        }
        newBoard();
    }

    public void restartLevel() {
        resetPoints();
        newBoard();
    }

    public void clear() {
        level = 0;
        resetPoints();
        newBoard();
    }

    public Card[] getBoard() {
        if (board == null) {
            // Faces are numbered from 1 so Card.open can index FACES with image_id - 1; the
            // shuffle picks a random set of distinct faces.
            List<Integer> images = new ArrayList<Integer>();
            for (int i = 1; i <= FACES.length; i++) {
                images.add(i);
            }
            Collections.shuffle(images);
            List<Integer> cards = new ArrayList<Integer>();
            // Each chosen face goes in twice before the cards are shuffled: for 3x2, the first
            // three shuffled faces give six cards.
            for (int i = 0; i < getRows() * getColumns() / 2; i++) {
                cards.add(images.get(i));
                cards.add(images.get(i));
            }
            Collections.shuffle(cards);
            board = new Card[cards.size()];
            for (int i = 0; i < board.length; i++) {
                board[i] = new Card(cards.get(i), true);
            }
            // cards_left counts the cards not yet paired and drops by two with each match.
            cards_left = board.length;
        }
        return board;
    }

    /**
     * Meant for after the restoring getInstance; each card keeps its own removed flag.
     */
    public void setBoardState(Card[] board, int cardsLeft) {
        this.board = board;
        cards_left = cardsLeft;
    }

    public int getCardsLeft() {
        return cards_left;
    }

    public void setCardsLeft(int cardsLeft) {
        cards_left = cardsLeft;
    }

    public int getPlayer1Points() {
        return player1_points;
    }

    public int getPlayer2Points() {
        return player2_points;
    }

    public void addPlayer1Points(int points) {
        player1_points += points;
        pointsChanged();
    }

    public boolean getTurn() {
        return turn;
    }

    public int getCorrectCnt() {
        return correct_cnt;
    }

    /**
     * Plays a touch on card id: the first card of a try opens, the second makes a pair or a miss.
     */
    public void touchedCard(int id) {
        // Needs a board from getBoard or setBoardState and a listener; an id outside the board
        // throws.
        Card card = board[id];
        // Touches on paired cards, on the card already open or on a missed pair still showing are
        // ignored.
        if (card.removed || id == first || (missed != null && (missed[0] == id || missed[1] == id))) {
            return;
        }
        // A new valid touch closes a missed pair at once instead of waiting out its second.
        closeMissed(true);
        if (first < 0) {
            first = id;
            listener.onCardOpen(id);
        } else if (board[first].image_id == card.image_id) {
            board[first].removed = true;
            card.removed = true;
            listener.onPairCorrect(first, id);
            first = -1;
            if (turn) {
                player2_points += PAIR_POINTS;
            } else {
                player1_points += PAIR_POINTS;
            }
            cards_left -= 2;
            correct_cnt++;
            pointsChanged();
            // correct_cnt counts pairs in a row, so the bonus starts with the second pair of a run
            // and repeats for each one after it.
            if (correct_cnt > 1) {
                listener.onBonus(BONUS_TIME);
            }
            // The last pair finishes the level after its points and any bonus are reported.
            if (cards_left == 0) {
                listener.onLevelFinish();
            }
        } else {
            listener.onCardOpen(id);
            // The second card is shown, then both close after CLOSE_TIME unless a touch closes
            // them sooner.
            missed = new int[]{first, id};
            first = -1;
            correct_cnt = 0;
            if (mode == 1) {
                turn = !turn;
                pointsChanged();
            }
            handler.postDelayed(closeMissed, CLOSE_TIME);
        }
    }

    private void closeMissed(boolean immediately) {
        if (missed != null) {
            // Removing the posted runnable keeps a delayed close from running after an immediate
            // one; missed is cleared before the listener calls.
            handler.removeCallbacks(closeMissed);
            int[] cards = missed;
            missed = null;
            listener.onCardClose(cards[0], immediately);
            listener.onCardClose(cards[1], immediately);
        }
    }

    private void pointsChanged() {
        if (listener != null) {
            listener.onPointsChange(player1_points, player2_points, turn, cards_left);
        }
    }

    private void resetPoints() {
        player1_points = 0;
        player2_points = 0;
        turn = false;
    }

    private void newBoard() {
        // Removing a pending close keeps a miss on the old board from closing cards on the new
        // one, and board set to null makes getBoard deal again.
        handler.removeCallbacks(closeMissed);
        board = null;
        first = -1;
        missed = null;
        correct_cnt = 0;
    }

    public class Card {
        public ImageView view;
        private final int image_id;
        private boolean removed;

        /**
         * The flag is inverted: true gives a card still in play.
         */
        public Card(int imageID, boolean notRemoved) {
            image_id = imageID;
            removed = !notRemoved;
        }

        public void open() {
            // image_id is one-based, hence the minus one.
            view.setBackgroundResource(FACES[image_id - 1]);
        }

        public void close(boolean immediately) {
            view.setBackgroundResource(R.drawable.card);
        }

        /**
         * INVISIBLE hides the card but keeps its place in the layout.
         */
        public void remove() {
            removed = true;
            view.setVisibility(View.INVISIBLE);
        }

        public boolean isRemoved() {
            return removed;
        }

        public int getImageID() {
            return image_id;
        }
    }
}
