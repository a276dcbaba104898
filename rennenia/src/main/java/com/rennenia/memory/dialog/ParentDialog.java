/*
 * Loads a custom font from assets and records whether the locale string contains "ru" or "es". In
 * either of those cases validLangForFont returns false, and subclasses keep their default
 * typefaces.
 */
package com.rennenia.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;

public abstract class ParentDialog extends Dialog {

	private boolean ru, es;
	protected Typeface font;

	public ParentDialog(Context context) {
		super(context);

		font = Typeface.createFromAsset(context.getAssets(), "kabelu.TTF");
		ru = context.getResources().getConfiguration().locale.toString().contains("ru");
		es = context.getResources().getConfiguration().locale.toString().contains("es");
	}

	protected boolean validLangForFont() {
		return !ru && !es;
	}
}
