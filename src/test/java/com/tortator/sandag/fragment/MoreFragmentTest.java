/*
 * A table of rows drives both tests. Each row gives a More list title, what a tap on a phone opens
 * (an activity class, a market address, or nothing for section headers), and a text the opened
 * screen must contain. On a phone, each tap's started intent is checked, and rows with expected
 * text have their activity built from that intent and searched. On a large screen, rows with text
 * fill the detail panel instead; rows with a class but no text still start activities, and the
 * rating row opens a web store address. shown collects the visible text of a view tree and is
 * public for use outside this class.
 */
package com.tortator.sandag.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tortator.iterislibrary.clearpath.ClearpathSettingsActivity;
import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.view.AboutView;
import com.tortator.sandag.view.DisclaimerView;
import com.tortator.sandag.view.LegendView;
import com.tortator.sandag.view.LicenseInfoView;
import com.tortator.sandag.view.MainActivity;
import com.tortator.sandag.view.PastAlertActivity;
import com.tortator.sandag.view.TwitterView;
import com.tortator.sandag.view.WebLinkView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

	/**
	 * Shared start of the web link addresses that the link rows expect.
	 */
	private static final String LINK = "http://commute-program.example/mobile/m_";

	/** The More list row by row: title, what a tap opens on a phone (screen or address), what that screen shows. */
	private static final Object[][] ROWS = {
		{ "Notifications", null, null },
		{ "Set Up Alerts", ClearpathSettingsActivity.class, null },
		{ "View Past Notifications", PastAlertActivity.class, null },
		{ "Twitter", null, null },
		twitter("511sd"), twitter("SDCaltrans"), twitter("sdmts"), twitter("GoNCTD"), twitter("SANDAG"), twitter("iCommuteSD"),
		{ "511 Information", null, null },
		{ "Carpool", WebLinkView.class, LINK + "carpool" },
		{ "Vanpool", WebLinkView.class, LINK + "vanpool" },
		{ "FasTrak", WebLinkView.class, LINK + "fastrak" },
		{ "Free Roadside Assistance", WebLinkView.class, LINK + "aid" },
		{ "Transit", WebLinkView.class, LINK + "transit" },
		{ "Compass Card", WebLinkView.class, LINK + "compasscard" },
		{ "Bike to Work", WebLinkView.class, LINK + "biketowork" },
		{ "Walk, Ride, and Roll to School", WebLinkView.class, LINK + "schoolpool" },
		{ "Feedback", null, null },
		{ "Rate This App", "market://details?id=com.tortator.sandag", null },
		{ "About", AboutView.class, "App Version: 1.0" },
		{ "Map Legend", LegendView.class, "Heavy congestion" },
		{ "Disclaimer", DisclaimerView.class, "Privacy Policy" },
		{ "License Info", LicenseInfoView.class, "License Info" },
		{ "About", AboutView.class, "Android Version: " + Build.VERSION.RELEASE },
	};

	private static Object[] twitter(String account) {
		// Builds a row with the handle prefixed by "@", TwitterView as the target, and the account
		// address with its query flag.
		return new Object[] { "@" + account, TwitterView.class, "https://mobile.twitter.com/" + account + "?skip_interstitial=true" };
	}

	@Test
	@SuppressWarnings("unchecked")
	public void onAPhoneEachRowOpensItsScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ListView list = openMore(activity);
		// The phone layout has no detail panel.
		assertNull(activity.findViewById(R.id.more_detail));
		for (int i = 0; i < ROWS.length; i++) {
			// The view is null, and the position and id are both the row index.
			list.performItemClick(null, i, i);
			// getNextStartedActivity takes the next recorded intent, so each loop step sees only
			// the intent its own tap started; headers must start none.
			Intent started = shadowOf(activity).getNextStartedActivity();
			Object opens = ROWS[i][1];
			if (opens == null) {
				assertNull(ROWS[i][0] + " opens nothing", started);
			} else if (opens instanceof String) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(opens, started.getDataString());
			} else {
				assertEquals(((Class<?>) opens).getName(), started.getComponent().getClassName());
				// resolveActivity returns non-null only if the target activity is declared for
				// this package.
				assertNotNull("declared: " + opens, activity.getPackageManager().resolveActivity(started, 0));
				if (ROWS[i][2] != null) {
					// Builds the target activity with the very intent the tap sent, so extras such
					// as the address reach it.
					ActivityController<? extends Activity> screen = Robolectric.buildActivity((Class<Activity>) opens, started).setup();
					assertShows(ROWS[i][2], screen.get().getWindow().getDecorView());
					screen.pause().stop().destroy();
				}
			}
		}
		controller.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenEachRowFillsTheDetailPanel() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ListView list = openMore(activity);
		ViewGroup detail = (ViewGroup) activity.findViewById(R.id.more_detail);
		for (int i = 0; i < ROWS.length; i++) {
			list.performItemClick(null, i, i);
			Intent started = shadowOf(activity).getNextStartedActivity();
			Object opens = ROWS[i][1];
			// On a large screen the License Info row shows the open source license text from
			// GooglePlayServicesUtil rather than the heading text.
			Object shows = ROWS[i][0].equals("License Info") ? GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(activity) : ROWS[i][2];
			if (opens instanceof String) {
				// On a large screen the rating row opens the web store address instead of the
				// market address.
				assertEquals("https://play.google.com/store/apps/details?id=com.tortator.sandag", started.getDataString());
			} else if (opens != null && shows == null) {
				assertEquals(((Class<?>) opens).getName(), started.getComponent().getClassName());
			} else {
				assertNull(ROWS[i][0] + " stays in the panel", started);
			}
			if (shows != null) {
				// Each tap replaces the panel's content, so it holds one child.
				assertEquals(1, detail.getChildCount());
				assertShows(shows, detail);
			}
		}
		controller.pause().stop().destroy();
	}

	/** Selects the More tab and checks its rows: the titles of ROWS, then the sponsor logos, which are not a row to tap. */
	private static ListView openMore(MainActivity activity) {
		// Tab index 4 is the More tab.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(4));
		Host.waitFor("More list", () -> activity.findViewById(R.id.more_list) != null);
		ListView list = (ListView) activity.findViewById(R.id.more_list);
		Adapter adapter = list.getAdapter();
		// One extra item follows the rows: the sponsor logos.
		assertEquals(ROWS.length + 1, adapter.getCount());
		for (int i = 0; i < ROWS.length; i++) {
			// Each row item is a Map whose "title" entry is the shown title.
			assertEquals(ROWS[i][0], ((Map<?, ?>) adapter.getItem(i)).get("title"));
		}
		// The logos item is a View itself, and gridView1 holds nine logos.
		AdapterView<?> logos = (AdapterView<?>) ((View) adapter.getItem(ROWS.length)).findViewById(R.id.gridView1);
		assertEquals(9, logos.getAdapter().getCount());
		// A disabled item cannot be tapped.
		assertFalse(list.getAdapter().isEnabled(ROWS.length));
		return list;
	}

	private static void assertShows(Object text, View root) {
		String shown = shown(root);
		// Checks containment, so the screen may show other text besides the expected text.
		assertTrue("shows " + text + ", not: " + shown, shown.contains(text.toString()));
	}

	/** The texts a user sees under view, list rows included, and the addresses its web views loaded. */
	public static String shown(View view) {
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView) {
			s.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof WebView) {
			// A web view contributes the last address it loaded, not page text.
			s.append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// Rows are rendered through the adapter, because an AdapterView may not have laid its
			// rows out as children; a null adapter adds nothing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				s.append(shown(adapter.getView(i, null, (ViewGroup) view)));
			}
		} else if (view instanceof ViewGroup) {
			// Plain groups are walked child by child. A view of any other kind, such as an image,
			// adds nothing.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
