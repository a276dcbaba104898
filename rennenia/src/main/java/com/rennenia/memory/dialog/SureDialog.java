/*
 * A Yes/No confirmation dialog whose question defaults to the quit prompt string and can be
 * replaced by the caller. Unlike the pause and result dialogs, it keeps no static instance, so
 * every show call builds and shows a new dialog.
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

public class SureDialog extends ParentDialog implements OnClickListener {

	public interface SureDialogListener {
		void onYesClicked();
		void onNoClicked();
	}

	private SureDialogListener listener;

	public static void show(Context context, SureDialogListener listener) {
		new SureDialog(context, listener).show();
	}

	public static void show(Context context, SureDialogListener listener, String question) {
		new SureDialog(context, listener, question).show();
	}

	/**
	 * Delegates to the three-argument constructor, using the game_quit_ask string as the question.
	 */
	private SureDialog(Context context, SureDialogListener listener) {
		this(context, listener, context.getString(R.string.game_quit_ask));
	}
	
	private SureDialog(Context context, SureDialogListener listener, String question) {
		super(context);

		Window window = this.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_areyousure);
		setCancelable(false);

		this.listener = listener;

		initViews(context, question);
	}

	private void initViews(Context context, String question) {

		TextView ask = (TextView) findViewById(R.id.toast_ask);
		ask.setText(question);
		TextView title = (TextView) findViewById(R.id.toast_title);

		Button yes = (Button) findViewById(R.id.toastYes);
		yes.setOnClickListener(this);
		Button no = (Button) findViewById(R.id.toastNo);
		no.setOnClickListener(this);

		// This is the only place the title gets the custom font; its text comes from the layout.
		if (validLangForFont()) {
			ask.setTypeface(font);
			title.setTypeface(font);
			yes.setTypeface(font);
			no.setTypeface(font);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (v.getId() == R.id.toastYes) {
				// The dialog is dismissed before the listener runs, for either answer. With a null
				// listener neither button closes it, and the back key cannot cancel it either.
				this.dismiss();
				listener.onYesClicked();
			}
			else if (v.getId() == R.id.toastNo) {
				this.dismiss();
				listener.onNoClicked();
			}
		}
	}
}
