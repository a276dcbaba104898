/*
 * Robolectric tests of an AdSpace in an activity against the AdServer stub. They cover the sync
 * that stores ads and image files; showing and hiding an ad; clicks that open a link directly,
 * after a terms dialog or through a link chooser; and reports. Reports are labelled, kept in the
 * database while sending fails and sent later by NetworkChangeReceiver. The view ids single, terms
 * and multi select the ads the stub lists. Results are checked in the database, in the activity's
 * private offads directory, in the intents the activity started and in the reports the stub
 * received.
 */
package com.rennenia.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.rennenia.adsdk.dialog.TermsDialog;
import com.rennenia.adsdk.internal.AdDefinition;
import com.rennenia.adsdk.internal.AdView;
import com.rennenia.adsdk.internal.LinkChooserDialog;
import com.rennenia.adsdk.internal.Report;
import com.rennenia.adsdk.internal.anim.BottomSlideInAnim;
import com.rennenia.adsdk.internal.db.DBConnector;
import com.rennenia.stubs.AdServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.rennenia.adsdk.AdTestSupport.settle;
import static com.rennenia.adsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSpaceTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		AdTestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private AdSpace space(String viewId) {
		// Setting the space as content view puts it in the activity's window.
		AdSpace space = new AdSpace(activity, viewId);
		activity.setContentView(space);
		return space;
	}

	/** Lets the sync finish, then shows the ad and waits for its image. */
	private static AdView shown(AdSpace space) throws Exception {
		// Without settling first the sync may not have stored an ad yet for showAd to pick.
		settle();
		space.showAd();
		AdView view = (AdView) space.getChildAt(0);
		// The image arrives in the background, so the main looper runs until the drawable is set.
		waitFor(() -> view.getDrawable() != null);
		return view;
	}

	private Uri opened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	private static void click(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The text sits on a child of the clickable view, so the search climbs the parents to the
		// first view with a click listener; get(0) throws when no view shows the text.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** "adid action" of each report the stand-in received. */
	private static List<String> sent() throws Exception {
		List<String> out = new ArrayList<String>();
		for (String r : AdServer.reports()) {
			JSONObject o = new JSONObject(r);
			out.add(o.getString("adid") + " " + o.getString("act"));
		}
		return out;
	}

	private List<String> stored() {
		List<String> out = new ArrayList<String>();
		Report[] reports = DBConnector.GetReports(activity);
		// GetReports may return null, taken here as no reports.
		for (int i = 0; reports != null && i < reports.length; i++) {
			out.add(reports[i].getAdid() + " " + reports[i].getAction());
		}
		return out;
	}

	@Test
	public void syncStoresTheListedAdsAndTheirImages() throws Exception {
		space("multi");
		settle();
		AdDefinition[] ads = DBConnector.SelectAds(activity, "multi");
		assertEquals(1, ads.length);
		assertEquals(3, ads[0].getAdid());
		// Links, terms flags and terms links line up by index: only the third link has a terms
		// page.
		assertArrayEquals(new String[] {"tel:123456789", "sms:123456789", "http://shop.example/contact"}, ads[0].getLinks());
		assertArrayEquals(new int[] {-1, -1, 1}, ads[0].getTerms());
		assertArrayEquals(new String[] {"null", "null", "http://shop.example/terms"}, ads[0].getTermsLinks());
		File dir = activity.getDir("offads", Context.MODE_PRIVATE);
		// pic3 and reg1 are the files the sync wrote for this ad list.
		assertTrue(new File(dir, "pic3").isFile());
		assertTrue(new File(dir, "reg1").isFile());
	}

	@Test
	public void syncKeepsTheLoadedImagesAndTheThreeNewestOthersOfMoreThanTen() throws Exception {
		File dir = activity.getDir("offads", Context.MODE_PRIVATE);
		// Ten old images, pic10 to pic19, whose modification times grow with the number, so pic19
		// at 19,000,000 ms is the newest.
		for (int i = 10; i < 20; i++) {
			File old = new File(dir, "pic" + i);
			assertTrue(old.createNewFile());
			old.setLastModified(1000000L * i);
		}
		space("multi");
		settle();
		String[] left = dir.list();
		Arrays.sort(left);
		// Sorted as strings, so pic3 comes after pic19; pic10 to pic16 are gone.
		assertArrayEquals(new String[] {"pic17", "pic18", "pic19", "pic3", "reg1"}, left);
	}

	@Test
	public void showAdDisplaysAndReportsAStoredAdUntilHidden() throws Exception {
		AdSpace space = space("single");
		AdView view = shown(space);
		// With no anim_type the ad slides in from the bottom.
		assertTrue(view.getAnimation() instanceof BottomSlideInAnim);
		space.onPauseAd();
		// Pausing plus five seconds of main-looper time brings the display report, and settle
		// waits for the thread that sends it.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
		assertEquals(Arrays.asList("1 DISPLAY"), sent());
		space.hideAd();
		assertEquals(View.GONE, view.getVisibility());
		// hideAd also drops the bitmap from the view's drawable.
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void clickOnAOneLinkAdOpensItAndIsReported() throws Exception {
		AdSpace space = space("single");
		shown(space).performClick();
		assertEquals(Uri.parse("http://shop.example/"), opened());
		space.onResumeAd();
		settle();
		// Whether the click counts as short depends on how soon the resume follows, so either
		// label passes.
		assertTrue(sent().stream().anyMatch(report -> report.matches("1 (SHORT_)?CLICK_WEB")));
	}

	@Test
	public void clickOnAnAdWithTermsOpensItsLinkOnceTheTermsAreAccepted() throws Exception {
		shown(space("terms")).performClick();
		// Nothing opens until the terms are accepted.
		assertNull(shadowOf(activity).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TermsDialog);
		// The label of the dialog's accept button.
		click(dialog, "Akceptuję");
		assertEquals(Uri.parse("http://shop.example/promo"), opened());
	}

	@Test
	public void clickOnAnAdWithSeveralLinksLetsTheUserChooseOne() throws Exception {
		AdSpace space = space("multi");
		shown(space).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LinkChooserDialog);
		click(dialog, "CALL");
		assertEquals(Uri.parse("tel:123456789"), opened());
		Thread.sleep(3100); // real time: older than the 3 s short-action limit keeps the actions' own names
		space.onResumeAd();
		settle();
		// Display, terms step and call, in that order and each with ad 3.
		assertEquals(Arrays.asList("3 DISPLAY", "3 TERMS_NO_NEEDED", "3 CLICK_CALL"), sent());
	}

	@Test
	public void aChosenLinkNoAppCanOpenClosesTheChooser() throws Exception {
		// Robolectric now throws ActivityNotFoundException when no activity resolves an intent, as
		// for the sms link here; the chooser must close anyway.
		shadowOf(activity.getApplication()).checkActivities(true);
		shown(space("multi")).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, "SMS");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void reportsAreRelabelledStoredUntilSentAndSentByTheReceiverOncePerMinute() throws Exception {
		AdSpace space = space("single");
		AdView view = shown(space);
		view.performClick();
		Thread.sleep(3100); // real time: the first click must be older than the 3 s short-action limit
		view.performClick();
		// A port closed right after binding accepts no connection; with it as the https proxy port
		// the sends fail, so the reports must stay stored.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			space.onResumeAd();
			settle();
		} finally {
			// AdServer.start runs again in finally, even when the step throws.
			AdServer.start();
		}
		// The first click, older than 3 s at the resume, keeps CLICK_WEB, and the second becomes
		// SHORT_CLICK_WEB.
		List<String> labelled = Arrays.asList("1 DISPLAY", "1 TERMS_NO_NEEDED", "1 CLICK_WEB", "1 SHORT_CLICK_WEB");
		assertEquals(labelled, stored());
		assertEquals(Collections.emptyList(), sent());
		// GetReports must close each cursor it opens, even when sending fails.
		assertEquals(0, AdTestSupport.openCursors("GetReports"));

		// reports carry the device's identity: they go over https, not plain http
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		// On a connectivity broadcast the receiver sends the stored reports and removes them once
		// sent.
		NetworkChangeReceiver receiver = new NetworkChangeReceiver();
		try {
			receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			settle();
		} finally {
			AdServer.start();
		}
		assertEquals(labelled, sent());
		assertEquals(Collections.emptyList(), stored());

		// A fresh report inside the same minute: the second broadcast sends nothing, and the
		// report stays stored.
		DBConnector.InsertReport(activity, new Report(-1, "single", 1, "DISPLAY", System.currentTimeMillis()));
		receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals(labelled, sent());
		assertEquals(Arrays.asList("1 DISPLAY"), stored());
	}
}
