/*
 * Builds the end-of-level dialog from the shared Game state and passes Exit, Replay and Next
 * clicks to a ResultDialogListener. Like the pause dialog, it is held in a static instance, so
 * show is ignored until close runs. Four result text views are filled by game mode: single player
 * shows points and time, two players show both scores and the outcome, and challenge shows level,
 * time and total. The result image depends only on whether any cards are left.
 */
package com.rennenia.memory.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.logic.Game;
import com.google.android.gms.ads.AdListener;

public class ResultDialog extends ParentDialog implements OnClickListener {


	public interface ResultDialogListener {
		void onNextClicked();
		void onReplayClicked();
		void onExitClicked();

		boolean interstitial(AdListener adListener);
	}

	private static ResultDialog instance = null;
	private ResultDialogListener listener;
	private boolean interstitial;
	/**
	 * Result lines in layout order res_text1 to res_text4; each mode decides which of them are
	 * filled or hidden.
	 */
	private TextView[] resTxt;

	public static void show(Context context, int secondsFine, String timeLeft, ResultDialogListener listener) {
		if (instance == null) {
			instance = new ResultDialog(context,secondsFine, timeLeft, listener);
			instance.interstitial = false;
			instance.show();
		}
	}

	public static void close() {
		if (instance != null) {
			instance.dismiss();
			instance = null;
		}
	}

	private ResultDialog(Context context, int secondsFine, String timeLeft, ResultDialogListener listener) {
		super(context);

		Window window = this.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_result);
		setCancelable(false);

		this.listener = listener;

		initViews(context, secondsFine, timeLeft);
	}

	private void initViews(Context context, int secondsFine, String timeLeft) {

		final Game game = Game.getInstance();

		resTxt = new TextView[]{
				(TextView) findViewById(R.id.res_text1),
				(TextView) findViewById(R.id.res_text2),
				(TextView) findViewById(R.id.res_text3),
				(TextView) findViewById(R.id.res_text4)
		};

		final Button[] buttons = new Button[]{
				(Button) findViewById(R.id.button_res_exit),
				(Button) findViewById(R.id.button_res_reverse),
				(Button) findViewById(R.id.button_res_next)
		};

		buttons[0].setOnClickListener(this);
		buttons[1].setOnClickListener(this);
		// Next is only wired up when the game reports another level; otherwise it is removed from
		// the layout.
		if (game.hasNext()) {
			buttons[2].setOnClickListener(this);
		} else {
			buttons[2].setVisibility(View.GONE);
		}

		// 0 = single player, 1 = two players, 2 = challenge
		switch (game.getGameMode()) {
		case 0:
			initSingleMode(context, game, secondsFine, timeLeft);
			break;

		case 1:
			initCoupleMode(context, game);
			break;

		case 2:
			initChallengeMode(context, game, timeLeft);
			break;
		}

		((ImageView) findViewById(R.id.result_image))
				.setImageResource(game.getCardsLeft() == 0 ? R.drawable.complete : R.drawable.failed);

		// The custom font is applied to all four texts and all three buttons only when the locale
		// allows it.
		if (validLangForFont()) {
			for (TextView v : resTxt) {
				v.setTypeface(font);
			}
			for (Button v : buttons) {
				v.setTypeface(font);
			}
		}
	}
	
	private void initSingleMode(Context context, Game game,
			int secondsFine, String timeLeft) {
		// Shown points include the time bonus: 120 game points with secondsFine 30 display as the
		// points label followed by 150.
		resTxt[0].setText(context.getString(R.string.text_points) + " " +
				(game.getPlayer1Points() + secondsFine) + " ");
		resTxt[1].setVisibility(View.INVISIBLE);
		resTxt[2].setText(context.getString(R.string.text_time) + " " +
				timeLeft + " ");
		resTxt[3].setVisibility(View.INVISIBLE);
	}
	
	private void initCoupleMode(Context context, Game game) {
		
		int p1 = game.getPlayer1Points();
		int p2 = game.getPlayer2Points();
		
		resTxt[0].setText(context.getString(R.string.text_player1) + " "+ p1 + " ");
		resTxt[1].setText(context.getString(R.string.text_player2) + " "+ p2 + " ");
		
		// Equal points give the draw string. With p1 5 and p2 3, the text reads the player 1 label
		// followed by the win string.
		String s = (p1 == p2) ?
				context.getString(R.string.text_draw) :
				((p1 > p2 ? (context.getString(R.string.text_player1) + " ")
						: (context.getString(R.string.text_player2) + " "))
				+ context.getString(R.string.text_win)) + " ";
		
		resTxt[3].setText(s + " ");
		resTxt[2].setVisibility(View.INVISIBLE);
	}
	
	private void initChallengeMode(Context context, Game game, String timeLeft) {

		// An unfinished challenge level hides Next even when another level exists, and the last
		// line shows the go string with the current level plus one. On the final level that line
		// is hidden instead. A completed level leaves the last line as the layout defines it.
		if (game.getCardsLeft() != 0) {
			
			//Level not completed.
			findViewById(R.id.button_res_next).setVisibility(View.GONE);
			if (game.hasNext()) {
				resTxt[3].setText(context.getString(R.string.text_go)+ " " +
						(game.getCurrentLevel()+1)+ " ");
			}
			else {
				resTxt[3].setVisibility(View.INVISIBLE);
			}
		}
		
		resTxt[0].setText(context.getString(R.string.text_level)+ " "
				+game.getCurrentLevel() + " ");
		resTxt[1].setText(context.getString(R.string.text_time)+ " " +timeLeft + " ");							
		resTxt[2].setText(context.getString(R.string.text_total)+ " " +
				(game.getPlayer1Points()) + " ");
	}

	/**
	 * Clicks only notify the listener; the dialog stays up until close() runs.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			switch (v.getId()) {
			case R.id.button_res_exit:
				listener.onExitClicked();
				break;
			case R.id.button_res_reverse:
				listener.onReplayClicked();
				break;
			case R.id.button_res_next:
				listener.onNextClicked();
				break;
			}
		}
	}
}
