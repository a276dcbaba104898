/*
 * A non-cancelable pause dialog with Resume and Exit buttons that passes each click to a
 * PauseDialogListener. A static instance means at most one is shown: show does nothing while one
 * exists, and close dismisses it and clears the slot so the next show builds a new one.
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
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;

public class PauseDialog extends ParentDialog implements OnClickListener {

	public interface PauseDialogListener {
		void onResumeClicked();
		void onExitClicked();
	}

	private static PauseDialog instance = null;
	private PauseDialogListener listener;
	
	public static void show(Context context, PauseDialogListener listener) {
		if (instance == null) {
			instance = new PauseDialog(context, listener);
			instance.show();
		}
	}
	
	public static void close() {
		if (instance != null) {
			instance.dismiss();
			instance = null;
		}
	}


	private PauseDialog(Context context, PauseDialogListener listener) {
		super(context);
		this.listener = listener;

		Window window = this.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Dimming is cleared so the game stays fully visible behind the paused message.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_paused);
		// Because it is not cancelable, the back key cannot dismiss it; only close() does.
		setCancelable(false);

		initViews(context);
	}


	private void initViews(Context context) {

		Button exit_text = (Button) findViewById(R.id.toastExit);
		exit_text.setOnClickListener(this);
		Button resume_text = (Button) findViewById(R.id.toastResume);
		resume_text.setOnClickListener(this);

		if (validLangForFont()) {
			((TextView) findViewById(R.id.text_game_paused)).setTypeface(font);
			exit_text.setTypeface(font);
			resume_text.setTypeface(font);
		}

	}

	/**
	 * Clicks only notify the listener. The dialog stays open until close() is called, and with a
	 * null listener the buttons do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (v.getId() == R.id.toastResume)
				listener.onResumeClicked();
			else if (v.getId() == R.id.toastExit)
				listener.onExitClicked();
		}
	}
}
