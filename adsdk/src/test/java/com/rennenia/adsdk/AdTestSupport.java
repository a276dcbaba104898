package com.rennenia.adsdk;

import android.os.Looper;

import com.rennenia.stubs.AdServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCloseGuard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clears the static state one test leaves behind and waits for the library's background work. */
final class AdTestSupport {

	private AdTestSupport() {
	}

	/**
	 * Waits for background work first, so no library thread can set these fields again after they
	 * are cleared. Then it clears the static singletons so the next test rebuilds them, and
	 * restarts the stub server with an empty report list.
	 */
	static void reset() throws Exception {
		settle();
		// Each entry is a class path relative to the internal package plus a field name, split at
		// the last dot. For example, "con.Reporter.instance" becomes class
		// com.rennenia.adsdk.internal.con.Reporter, field instance.
		for (String f : new String[] {"db.DBConnector.helperInstance", "con.Updater.prefs", "con.Reporter.instance"}) {
			int dot = f.lastIndexOf('.');
			Field field = Class.forName("com.rennenia.adsdk.internal." + f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
			field.setAccessible(true);
			field.set(null, null);
		}
		AdServer.start();
		AdServer.reports().clear();
	}

	/** Waits until the library's own threads (Updater.sync, report saving, Reporter) have ended. */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Repeats until one full pass finds no matching thread, since a joined thread may have
		// started further ones. All joins share one 30 s deadline.
		for (boolean busy = true; busy; ) {
			busy = false;
			for (Thread t : threads()) {
				// "Thread-N" is the default name of an unnamed Thread, which is how the library
				// creates its workers (new Thread(...)).
				if (t != Thread.currentThread() && t.getName().matches("Thread-\\d+")) {
					// The Math.max(1, ...) keeps the wait at least 1 ms, because join(0) would
					// wait forever once the deadline has passed.
					t.join(Math.max(1, end - System.currentTimeMillis()));
					assertFalse("background work timed out", t.isAlive());
					busy = true;
				}
			}
		}
	}

	/** The threads of the test's group: it lists a thread from its start(), getAllStackTraces not before it runs. */
	static Thread[] threads() {
		// The 16 spare slots cover threads started between activeCount and enumerate, since
		// enumerate drops threads that do not fit. copyOf trims the array to the count actually
		// filled.
		Thread[] threads = new Thread[Thread.activeCount() + 16];
		return Arrays.copyOf(threads, Thread.currentThread().getThreadGroup().enumerate(threads));
	}

	/** Cursors that DBConnector's method opened and has not closed. */
	static long openCursors(String method) {
		return ShadowCloseGuard.getErrors().stream().filter(t -> String.valueOf(t.getMessage()).contains("AbstractCursor.close")
				&& Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals(method))).count();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
