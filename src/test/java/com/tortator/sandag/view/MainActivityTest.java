/*
 * Robolectric tests of MainActivity's start-up and tabs. The first test resets a static flag so
 * the splash dialog shows. It waits past the splash to the disclaimer alert and checks that
 * declining finishes the activity while agreeing only dismisses the alert. The second test checks
 * the five tab titles, that each tab selection sends its screen name as a recorded screenview hit,
 * and that the shared map has traffic on only in Traffic mode.
 */
package com.tortator.sandag.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.m4b.maps.GoogleMap;
import com.tortator.sandag.Host;
import com.tortator.sandag.fragment.MappingFragment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void splashThenDisclaimerWhichDeclineClosesAndAgreeDismisses() throws Exception {
		// The splash shows at the first start in a process; this test must not depend on being
		// the first to start MainActivity in this JVM.
		java.lang.reflect.Field shown = MainActivity.class.getDeclaredField("splashShown");
		shown.setAccessible(true);
		// The field is static, so the receiver passed is null.
		shown.setBoolean(null, false);

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog disclaimer = disclaimerAfterSplash();
		disclaimer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the work the click queued on the main looper before any state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.get().isFinishing());
		// The test expects the "legal" preference to be stored as true even after a decline.
		assertTrue(first.get().getSharedPreferences("MainPrefs", Context.MODE_PRIVATE).getBoolean("legal", false));
		first.pause().stop().destroy();

		// Declining shows both again at the next start.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		disclaimer = disclaimerAfterSplash();
		disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(disclaimer.isShowing());
		assertFalse(second.get().isFinishing());
		second.pause().stop().destroy();
	}

	private static AlertDialog disclaimerAfterSplash() {
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Advances the main looper's clock by 3 seconds so the splash's timed dismissal runs; a
		// splash that lasts longer would fail the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertFalse(splash.isShowing());
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		// AlertDialog has no title getter, so the title is read through its shadow.
		assertEquals("Disclaimer", shadowOf(disclaimer).getTitle().toString());
		return disclaimer;
	}

	@Test
	public void fiveTabsEachSendingItsScreenView() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ActionBar bar = controller.get().getActionBar();
		String[] titles = { "Traffic", "Forecast", "Transit", "Travel Times", "More" };
		assertEquals(titles.length, bar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText().toString());
		}
		// Fetched once: the same GoogleMap object serves every map tab, so its traffic flag can be
		// read after each switch.
		GoogleMap map = ((MappingFragment) controller.get().getFragmentManager().findFragmentByTag("map_frag")).getMap();
		assertEquals("/Map/Traffic", lastScreen(controller.get()));
		assertTrue(map.isTrafficEnabled());
		String[] screens = { "/Map/Traffic", "/Map/Forecast", "/Map/Transit", "/TravelTimes", "/More" };
		// Starting on Traffic, this order visits each other tab and ends back on Traffic, so index
		// 0 is also checked after a real switch, with traffic turned back on.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			bar.selectTab(bar.getTabAt(i));
			Host.run(100);
			assertEquals(screens[i], lastScreen(controller.get()));
			// The map tabs share one map, which only the Traffic mode shows with Google traffic.
			if (i < 3) {
				// Only indexes 0 to 2 are map modes; for 1 and 2 traffic must be off.
				assertEquals(i == 0, map.isTrafficEnabled());
			}
		}
		controller.pause().stop().destroy();
	}

	private static String lastScreen(MainActivity activity) {
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getSentHits();
		// getSentHits lists hits oldest first, so the last entry is the newest; with no hits,
		// index -1 throws.
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals("screenview", hit.get("&t"));
		// "&cd" holds the screen name the tracker was set to when the hit was sent.
		return hit.get("&cd");
	}
}
