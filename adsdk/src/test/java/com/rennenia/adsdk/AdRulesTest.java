/*
 * Robolectric tests of ad rules that need no server: how the anim_type attribute of an AdSpace
 * picks its view's animation, how DBConnector stores and replaces a view's ads, and how AdManager
 * rotates stored ads across pause and resume and winds down after stop. Each test starts from
 * AdTestSupport.reset, so static state left by an earlier test does not leak in. Ads are written
 * straight into the database with ads() and read back in the database's own order with storedIds.
 */
package com.rennenia.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import com.rennenia.adsdk.internal.AdDefinition;
import com.rennenia.adsdk.internal.AdManager;
import com.rennenia.adsdk.internal.AdView;
import com.rennenia.adsdk.internal.anim.BottomSlideInAnim;
import com.rennenia.adsdk.internal.anim.LeftSlideInAnim;
import com.rennenia.adsdk.internal.anim.RightSlideInAnim;
import com.rennenia.adsdk.internal.anim.TopSlideInAnim;
import com.rennenia.adsdk.internal.db.DBConnector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.rennenia.adsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AdTestSupport.reset();
	}

	/**
	 * Builds a list shaped like the server's ad list: one banner per id, a link ending in that id,
	 * RId -1 and RLink the text "null".
	 */
	private static JSONArray ads(int... ids) throws Exception {
		JSONArray out = new JSONArray();
		for (int id : ids) {
			out.put(new JSONObject().put("AdId", id).put("Link", "http://shop.example/" + id)
					.put("TypeName", "banner").put("RId", -1).put("RLink", "null"));
		}
		return out;
	}

	/** {@code <AdSpace name="value" .../>} as compiled XML: views take no other AttributeSet. */
	private static AttributeSet attrs(String... namesAndValues) throws Exception {
		// Index 0 of the string pool is the element name; after it each attribute name sits at an
		// odd index and its value at the next even one, which the attribute records below refer
		// to.
		List<String> strings = new ArrayList<String>(Arrays.asList(namesAndValues));
		strings.add(0, "AdSpace");
		// start is where string data begins, after the 28-byte pool header and one 4-byte offset
		// per string; for viewid=x plus anim_type=ANIM_NONE that is 28 + 4 * 5 = 48.
		int n = namesAndValues.length / 2, start = 28 + 4 * strings.size();
		ByteBuffer pool = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		pool.position(start);
		for (int i = 0; i < strings.size(); i++) {
			// Each string is written as its length in chars, its UTF-16 chars and a zero
			// terminator, and its offset from start goes into the table.
			pool.putInt(28 + 4 * i, pool.position() - start).putShort((short) strings.get(i).length());
			strings.get(i).chars().forEach(ch -> pool.putChar((char) ch));
			pool.putShort((short) 0);
		}
		// Rounds the pool size up to a multiple of 4, so a 61-byte pool takes 64.
		int poolSize = (pool.position() + 3) & ~3;
		// each chunk starts with (type | headerSize << 16), size
		pool.putInt(0, 1 | 28 << 16).putInt(4, poolSize).putInt(8, strings.size()).putInt(20, start);
		ByteBuffer xml = ByteBuffer.allocate(68 + poolSize + 20 * n).order(ByteOrder.LITTLE_ENDIAN);
		xml.putInt(3 | 8 << 16).putInt(xml.capacity()).put(pool.array(), 0, poolSize).putInt(0x102 | 16 << 16)
				.putInt(36 + 20 * n).putInt(1).putInt(-1).putInt(-1).putInt(0).putInt(20 | 20 << 16).putInt(n).putInt(0);
		// One record per name/value pair, pointing at string indices i and i + 1.
		for (int i = 1; i < strings.size(); i += 2) {
			xml.putInt(-1).putInt(i).putInt(i + 1).putInt(8 | TypedValue.TYPE_STRING << 24).putInt(i + 1);
		}
		xml.putInt(0x103 | 16 << 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(0);
		XmlResourceParser parser = new XmlBlock(xml.array()).newParser();
		// After these two next() calls the parser stands on the AdSpace start tag and serves its
		// attributes as the AttributeSet.
		parser.next();
		parser.next();
		return parser;
	}

	/**
	 * Ids in the order SelectAds returns them; the rotation test takes this as the expected order
	 * instead of assuming insertion order.
	 */
	private List<Integer> storedIds(String viewId) {
		List<Integer> out = new ArrayList<Integer>();
		for (AdDefinition ad : DBConnector.SelectAds(context, viewId)) {
			out.add(ad.getAdid());
		}
		return out;
	}

	@Test
	public void animTypeAttributeChoosesTheSlideInAnimation() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The connectivity shadow reports no active network while each AdSpace is built.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A missing anim_type falls back to the bottom slide-in; ANIM_NONE gives no animation, and
		// then the view must already be visible.
		Object[][] cases = {{"ANIM_TOP_SLIDE_IN", TopSlideInAnim.class}, {"ANIM_LEFT_SLIDE_IN", LeftSlideInAnim.class},
				{"ANIM_RIGHT_SLIDE_IN", RightSlideInAnim.class}, {null, BottomSlideInAnim.class}, {"ANIM_NONE", null}};
		for (Object[] c : cases) {
			String[] attrs = c[0] == null ? new String[] {"viewid", "x"} : new String[] {"viewid", "x", "anim_type", (String) c[0]};
			// The AdView is the space's first child, and its animation is read right after
			// setAdDefinition.
			AdView view = (AdView) new AdSpace(activity, attrs(attrs)).getChildAt(0);
			view.setAdDefinition(new AdDefinition(1, new String[] {"http://shop.example/"}, "banner", new int[] {-1}, new String[] {"null"}));
			Animation anim = view.getAnimation();
			assertEquals((String) c[0], c[1], anim == null ? null : anim.getClass());
			if (anim == null) {
				assertEquals(View.VISIBLE, view.getVisibility());
			}
		}
	}

	@Test
	public void viewIdWithAQuoteIsStoredAndReplaced() throws Exception {
		// The apostrophe checks that such an id reaches the database intact; the second update
		// must replace ad 10, not add to it.
		DBConnector.UpdateAds(context, "it's", ads(10));
		assertEquals(Arrays.asList(10), storedIds("it's"));
		DBConnector.UpdateAds(context, "it's", ads(11));
		assertEquals(Arrays.asList(11), storedIds("it's"));
	}

	@Test
	public void adManagerRotatesTheAdsOnEachResumeUntilStopped() throws Exception {
		DBConnector.UpdateAds(context, "rotation", ads(4, 5));
		List<Integer> order = storedIds("rotation");
		List<Integer> shown = new CopyOnWriteArrayList<Integer>();
		AdManager manager = new AdManager(context, "rotation") {
			@Override
			public void onUpdateAd(AdDefinition ad) {
				shown.add(ad.getAdid());
			}
		};
		// resume reports false before start. With two ads each pause and resume moves on and
		// wraps, so three showings run first, second, first.
		assertFalse(manager.resume());
		manager.start();
		waitFor(() -> shown.size() == 1);
		for (int n = 2; n <= 3; n++) {
			manager.pause();
			assertTrue(manager.resume());
			// The lambda needs an effectively final copy of n.
			int size = n;
			waitFor(() -> shown.size() == size);
		}
		assertEquals(Arrays.asList(order.get(0), order.get(1), order.get(0)), shown);
		manager.stop();
		assertFalse(manager.resume());

		// stopped while its ads load: once they come, nothing rotates them and the timer's thread ends
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<Thread> before = timerThreads();
		manager.start();
		manager.stop();
		shadowOf(Looper.getMainLooper()).idle();
		List<Thread> started = timerThreads();
		// Only Timer threads that appeared during this start and stop are checked, and each must
		// end within 5 s.
		started.removeAll(before);
		for (Thread t : started) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	/**
	 * java.util.Timer names its threads Timer-N by default, which this filter relies on.
	 */
	private static List<Thread> timerThreads() {
		List<Thread> out = new ArrayList<Thread>(Arrays.asList(AdTestSupport.threads()));
		out.removeIf(t -> !t.getName().startsWith("Timer-"));
		return out;
	}
}
