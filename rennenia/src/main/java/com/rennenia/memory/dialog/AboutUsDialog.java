/*
 * Shows a titleless about dialog with a transparent background and fills its version line from the
 * installed package info.
 */
package com.rennenia.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.davidfreeandroidapps.memoryfood.R;

public class AboutUsDialog extends Dialog {

	public static void show(Context context) {
		new AboutUsDialog(context).show();
	}
	
	private AboutUsDialog(Context context) {
		super(context);

		Window window = this.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// This must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_aboutus);
		setCancelable(true);

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The text is label, space, versionName, dot, versionCode; for versionName 1.2 and
			// versionCode 5 it ends in "1.2.5".
			String version =  context.getString(R.string.applib_version_nr) + " " + pInfo.versionName + "." + pInfo.versionCode;

			((TextView) findViewById(R.id.about_us_ver)).setText(version);

		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version view keeps its layout text.
			e.printStackTrace();
		}

	}
}
