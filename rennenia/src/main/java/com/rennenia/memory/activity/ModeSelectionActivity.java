/*
 * Lets the player pick a game mode and level, then starts GameActivity. A ViewFlipper shows mode
 * buttons first; single and multi set Game's mode and flip to a level grid, while challenge starts
 * at once with size 0. Scores shown are index 0 beside the mode list, position+1 under each grid
 * level in single mode, and index 10 for the 10x10 button on large screens. Back from the grid
 * flips to the mode list; back from the mode list opens MainActivity.
 */
package com.rennenia.memory.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.db.Scores;
import com.rennenia.memory.logic.Game;

import java.lang.reflect.Field;

public class ModeSelectionActivity extends ParentActivity {

	/**
	 * Must hold entries at 0, at position+1 for each level, and at 10 when the large-screen button
	 * is shown.
	 */
	private int[] scores;
	/**
	 * 0 after the single button, 1 after the multi button; the adapter reads it to show or hide
	 * per-level scores.
	 */
	private byte mode = 0;

	ViewFlipper flipper;

	private TextView[] hi_scores;
	private GridViewAdapter adapter;
	private String[] levels;
	private Game game_handler;

	boolean ru;
	private Typeface font;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_selection);

		scores = Scores.getInstance(getApplicationContext()).getScores();

		game_handler = Game.getInstance();
		levels = game_handler.getLevels();
		// Level names are read before the shared Game is cleared each time this screen is created.
		game_handler.clear();

		initViews();

	}

	@Override
	public void onBackPressed() {
		if (flipper.getDisplayedChild() == 1)
			flipper.showPrevious();
		else {
			stop_sound = false;
			startActivity(new Intent(getApplicationContext(),
					MainActivity.class));
			finish();
		}
	}

	private void initViews() {

		ru = getResources().getConfiguration().locale.toString()
				.contains("ru");
		font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");

		flipper = (ViewFlipper) findViewById(R.id.mode_selection_flipper);

		findViewById(R.id.layout_mode_list_singleButton)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						game_handler.setGameMode((byte) 0);
						mode = 0;

						if (largeScreen()) {

							findViewById(R.id.large_level_text).setVisibility(View.VISIBLE);
						}
						// Makes the grid rebuild its cells for the new mode before the flip
						// reveals them.
						adapter.notifyDataSetChanged();

						flipper.showNext();
					}
				});
		if (!ru)
			((Button) findViewById(R.id.layout_mode_list_singleButton))
					.setTypeface(font);

		TextView textSCORE = (TextView) findViewById(R.id.textScore);
		if (!ru)
			textSCORE.setTypeface(font);
		textSCORE.setText("HI: " + scores[0] + " ");

		hi_scores = new TextView[levels.length];

		findViewById(R.id.button_help)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								HelpActivity.class));
						stop_sound = false;
						finish();
					}
				});
		if (!ru)
			((Button) findViewById(R.id.button_help)).setTypeface(font);

		findViewById(R.id.layout_mode_list_multiButton)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						game_handler.setGameMode((byte) 1);
						mode = 1;

						adapter.notifyDataSetChanged();
						if (largeScreen()) {
							findViewById(R.id.large_level_text).setVisibility(View.INVISIBLE);
						}

						flipper.showNext();
					}
				});
		if (!ru)
			((Button) findViewById(R.id.layout_mode_list_multiButton))
					.setTypeface(font);

		findViewById(R.id.layout_mode_list_challengeButton)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						game_handler.setGameMode((byte) 2);

						startGame(0);
					}
				});
		if (!ru)
			((Button) findViewById(R.id.layout_mode_list_challengeButton))
					.setTypeface(font);

		GridView grid_view = (GridView) findViewById(R.id.level_select_grid);
		grid_view.setAdapter(adapter = new GridViewAdapter());

		if (largeScreen()) {
			Button bt = (Button) findViewById(R.id.large_level_button);
			if (!ru)
				bt.setTypeface(font);

			bt.setText("10x10");
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes game size 9 to startGame.
					startGame(9);
				}
			});

			// mode is still 0 during initViews, so this text is always filled at setup; the single
			// and multi clicks later only change its visibility.
			if (mode == 0) {
				textSCORE = (TextView) findViewById(R.id.large_level_text);

				if (!ru)
					textSCORE.setTypeface(font);

				textSCORE.setText("HI:" + scores[10] + " ");
			}

		}

		checkChristmas();
	}

	/**
	 * Writes saved_state as false with a synchronous commit, then starts GameActivity and sets the
	 * size on the shared Game before finishing.
	 */
	private void startGame(int gameSize) {

		PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean("saved_state", false).commit();

		startActivity(new Intent(getApplicationContext(), GameActivity.class));
		stop_sound = false;
		game_handler.setGameSize(gameSize);
		finish();
	}

	/**
	 * Reads Configuration.screenLayout by reflection and masks the size bits; large and xlarge
	 * count, and any reflection failure gives false.
	 */
	private boolean largeScreen() {

		boolean res = false;

		Configuration conf = getResources().getConfiguration();

		try {

			Field field = conf.getClass().getDeclaredField("screenLayout");
			int screenType = field.getInt(conf) & Configuration.SCREENLAYOUT_SIZE_MASK;

			if (screenType == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| screenType == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				res = true;
			}

		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * Runs once from initViews, so it only switches to the winter logo and snow and never resets
	 * them.
	 */
	private void checkChristmas() {

		if (isWinterComming()) {
			((ImageView) findViewById(R.id.layout_main_logo))
					.setImageResource(R.drawable.logo_christmas);
			findViewById(R.id.image_snow)
					.setVisibility(View.VISIBLE);
		}
	}

	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return levels.length;
		}

		@Override
		public Object getItem(int position) {
			return levels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call; convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.layout_element_level, parent, false);
			Button button=(Button) view.findViewById(R.id.levelButton);
			button.setText(levels[position]);
			if(!ru) button.setTypeface(font);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startGame(position);
				}
			});

			// hi_scores keeps each cell's score view by position; in multi mode the view is hidden
			// and its text is left unset.
			if (mode == 0) {
				hi_scores[position] = (TextView) view.findViewById(R.id.textSCORE);
				hi_scores[position].setVisibility(View.VISIBLE);
				if (!ru)
					hi_scores[position].setTypeface(font);
				hi_scores[position].setText("HI:" + scores[position + 1] + " ");
			} else{
				hi_scores[position] = (TextView) view.findViewById(R.id.textSCORE);
				hi_scores[position].setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}
}
