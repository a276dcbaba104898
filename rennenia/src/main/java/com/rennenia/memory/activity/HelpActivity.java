/*
 * Shows the help screen and, when the locale string lacks "ru", applies asset fonts to its texts
 * and mode buttons; back goes to mode selection.
 */
package com.rennenia.memory.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;

public class HelpActivity extends ParentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initViews();
	}

	@Override
	public void onBackPressed() {
		// Starts ModeSelectionActivity explicitly and finishes this screen so it does not stay on
		// the back stack.
		startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
		stop_sound = false;
		finish();
	}	
	
	private void initViews(){		
		Typeface font;
		
		
		// Any locale string containing "ru", such as "ru_RU", keeps the layout's default
		// typefaces.
		boolean ru = getResources().getConfiguration().locale.toString().contains("ru");
		if (!ru){
			// Body texts use kabeln.TTF; the three buttons below use kabelu.TTF.
			font = Typeface.createFromAsset(getAssets(), "kabeln.TTF");
			((TextView)findViewById(R.id.textView1)).setTypeface(font);
			((TextView)findViewById(R.id.textView2)).setTypeface(font);
			((TextView)findViewById(R.id.textView3)).setTypeface(font);
			((TextView)findViewById(R.id.textView4)).setTypeface(font);
			font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
			((Button)findViewById(R.id.layout_help_list_singleButton)).setTypeface(font);
			((Button)findViewById(R.id.layout_help_list_multiButton)).setTypeface(font);
			((Button)findViewById(R.id.layout_help_list_challengeButton)).setTypeface(font);
		
		}
		
	}
}
