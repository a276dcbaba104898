/*
 * The start of Memory Food on the JVM, where Robolectric is the app's host. See the README:
 *   mvn -q -pl rennenia -am verify -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stand-in ad server (stubs/), lets the host play the app's sounds, launches the
 * manifest's launcher activity and prints the texts of the views the main screen shows.
 */
package com.rennenia.memory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		AdServer.start();
		// Gives every data source a 200 ms duration and no preparation delay, so the app's sounds
		// can be prepared and played under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the manifest's launch intent, so whichever activity the
		// manifest marks as launcher is started.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Runs work still posted to the main looper so the printed tree reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Memory Food: " + main.getSimpleName() + " shows");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks depth-first in child order. A view that is not VISIBLE is skipped with its whole
	 * subtree, and TextView subclasses such as Button are printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
