/*
 * Drives the transit tab of MainActivity and its map under Robolectric. The first test covers
 * several behaviours in turn: the route menu that opens by itself while no route is stored, the
 * polyline and stop markers of a chosen route, and a tapped stop's detail panel and arrivals. It
 * then checks the route refresh timer across pause and resume, and each agency's trip planner row.
 * The second test hands stops and arrivals straight to MappingFragment to pin down the arrival
 * text and colour. The helpers find menu rows by title, building each row through the list's
 * adapter, so tests name rows rather than positions.
 */
package com.tortator.sandag.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.data.NewGTFSManager;
import com.tortator.sandag.view.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TransitTest {

	@Test
	public void routeMenuOpensOnceARouteDrawsItsStopsAndAStopShowsItsArrivals() throws Exception {
		// setup() takes the activity through creation to a resumed, visible state, so the tab bar
		// and the map fragment exist before any tab is chosen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		MappingFragment fragment = (MappingFragment) activity.getFragmentManager().findFragmentByTag("map_frag");
		GoogleMap map = fragment.getMap();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));

		// No stored selection: the route menu opens by itself once both agencies loaded
		Host.waitFor("route menu", () -> activity.findViewById(R.id.menu_list) != null);
		DialogFragment note = (DialogFragment) activity.getFragmentManager().findFragmentByTag("alert_dialog");
		assertEquals("Select a route (change it later in Layers)", shadowOf((AlertDialog) note.getDialog()).getMessage().toString());
		ListView menu = (ListView) activity.findViewById(R.id.menu_list);
		// routes() keeps only the rows after Plan Your Trip, so this is the first agency's route
		// list in menu order.
		assertEquals(Arrays.asList("2 - Downtown / North Park", "7 - Downtown / University Av / La Mesa", "235 Rapid - Escondido / Downtown"), routes(menu));

		// Not again when the agencies' routes are loaded anew (the 60 s refresh)
		note.dismiss();
		map.tapMap(new LatLng(32.7, -117.1));
		NewGTFSManager manager = NewGTFSManager.getInstance(activity);
		// The current lists are kept by reference: the wait below compares with !=, so it ends
		// once each fetch has stored a new list object, even one with equal contents.
		List<Object> before = Arrays.asList(manager.getActiveRoutes("sdmts"), manager.getActiveRoutes("nctd"));
		manager.fetchActiveRoutes("sdmts");
		manager.fetchActiveRoutes("nctd");
		Host.waitFor("routes reloaded", () -> manager.getActiveRoutes("sdmts") != before.get(0) && manager.getActiveRoutes("nctd") != before.get(1));
		// Extra run time before the null checks, so a menu reopened by the reload would already be
		// on screen instead of passing unseen.
		Host.run(200);
		assertNull(activity.findViewById(R.id.menu_list));
		assertNull(activity.getFragmentManager().findFragmentByTag("alert_dialog"));

		// Back on the tab after a while elsewhere, still nothing stored: the menu opens by itself again
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
		Host.waitFor("route menu again", () -> activity.findViewById(R.id.menu_list) != null);
		menu = (ListView) activity.findViewById(R.id.menu_list);
		click(menu, "2 - Downtown / North Park");
		// The wait ends only when both counts match, so a half-drawn route keeps it waiting.
		Host.waitFor("route 2 drawn", () -> map.getPolylines().size() == 1 && map.getMarkers().size() == 5);
		assertEquals(7, map.getPolylines().get(0).getPoints().size());
		Marker stop = map.getMarkers().get(0);
		assertEquals(32.7156, stop.getPosition().latitude, 1e-6);

		map.tapMarker(stop);
		assertEquals("MTS Arrival Times", text(activity.findViewById(R.id.detail_title)));
		assertEquals("#10133 Broadway & 5th Av", text(activity.findViewById(R.id.detail_desc)));
		assertEquals("Fares: $2.50 (Senior/Disabled/Medicare $1.25)", text(activity.findViewById(R.id.detail_details)));
		ListView arrivals = (ListView) activity.findViewById(R.id.detail_list);
		assertTrue(arrivals.getAdapter().getCount() > 0);
		for (int i = 0; i < arrivals.getAdapter().getCount(); i++) {
			TextView time = (TextView) arrivals.getAdapter().getView(i, null, arrivals).findViewById(R.id.arrival_time);
			// Each time is 12-hour text, optionally followed by a newline and a +N min delay;
			// "1:30 AM\n+2 min" and "8:00 AM" both match, and a failure reports the offending
			// text.
			assertTrue(time.getText().toString(), time.getText().toString().matches("1?\\d:\\d\\d [AP]M(\n\\+\\d+ min)?"));
			// Colour follows the delay line: red when the text holds a +, green otherwise.
			assertEquals(time.getText().toString().contains("+") ? Color.RED : Color.GREEN, time.getCurrentTextColor());
		}

		// Paused, the route's 30 s refresh stops; resumed, it starts again
		controller.pause();
		// The field is read directly from the fragment; null means the periodic refresh is no
		// longer scheduled.
		assertNull(fragment.refreshRouteTimer);
		controller.resume();
		assertNotNull(fragment.refreshRouteTimer);

		click(menu, "Plan Your Trip");
		assertEquals(Uri.parse("http://www.sdmts.com/index.asp"), shadowOf(activity).getNextStartedActivity().getData());
		// Every row is built and searched for gtfs_radio_2, because the position of the agency
		// switch is not assumed.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (row.findViewById(R.id.gtfs_radio_2) != null) {
				row.findViewById(R.id.gtfs_radio_2).performClick();
			}
		}
		// After the switch, the route rows are the second agency's, and the planner row opens that
		// agency's page with ACTION_VIEW.
		assertEquals(Arrays.asList("101 - Oceanside / UTC via Coast Hwy", "COASTER - Oceanside / Santa Fe Depot"), routes(menu));
		click(menu, "Plan Your Trip");
		Intent planner = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, planner.getAction());
		assertEquals(Uri.parse("http://www.gonctd.com/trip-planner"), planner.getData());
		controller.pause().stop().destroy();
	}

	/**
	 * Arrivals fed to the fragment as the transit server sends them, with fixed times: hours past 24
	 * wrap, delays are rounded up to whole minutes and shown "+N min" in red.
	 */
	@Test
	public void arrivalTimesWrapPastMidnightAndDelaysRoundUpInRed() throws Exception {
		// The default zone is JVM-wide; it is pinned so the shown clock times do not depend on the
		// machine, and restored in finally so later tests see the original.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
			Host.run(50);
			MappingFragment fragment = (MappingFragment) activity.getFragmentManager().findFragmentByTag("map_frag");
			// One stop, S1; GeoJSON coordinates are longitude then latitude, so its marker sits at
			// latitude 32.7.
			fragment.processStops(list("{'properties':{'stop_id':'S1'},'geometry':{'coordinates':[-117.1,32.7]}}"));
			// Three arrivals, in this order. 25:30:00 with a 61 s delay shows 1:30 AM (25 - 24 =
			// 1) and +2 min, since 61 s rounds up. 13:05:00 with exactly 120 s shows 1:05 PM and
			// +2 min. 08:00:00 with no delay shows 8:00 AM alone, in green.
			fragment.processArrivals(list("{'properties':{'stop_id':'S1','stop_name':'Test Stop','arrivals':["
					+ arrival("25:30:00", 61) + "," + arrival("13:05:00", 120) + "," + arrival("08:00:00", 0) + "]}}"));
			for (Marker marker : fragment.getMap().getMarkers()) {
				if (marker.getPosition().latitude == 32.7) {
					fragment.getMap().tapMarker(marker);
				}
			}

			ListView arrivals = (ListView) activity.findViewById(R.id.detail_list);
			// Rows keep the order in which the arrivals were fed; they are not sorted by time.
			String[] shown = { "1:30 AM\n+2 min", "1:05 PM\n+2 min", "8:00 AM" };
			int[] colors = { Color.RED, Color.RED, Color.GREEN };
			assertEquals(3, arrivals.getAdapter().getCount());
			for (int i = 0; i < 3; i++) {
				TextView time = (TextView) arrivals.getAdapter().getView(i, null, arrivals).findViewById(R.id.arrival_time);
				assertEquals(shown[i], time.getText().toString());
				assertEquals(colors[i], time.getCurrentTextColor());
			}
			controller.pause().stop().destroy();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static String arrival(String time, int delay) {
		// org.json's parser accepts single quotes, which keeps these fragments readable inside
		// Java strings.
		return "{'arrival_time':'" + time + "','delay':" + delay + ",'route_name':'2','direction':'North','headsign':'North Park','fares':'$2.50'}";
	}

	private static ArrayList<Object> list(String json) throws Exception {
		// Wraps one parsed feature in a mutable list, the form that processStops and
		// processArrivals are given here.
		return new ArrayList<Object>(Arrays.asList(new JSONObject(json)));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row uses item_title or, failing that, title; a row with neither adds an empty
			// string so that indices still match positions.
			View title = row.findViewById(R.id.item_title) != null ? row.findViewById(R.id.item_title) : row.findViewById(R.id.title);
			titles.add(title == null ? "" : text(title));
		}
		return titles;
	}

	/** The route rows, which follow the Plan Your Trip row. */
	private static List<String> routes(ListView menu) {
		List<String> titles = titles(menu);
		// indexOf gives -1 if the planner row is absent, so the sublist then starts at 0 and
		// covers every row.
		return titles.subList(titles.indexOf("Plan Your Trip") + 1, titles.size());
	}

	private static void click(ListView list, String title) {
		int i = titles(list).indexOf(title);
		// The view handed over is a fresh one from the adapter rather than the one on screen,
		// together with the position and the list's id for it.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
	}
}
