/*
 * Runs one memory-card game screen. It builds a grid of card views from the board that Game
 * supplies, passes taps to Game, and answers Game's listener callbacks by opening, closing and
 * removing cards, updating the labels, playing sounds and showing dialogs. A MyTimer counts down
 * the level time in every mode except 1, and a TimerTask ticks every 100 ms to refresh the clock
 * and to end or penalise the level. On pause the game (flags, mode, level, scores, time left,
 * remaining cards and their images) is packed into default SharedPreferences behind a flag.
 * onCreate reads it back, rebuilds Game and then shows either the result dialog or the pause
 * dialog.
 */
package com.rennenia.memory.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.dialog.PauseDialog;
import com.rennenia.memory.dialog.ResultDialog;
import com.rennenia.memory.dialog.SureDialog;
import com.rennenia.memory.logic.Game;
import com.rennenia.memory.logic.Settings;
import com.google.android.gms.ads.AdListener;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends ParentActivity implements Game.GameListener {

    /**
     * Key passed to Settings. onCreate switches it off, and onResume opens every card when
     * Settings.countingTrigger reports it set.
     */
    public static final String CHEAT_MODE_TRIGGER = "cheatModeTriggerr";

    /**
     * Created only when sound is enabled, so every play call is guarded by attentionPoolLoaded,
     * which stays false when the pool is null.
     */
    private SoundPool attentionPool;
    /**
     * Set by the load listener when any sample finishes loading, so it can turn true before both
     * sounds are ready.
     */
    protected boolean attentionPoolLoaded;
    private int attentionID, cardOpenID;
    private TextView time, text_left, text_right, val_left, val_right;
    private ImageView combo;
    private AlphaAnimation combo_animation;
    private int width, height;
    /**
     * The same Card array Game works on, indexed row * cols + col. createCard attaches each Card's
     * view.
     */
    private Game.Card[] board;
    private Game game_handler;
    private Handler ui_handler;
    private MyTimer timer;
    /**
     * SAVE_STATE is the flag that says a saved game exists; the other keys hold its parts.
     */
    private static final String SAVE_STATE = "saved_state";
    private static final String SAVE_STATE_TIME = "save_state_time";
    private static final String SAVE_STATE_GAME = "save_state_game";
    private static final String SAVE_STATE_BOARD = "save_state_board";
    /**
     * The card index is appended to this prefix, giving one image-ID entry per card still on the
     * board.
     */
    private static final String SAVE_STATE_C_ID = "save_state_idCard_";
    private static final String SAVE_STATE_BOARD_part2 = "save_state_board_part2";
    private static final String SAVE_STATE_P1 = "save_state_player1";
    private static final String SAVE_STATE_P2 = "save_state_player2";
    private SharedPreferences prefs = null;
    /**
     * save_the_state is cleared before every deliberate finish(), so onPause does not save a game
     * the player is leaving.
     */
    private boolean level_finished, save_the_state;
    /**
     * Used in milliseconds both as the delay before a matched pair is removed and as the point
     * below which the timer counts as run out.
     */
    private static final int OPEN_TIME = 300;
    private Typeface font;
    /**
     * The last negative whole second at which mode 0 took away a point. Its start value of 1 can
     * never equal a negative second.
     */
    private int last_minus_point = 1;
    /**
     * 0, 1 or 2, read from Game or from saved state. It picks the labels, whether a countdown runs
     * and which score slot is written.
     */
    private byte mode = 0;
    private Scores scores_repo;
    private boolean win = false;
    private SureDialog.SureDialogListener sureListener;
    private PauseDialog.PauseDialogListener pauseListener;
    boolean ru, es;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        save_the_state = true;
        scores_repo = Scores.getInstance(getApplicationContext());
        ui_handler = new Handler();
        timer = new MyTimer();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A saved game takes priority over the Game instance. Any failure while restoring sends
        // the player back to mode selection.
        if (prefs.getBoolean(SAVE_STATE, false)) {
            try {
                restoreGameState();
            } catch (Exception e) {
                exitGame();
                return;
            }
            // The flag is cleared right after reading, so a later launch does not restore the same
            // state again.
            prefs.edit().putBoolean(SAVE_STATE, false).commit();
            initViews();
            // initViews has just created fresh views, so each card restored as removed has remove
            // called on it to match the saved board.
            for (Game.Card card : board) {
                if (card.isRemoved())
                    card.remove();
            }
            // onLevelFinish recomputes win from cards left, so cards left is forced to 0 or 1 to
            // reproduce the saved result.
            if (level_finished) {
                timer.stop();
                if (win) game_handler.setCardsLeft(0);
                else game_handler.setCardsLeft(1);
                onLevelFinish();
            } else {
                // An unfinished restored game always opens paused; restoreGameState already
                // started and froze its timer.
                pauseGame();
            }
        } else {
            Log.i("SAVE_STATE", "No_State_to_read");
            // Fresh start: the board and mode come from the current Game instance, which this
            // activity registers itself with as listener.
            game_handler = Game.getInstance();
            game_handler.setGameListener(this);
            board = game_handler.getBoard();
            mode = game_handler.getGameMode();
            initViews();
            // Mode 1 never starts the timer. isRunning is still true because the timer is neither
            // stopped nor paused, so taps are accepted.
            if (mode != 1)
                timer.start(game_handler.getLevelTime());
        }

        if (!Settings.isMute(this) && Settings.isSoundFXOn(this)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Up to three sounds can play at once. Both samples load asynchronously.
            attentionPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            attentionPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    attentionPoolLoaded = true;
                }
            });
            attentionID = attentionPool.load(this, R.raw.thecorrectanswer, 1);
            cardOpenID = attentionPool.load(this, R.raw.click, 1);
        }

        Settings.setCountingTriggerOn(getApplicationContext(), CHEAT_MODE_TRIGGER, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Resume", "MSG");
        save_the_state = true;
        // When the trigger is set it is switched off and every card is opened.
        if (Settings.countingTrigger(getApplicationContext(), CHEAT_MODE_TRIGGER, 0)) {
            Log.i("Cheat MODE", "MSG");
            Settings.setCountingTriggerOn(getApplicationContext(), CHEAT_MODE_TRIGGER, false);
            openAll();
        }
        // While the activity is live no saved state is needed; the next onPause writes it again.
        prefs.edit().putBoolean(SAVE_STATE, false).commit();
        Log.i("SAVE_STATE", "State_clear_on_resume");
    }

    @Override
    protected void onPause() {
        Log.i("SAVE_STATE", "save_State_on_pause");
        if (save_the_state) {
            saveGameState();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the tick thread, frees the sounds, closes the static dialogs and drops any saved
        // state.
        timer.stop();
        if (attentionPool != null)
            attentionPool.release();
        PauseDialog.close();
        ResultDialog.close();
        if (prefs.getBoolean(SAVE_STATE, false)) {
            prefs.edit().putBoolean(SAVE_STATE, false).commit();
            Log.i("SAVE_STATE", "State_clear_on_destroy");
        } else Log.i("SAVE_STATE", "no_State_to_clear_on_destroy");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A timer that is not stopped (paused, running, or never started in mode 1) leads to the
        // pause dialog. After a finished level, a mode 2 win with more levels ahead asks for
        // confirmation, and any other finished level exits.
        if (!timer.isStopped())
            pauseGame();
        else if (mode == 2 && win && game_handler.hasNext())
            SureDialog.show(GameActivity.this, sureListener);
        else if (level_finished) {
            exitGame();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus, for example to a system dialog, pauses a game that is still in progress.
        if (!hasFocus) {
            if (!timer.isStopped())
                pauseGame();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void initViews() {
        // Russian locales keep the default typeface, so the custom font is applied only to the
        // other locales.
        font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
        ru = getResources().getConfiguration().locale.toString().contains("ru");
        es = getResources().getConfiguration().locale.toString().contains("es");
        time = (TextView) findViewById(R.id.text3_1); //timer
        if (!ru)
            time.setTypeface(font);
        // The clock is hidden in mode 1, which has no countdown.
        time.setVisibility(mode != 1 ? View.VISIBLE : View.INVISIBLE);

        text_left = (TextView) findViewById(R.id.text1_1); //text left
        text_right = (TextView) findViewById(R.id.text1_2); //text right

        val_left = (TextView) findViewById(R.id.text2_1); //value left
        val_right = (TextView) findViewById(R.id.text2_2); //value right
        if (!ru) {
            text_left.setTypeface(font);
            text_right.setTypeface(font);
            val_left.setTypeface(font);
            val_right.setTypeface(font);
        }

        pauseListener = new PauseDialog.PauseDialogListener() {

            @Override
            public void onResumeClicked() {
                resumeGame();
            }

            @Override
            public void onExitClicked() {
                // Mode 2 confirms the exit through SureDialog. Mode 0 first stores the current
                // points as that level's best if they beat it, but only mid-level, because
                // onLevelFinish already saved them otherwise.
                if (mode == 2)
                    SureDialog.show(GameActivity.this, sureListener);
                else {
                    if (mode == 0 && !level_finished) {
                        int pts = game_handler.getPlayer1Points();
                        int lvl = game_handler.getCurrentLevel();
                        int top = scores_repo.getScore(lvl);
                        if (top < pts) scores_repo.updateScore(lvl, pts);
                    }
                    exitGame();
                }
            }
        };

        sureListener = new SureDialog.SureDialogListener() {
            @Override
            public void onYesClicked() {
                // On a confirmed exit the mode 2 score goes to slot 0 only mid-level; a finished
                // level was scored in onLevelFinish.
                if (!level_finished && mode == 2) {
                    int pts = game_handler.getPlayer1Points();
                    int top = scores_repo.getScore(0);
                    if (top < pts) scores_repo.updateScore(0, pts);
                }
                exitGame();
                PauseDialog.close();
            }

            @Override
            public void onNoClicked() {

            }
        };

        Resources res = getResources();
        // An opacity of 1 to 1 changes nothing visible. The animation acts only as a 500 ms timer
        // whose start and end show and then hide the combo image.
        combo_animation = new AlphaAnimation(1, 1);
        combo_animation.setDuration(500);
        combo_animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                combo.setVisibility(View.VISIBLE);
                combo.invalidate();
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation a) {
                combo.setVisibility(View.INVISIBLE);
                combo.invalidate();
            }
        });
        combo = (ImageView) findViewById(R.id.combo_image);
        // Mode 0 shows points on the left and cards left on the right. Mode 1 shows both players'
        // points. Mode 2 swaps mode 0's order and uses another combo image.
        if (mode == 0) {
            text_left.setText(res.getString(R.string.text_points) + " ");
            text_right.setText(res.getString(R.string.text_cards_left) + " ");
            val_left.setText(game_handler.getPlayer1Points() + " ");
            val_right.setText(game_handler.getCardsLeft() + " ");
            combo.setImageResource(R.drawable.combo);
            time.setText(timer.getTimeLeft());
            time.invalidate();
        } else if (mode == 1) {
            text_left.setText(res.getString(R.string.text_player1) + " ");
            text_right.setText(res.getString(R.string.text_player2) + " ");
            val_left.setText(game_handler.getPlayer1Points() + " ");
            val_right.setText(game_handler.getPlayer2Points() + " ");
            // Called here to colour the side whose turn it is at start-up.
            onPointsChange(game_handler.getPlayer1Points(), game_handler.getPlayer2Points(), game_handler.getTurn(), game_handler.getCardsLeft());
            combo.setImageResource(R.drawable.combo);
        } else {
            text_left.setText(res.getString(R.string.text_cards_left) + " ");
            text_right.setText(res.getString(R.string.text_points) + " ");
            val_left.setText(game_handler.getCardsLeft() + " ");
            val_right.setText(game_handler.getPlayer1Points() + " ");
            combo.setImageResource(R.drawable.combo_2);
            time.setText(timer.getTimeLeft());
            time.invalidate();
        }
        createBoard();
    }

    private void pauseGame() {
        // A timer that was never started, as in mode 1, is left alone, but the pause dialog still
        // appears.
        if (timer.isRunning())
            timer.pause();
        PauseDialog.show(GameActivity.this, pauseListener);
    }

    private void resumeGame() {
        if (timer.isPaused())
            timer.resume();
        PauseDialog.close();
    }

    private void stopGame() {
        if (timer.isRunning())
            timer.stop();
    }

    /**
     * Clears Game and turns off state saving before moving to mode selection, so neither this game
     * nor a restored copy lingers.
     */
    private void exitGame() {
        timer.stop();
        game_handler.clear();
        save_the_state = false;
        startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
        stop_sound = false;
        finish();
    }

    private void createBoard() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int rows = game_handler.getRows();
        final int cols = game_handler.getColumns();
        if (rows > 0 && cols > 0) {
            // Width splits the screen width minus 20 px over the columns, and height splits 68% of
            // the screen height over the rows. For example, 1080×1920 with 4 columns and 5 rows
            // gives 265 and 1305 / 5 = 261.
            width = (displaymetrics.widthPixels - 20) / cols;
            height = (int) (displaymetrics.heightPixels * 0.68f) / rows;
            // On boards under 35 cells the longer side is cut to a 10:13 width-to-height ratio. In
            // the example, 265 * 65 > 261 * 50, so width becomes (int)(261 * 0.7692308) = 200.
            if (rows * cols < 35) { //keep the card aspect ratio on smaller boards
                if (width * 65 > height * 50)
                    width = (int) (height * 0.7692308f);
                else height = (int) (width * 1.3f);
            }
            TableLayout tl = (TableLayout) findViewById(R.id.game_board_grid);
            for (int i = 0; i < rows; i++)
                tl.addView(createRow(i, rows, cols));
        }
    }

    private TableRow createRow(int y, int rows, int cols) {
        TableRow row = new TableRow(getApplicationContext());
        row.setHorizontalGravity(Gravity.CENTER);
        for (int x = 0; x < cols; x++) {
            // Cards are numbered row by row. With 4 columns, row 2 column 1 gets index 9.
            View card = createCard(y * cols + x);
            row.addView(card);
            // Size is set after addView because the row provides the layout params when the view
            // is added.
            card.getLayoutParams().height = height;
            card.getLayoutParams().width = width;
        }
        return row;
    }

    private View createCard(int id) {
        board[id].view = new ImageView(getApplicationContext());
        board[id].view.setBackgroundResource(R.drawable.card);
        // The view ID equals the board index, which the click listener hands to Game.touchedCard.
        board[id].view.setId(id);
        board[id].view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the timer is paused or stopped.
                if (timer.isRunning())
                    game_handler.touchedCard(v.getId());
            }
        });
        return board[id].view;
    }

    @Override
    public void onCardOpen(int card_id) {
        board[card_id].open();
        if (attentionPoolLoaded)
            attentionPool.play(cardOpenID, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    @Override
    public void onCardClose(int card_id, boolean immediately) {
        board[card_id].close(immediately);
    }

    @Override
    public void onPairCorrect(final int first_card_id, final int second_card_id) {
        // The second card is shown and both sounds play. Removal waits OPEN_TIME ms so the player
        // sees the matching pair.
        onCardOpen(second_card_id);
        if (attentionPoolLoaded)
            attentionPool.play(attentionID, 1.0f, 1.0f, 1, 0, 1.0f);
        ui_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                board[first_card_id].remove();
                board[second_card_id].remove();
            }
        }, OPEN_TIME);
    }

    @Override
    public void onBonus(int bonus_delta) {
        // Only mode 2 turns the bonus into extra clock time, in milliseconds added to the end
        // time; every mode shows the combo image.
        if (mode == 2) {
            timer.changeTimeMillis(bonus_delta);
            time.setText(timer.getTimeLeft());
            time.invalidate();
        }
        combo.startAnimation(combo_animation);
    }

    @Override
    public void onPointsChange(int player1_pts, int player2_pts, boolean turn, int cards_left) {
        if (mode == 1) {
            // turn false marks player 1 in red and player 2 in black; true reverses the colours.
            if (!turn) {
                text_left.setTextColor(Color.RED);
                val_left.setTextColor(Color.RED);
                text_right.setTextColor(Color.BLACK);
                val_right.setTextColor(Color.BLACK);
            } else {
                text_left.setTextColor(Color.BLACK);
                val_left.setTextColor(Color.BLACK);
                text_right.setTextColor(Color.RED);
                val_right.setTextColor(Color.RED);
            }
            val_left.setText(player1_pts + " ");
            val_right.setText(player2_pts + " ");
        } else if (mode == 0) {
            val_left.setText(player1_pts + " ");
            val_right.setText(cards_left + " ");
        } else {
            val_right.setText(player1_pts + " ");
            val_left.setText(cards_left + " ");
        }
    }

    @Override
    public void onLevelFinish() {
        stopGame();
        level_finished = true;
        // win means no cards remain, so a run-out level counts as lost.
        win = game_handler.getCardsLeft() == 0;
        // The bonus is the whole seconds left, truncated toward zero. For example, 12,750 ms gives
        // 12, and −2,500 ms gives −2.
        int bonus = timer.getTimeLeftVal() / 1000;
        String timeLeft = timer.getTimeLeft();
        ResultDialog.show(GameActivity.this, bonus, timeLeft,
                new ResultDialog.ResultDialogListener() {

                    @Override
                    public boolean interstitial(final AdListener adListener) {
                        return false;
                    }

                    @Override
                    public void onReplayClicked() {
                        // After a mode 2 win, replaying goes through the exit confirmation.
                        // Otherwise the level is restarted and a new instance of this activity is
                        // launched, with state saving off so it starts from Game rather than from
                        // preferences.
                        if (mode == 2 && win)
                            SureDialog.show(GameActivity.this, sureListener);
                        else {
                            game_handler.restartLevel();
                            save_the_state = false;
                            startActivity(new Intent(getApplicationContext(),
                                            GameActivity.class)
                            );
                            stop_sound = false;
                            finish();
                        }
                    }

                    @Override
                    public void onNextClicked() {
                        // Advances Game, passing whether the mode is other than 2, then relaunches
                        // this activity for the new level.
                        game_handler.nextLevel(mode != 2);
                        save_the_state = false;
                        startActivity(new Intent(getApplicationContext(),
                                        GameActivity.class)
                        );
                        stop_sound = false;
                        finish();
                    }

                    @Override
                    public void onExitClicked() {
                        if (mode == 2 && win && game_handler.hasNext())
                            SureDialog.show(GameActivity.this, sureListener);
                        else
                            exitGame();
                    }
                });

        // Mode 2 keeps one best score in slot 0 from raw points. Mode 0 keeps a best score per
        // level that includes the time bonus. Mode 1 stores nothing.
        if (mode == 2) {
            int pts = game_handler.getPlayer1Points();
            int top = scores_repo.getScore(0);
            if (top < pts) scores_repo.updateScore(0, pts);
        } else if (mode == 0) {
            int pts = game_handler.getPlayer1Points() + bonus;
            int lvl = game_handler.getCurrentLevel();
            int top = scores_repo.getScore(lvl);
            if (top < pts) scores_repo.updateScore(lvl, pts);
        }
    }

    @Override
    public void onShowToast(int imageID, int textID) {

    }

    /**
     * Runs on the java.util.Timer thread every 100 ms. All view work is posted to the UI thread.
     */
    private class Task extends TimerTask {
        @Override
        public void run() {
            GameActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (timer.isRunning()) {
                        time.setText(timer.getTimeLeft());
                        time.invalidate();
                        int t_m = timer.getTimeLeftVal();
                        // Below OPEN_TIME ms, mode 2 ends the level, and the stop call inside
                        // onLevelFinish keeps later ticks out. Mode 0 keeps counting into negative
                        // time.
                        if (t_m < OPEN_TIME) {
                            if (mode == 2)
                                onLevelFinish();
                            else if (mode == 0) {
                                t_m /= 1000;
                                // Integer division maps −999 ms to 0, so the first penalty falls
                                // at −10 s, then at −20 s, and so on. last_minus_point blocks
                                // repeats from the ten ticks within the same second.
                                if (t_m < 0 && last_minus_point != t_m && t_m % 10 == 0) {
                                    game_handler.addPlayer1Points(-1);
                                    last_minus_point = t_m;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens every card, including removed ones, without notifying Game.
     */
    private void openAll() {
        for (Game.Card c : board)
            c.open();
    }

    private void saveGameState() {
        // Written on every onPause when saving is enabled, and read back by restoreGameState in
        // onCreate.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(SAVE_STATE, true);
        final int curr = game_handler.getCurrentLevel();
        int game_state = 0;
        // Packing: bit 0 is win, bit 1 is level_finished, bit 2 is turn, bits 3–4 are mode, bits 5
        // up are the level, bits 9 up are the correct count and bits 17 up are last_minus_point.
        // For example, win, finished, mode 2, level 3, count 4 and value 1 give 1 + 2 + 16 + 96 +
        // 2048 + 131072 = 133235.
        game_state |= (win ? 1 : 0);
        game_state |= ((level_finished ? 1 : 0) << 1);
        game_state |= ((game_handler.getTurn() ? 1 : 0) << 2);
        game_state |= (mode << 3);
        game_state |= (curr << 5);
        game_state |= (game_handler.getCorrectCnt() << 9);
        game_state |= (last_minus_point << (9 + 8));
        edit.putInt(SAVE_STATE_GAME, game_state);
        edit.putInt(SAVE_STATE_P1, game_handler.getPlayer1Points());
        edit.putInt(SAVE_STATE_P2, game_handler.getPlayer2Points());
        edit.putInt(SAVE_STATE_TIME, timer.getTimeLeftVal());
        Log.i("SAVE_STATE", "saving_time:" + timer.getTimeLeftVal());
        // Levels above 8 use two longs: bit i of the first marks card i (0–62), and bit i of the
        // second marks card 63 + i. Only cards still present get their image ID stored.
        if (curr > 8) {
            long board_state_1 = 0, board_state_2 = 0;
            long mask = 1;
            for (int i = 0, j = 63; i < 63; i++, j++, mask <<= 1) {
                if (!board[i].isRemoved()) {
                    board_state_1 |= mask;
                    edit.putInt(SAVE_STATE_C_ID + i, board[i].getImageID());
                }
                if (j < board.length) {
                    if (!board[j].isRemoved()) {
                        board_state_2 |= mask;
                        edit.putInt(SAVE_STATE_C_ID + j, board[j].getImageID());
                    }
                }
            }
            edit.putLong(SAVE_STATE_BOARD, board_state_1);
            edit.putLong(SAVE_STATE_BOARD_part2, board_state_2);
        } else {
            // For smaller levels a single long holds one bit per card, card i at bit i.
            long board_state = 0;
            long mask = 1;
            for (int i = 0; i < board.length; i++, mask <<= 1) {
                if (!board[i].isRemoved()) {
                    board_state |= mask;
                    edit.putInt(SAVE_STATE_C_ID + i, board[i].getImageID());
                }
            }
            edit.putLong(SAVE_STATE_BOARD, board_state);
        }
        edit.commit();
    }

    private void restoreGameState() {
        // Fields are peeled off from the highest one down, each shifted out and then subtracted.
        // For example, 133235 yields 1, then 4, 3, 2, turn 0, finished 1 and win 1, the reverse of
        // the packing.
        int game_state = prefs.getInt(SAVE_STATE_GAME, -1), temp;
        final int p1_points = prefs.getInt(SAVE_STATE_P1, -1);
        final int p2_points = prefs.getInt(SAVE_STATE_P2, -1);
        final int time = prefs.getInt(SAVE_STATE_TIME, 0);
        last_minus_point = game_state >> (9 + 8);
        game_state -= (last_minus_point << (9 + 8));
        final int correct_cnt = game_state >> 9;
        game_state -= (correct_cnt << 9);
        final int curr = game_state >> 5;
        game_state -= (curr << 5);
        this.mode = (byte) (game_state >> 3);
        game_state -= (mode << 3);
        final boolean turn = ((temp = (game_state >> 2)) == 1);
        game_state -= (temp << 2);
        level_finished = ((temp = (game_state >> 1)) == 1);
        game_state -= (temp << 1);
        win = game_state == 1;
        // Game is rebuilt from the unpacked values and screen size rather than taken from the live
        // instance.
        final boolean large_screen = largeScreen();
        game_handler = Game.getInstance(curr, correct_cnt, turn, large_screen, p1_points, p2_points);
        game_handler.setGameMode(mode);
        game_handler.setGameListener(this);
        // A cancelled java.util.Timer cannot be rescheduled, so the timer is replaced. Except in
        // mode 1 it is started with the saved time and paused at once, freezing time_left for the
        // pause dialog.
        timer.stop();
        timer = new MyTimer();
        if (mode != 1) {
            timer.start(time);
            timer.pause();
        }
        Log.i("SAVE_STATE", "restoring_time:" + time);
        int rows = game_handler.getRows();
        int cols = game_handler.getColumns();
        board = new Game.Card[rows * cols];
        boolean not_removed;
        int cards_left_cnt = 0, im_id = 0;
        // Must use the same split at level 8 and the same bit layout as saveGameState.
        if (curr > 8) {
            long board_state_1 = prefs.getLong(SAVE_STATE_BOARD, 0);
            long board_state_2 = prefs.getLong(SAVE_STATE_BOARD_part2, 0);
            long mask = 1;
            for (int i = 0, j = 63; i < 63; i++, j++, mask <<= 1) {
                // A clear bit rebuilds the card as removed with image ID 0. Set bits are counted
                // into cards_left_cnt, which Game receives together with the board.
                not_removed = (board_state_1 & mask) > 0;
                if (not_removed) {
                    ++cards_left_cnt;
                    im_id = prefs.getInt(SAVE_STATE_C_ID + i, 0);
                } else {
                    im_id = 0;
                }
                board[i] = game_handler.new Card(im_id, not_removed);
                if (j < board.length) {
                    not_removed = (board_state_2 & mask) > 0;
                    if (not_removed) {
                        ++cards_left_cnt;
                        im_id = prefs.getInt(SAVE_STATE_C_ID + j, 0);
                    } else {
                        im_id = 0;
                    }
                    board[j] = game_handler.new Card(im_id, not_removed);
                }
            }
        } else {
            long board_state = prefs.getLong(SAVE_STATE_BOARD, 0);
            long mask = 1;
            for (int i = 0; i < rows * cols; i++, mask <<= 1) {
                not_removed = (board_state & mask) > 0;
                if (not_removed) {
                    ++cards_left_cnt;
                    im_id = prefs.getInt(SAVE_STATE_C_ID + i, 0);
                } else {
                    im_id = 0;
                }
                board[i] = game_handler.new Card(im_id, not_removed);
            }
        }
        game_handler.setBoardState(board, cards_left_cnt);
    }

    /**
     * Reads screenLayout through reflection. Large and xlarge size classes return true, and any
     * failure returns false.
     */
    private boolean largeScreen() {
        int screenType;
        boolean large = false;
        final Configuration conf = getResources().getConfiguration();
        try {
            final Field field = conf.getClass().getDeclaredField("screenLayout");
            screenType = field.getInt(conf) & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenType == Configuration.SCREENLAYOUT_SIZE_LARGE || screenType == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                large = true;
        } catch (Exception ignore) {
        }
        return large;
    }

    /**
     * Counts down against a wall-clock end_time. While paused or stopped it reports the frozen
     * time_left instead. start works once per instance, and stop is final.
     */
    class MyTimer {
        /**
         * time_left is valid only while paused or stopped.
         */
        private long end_time = 0, time_left;
        private Timer inside_timer = new Timer();
        private boolean started = false, paused = false, stopped = false;

        public MyTimer() {

        }

        private void start(int time_amount_millis) {
            if (!started) {
                started = true;
                paused = false;
                end_time = System.currentTimeMillis() + time_amount_millis;
                // Ticks start at once and keep firing while paused. Task checks isRunning before
                // doing anything.
                inside_timer.scheduleAtFixedRate(new Task(), 0, 100);
            }
        }

        private void pause() {
            // Does nothing before start, so a mode 1 timer can never be paused.
            if (isStarted() && !paused) {
                time_left = getTimeLeftVal();
                paused = true;
                Log.i("TIMER_", "pause_time_left: " + time_left);
            }
        }

        private void stop() {
            // Freezes the remaining time first so getTimeLeft still reports it after stopping.
            time_left = getTimeLeftVal();
            stopped = true;
            inside_timer.cancel();
            inside_timer.purge();
        }

        private void resume() {
            if (paused) {
                // Pushes the end time forward by the paused duration. For example, pausing at
                // 30,000 ms left and resuming sets end_time to now + 30,000.
                end_time = System.currentTimeMillis() + time_left;
                paused = false;
            }
        }

        /**
         * Shifts only end_time, so a change made while paused or stopped is lost when time_left is
         * reported.
         */
        private void changeTimeMillis(int time_delta) {
            end_time += time_delta;
        }

        /**
         * Formats the time as mm:ss and keeps a minus sign once time goes negative. For example,
         * 125,000 ms gives "02:05", −5,000 ms gives "-00:05" and −75,500 ms gives "-01:15".
         */
        public String getTimeLeft() {
            long time;
            if (!paused && !stopped) {
                time = end_time - System.currentTimeMillis();
            } else {
                time = time_left;
            }
            // Java's truncating division and remainder keep minutes and seconds with the same
            // sign, so the seconds text takes their absolute value.
            int seconds = (int) (time / 1000);
            int minutes = seconds / 60;
            String sec;
            seconds = seconds % 60;
            if (seconds > 9) {
                sec = "" + seconds;
            } else if (seconds >= 0) {
                sec = "0" + seconds;
            } else if (seconds > -10) {
                sec = "0" + seconds * -1;
            } else {
                sec = "" + seconds * -1;
            }
            // Less than a minute below zero has minutes 0 but negative seconds, so that case falls
            // through to the "-0" branch.
            String time_stamp = minutes > 9 ? "" + minutes :
                    minutes > 0 ? "0" + minutes :
                            minutes == 0 && seconds >= 0 ? "0" + minutes :
                                    minutes > -10 ? "-0" + minutes * -1 : "" + minutes;
            return time_stamp + ":" + sec;
        }

        public int getTimeLeftVal() {
            // The millisecond value behind getTimeLeft, used for the run-out check, the bonus and
            // the saved time.
            return !paused && !stopped ? (int) (end_time - System.currentTimeMillis()) : (int) time_left;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * True before start as well, which lets mode 1 accept taps without a countdown.
         */
        public boolean isRunning() {
            return !stopped && !paused;
        }
    }

}
