/*
 * Checks the travel time list on tab index 3: a visible spinner and no adapter until the first
 * answer is handled. After that come five corridors of five rows each, a name row followed by Now
 * and three forecast times with their durations. The second test feeds an update straight to
 * TravelTimeFragment to check row order and duration rounding.
 */
package com.tortator.sandag.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.view.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TravelTimesTest {

	@Test
	public void spinnerUntilTheServedCorridorsAreListedWithTheirTimes() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(3));
		// The tab's transaction alone, before any answer (perhaps from the download cache) is handled
		activity.getFragmentManager().executePendingTransactions();
		ListView list = (ListView) activity.findViewById(R.id.travel_time_list);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertNull(list.getAdapter());

		Host.waitFor("travel times", () -> list.getAdapter() != null);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		// 25 rows are five corridors of five, so the corridor names sit at every fifth index.
		assertEquals(25, list.getAdapter().getCount());
		List<String> titles = column(list, R.id.title);
		assertEquals(Arrays.asList("I-15 North: SR-163 to SR-78", "I-15 South: SR-78 to SR-163", "I-5 North: SR-52 to SR-78",
				"I-5 South: SR-78 to SR-52", "I-805 North: SR-94 to I-5"),
				Arrays.asList(titles.get(0), titles.get(5), titles.get(10), titles.get(15), titles.get(20)));
		// Feed times are UTC and shown as h:mm in the default zone; formatting the same instants
		// here keeps the expectation independent of the machine's zone.
		SimpleDateFormat served = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		served.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat shown = new SimpleDateFormat("h:mm a");
		assertEquals(Arrays.asList("Now", shown.format(served.parse("2025-06-03T15:45:00Z")), shown.format(served.parse("2025-06-03T16:00:00Z")),
				shown.format(served.parse("2025-06-03T16:15:00Z"))), titles.subList(1, 5));
		// Indices 1 to 4 are the first corridor's four durations; the name row at index 0 is
		// skipped.
		assertEquals(Arrays.asList("0h 20m", "0h 23m", "0h 27m", "0h 29m"), column(list, R.id.value).subList(1, 5));
		controller.pause().stop().destroy();
	}

	/**
	 * A feed update with rows out of order and odd durations: "current" first, then by time; seconds
	 * rounded up before hours and minutes are taken; no duration shows Updating; a feature without
	 * properties is skipped.
	 */
	@Test
	public void updateSortsRowsCurrentFirstAndRoundsDurationsUp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(3));
		Host.run(50);
		ListView list = (ListView) activity.findViewById(R.id.travel_time_list);
		// The first load is awaited so that it cannot arrive after the update fed below and
		// replace it.
		Host.waitFor("travel times", () -> list.getAdapter() != null);

		TravelTimeFragment fragment = (TravelTimeFragment) activity.getFragmentManager().findFragmentByTag("travel_time_frag");
		// Worked rounding: 3725.2 s becomes 3726 s, which is 1 h and 126 s, so 1h 2m. 59.5 becomes
		// 60, so 0h 1m. 7199.1 becomes 7200, so 2h 0m, where truncating first would give 1h 59m.
		// The second feature has no properties and adds no row, so 5 rows remain.
		fragment.actionUpdateEvent(new DataEvent(new StringResponse(null, System.currentTimeMillis(), "{'features':[{'properties':{"
				+ "'direction':'N','name':'A','times':[" + time("2025-06-03T16:15:00Z", "7199.1") + "," + time("current", "3725.2") + ","
				+ time("2025-06-03T15:45:00Z", "59.5") + "," + time("2025-06-03T16:00:00Z", "'n/a'") + "]}},{'geometry':null}]}")));
		Host.waitFor("the update", () -> list.getAdapter().getCount() == 5);
		assertEquals(Arrays.asList("A", "Now"), column(list, R.id.title).subList(0, 2));
		// Sorted order is current first, then 15:45, 16:00 and 16:15; the n/a duration at 16:00
		// shows Updating.
		assertEquals(Arrays.asList("1h 2m", "0h 1m", "Updating", "2h 0m"), column(list, R.id.value).subList(1, 5));
		controller.pause().stop().destroy();
	}

	private static String time(String time, String seconds) {
		// All entries share one last_updated value; travel_time is inserted raw, so it can be a
		// number or a quoted string.
		return "{'time':'" + time + "','travel_time':" + seconds + ",'last_updated':'2025-06-03T15:30:00Z'}";
	}

	private static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			// A row without the view contributes an empty string, keeping indices aligned with
			// positions.
			texts.add(text == null ? "" : text.getText().toString());
		}
		return texts;
	}
}
