/*
 * Runs the title screen: buttons open mode selection or settings (finishing this screen), share
 * the app as plain text, open a store link, show the about dialog and toggle mute. The music
 * button's background follows Settings.isMute and is refreshed at setup, after each toggle and on
 * every resume, when the logo and snow image are also switched by isWinterComming. Asset fonts are
 * applied to buttons only when the locale string lacks "ru".
 */
package com.rennenia.memory.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.davidfreeandroidapps.memoryfood.R;
import com.rennenia.memory.dialog.AboutUsDialog;
import com.rennenia.memory.logic.Settings;

public class MainActivity extends ParentActivity {

	private Typeface font;
	private View music_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on resume keeps the button in step if the mute setting changed while this
		// screen was hidden.
		refreshMusicButton();
		checkChristmas();
	}

	public void onShareClick(View view) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// Text is part1, a space, the app name, part2, a Google Play line with the app link, then
		// part3 on its own line.
		String shareBody = getString(R.string.applib_share_other_part1) + " "
				+ getString(R.string.app_name)
				+ getString(R.string.applib_share_other_part2)
				+ "\nGoogle Play: " + getString(R.string.app_link)
				+ "\n" + getString(R.string.applib_share_other_part3);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				shareBody);
		startActivity(sharingIntent);
	}

	public void onOtherAppsClicked(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(getString(R.string.marketlink)));
		// startActivity throws when no app can open the link; the exception is swallowed so the
		// tap does nothing.
		try {
			startActivity(browserIntent);
		} catch (Exception e) {
		}
	}

	private void initViews() {
		// Loaded once and reused for every button below.
		font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");

		boolean ru = getResources().getConfiguration().locale.toString()
				.contains("ru");
		findViewById(R.id.button_start)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stop_sound = false;

						startActivity(new Intent(getApplicationContext(),
								ModeSelectionActivity.class));
						finish();
					}
				});
		if (!ru)
			((Button) findViewById(R.id.button_start)).setTypeface(font);

		if (!ru)
			((Button) findViewById(R.id.button_share)).setTypeface(font);

		if (!ru)
			((Button) findViewById(R.id.button_ourapps)).setTypeface(font);

		findViewById(R.id.button_config)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stop_sound = false;
						startActivity(new Intent(getApplicationContext(),
								SettingsActivity.class));
						finish();
					}
				});
		if (!ru)
			((Button) findViewById(R.id.button_config)).setTypeface(font);

		findViewById(R.id.button_about)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AboutUsDialog.show(MainActivity.this);
					}

				});
		if (!ru)
			((Button) findViewById(R.id.button_about)).setTypeface(font);

		music_button = findViewById(R.id.button_main_sound);
		music_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored mute flag, then redraws the button from the stored value.
				Settings.setMute(MainActivity.this,
						!Settings.isMute(MainActivity.this));

				refreshMusicButton();
			}

		});

		refreshMusicButton();
	}

	private void refreshMusicButton() {
		music_button
				.setBackgroundResource(Settings.isMute(this) ? R.drawable.button_music_off_selector
						: R.drawable.button_music_on_selector);
	}

	/**
	 * Both branches set the logo and snow visibility, so after the winter period the normal logo
	 * returns on the next resume.
	 */
	private void checkChristmas() {
		if (isWinterComming()) {
			((ImageView) findViewById(R.id.layout_main_logo))
					.setImageResource(R.drawable.logo_christmas);
			findViewById(R.id.image_snow)
					.setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.layout_main_logo))
					.setImageResource(R.drawable.logo);
			findViewById(R.id.image_snow)
					.setVisibility(View.INVISIBLE);
		}
	}
}
