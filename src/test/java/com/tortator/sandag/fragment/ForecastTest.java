/*
 * Starts MainActivity, waits for the traffic map's camera markers, then selects the second tab and
 * checks the forecast screen. The screen shows a progress dialog, radio button labels taken from
 * the feed's prediction times, and the incident and road work markers. Clicking thirty must fetch
 * tiles from that offset's layer, which the test confirms in the local server's request log. The
 * dialog must be gone at the end.
 */
package com.tortator.sandag.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.RadioButton;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.TileOverlay;
import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.view.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

	@Test
	public void buttonsShowThePredictionTimesAndThirtyMinutesFetchesItsLayersTiles() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		GoogleMap map = ((MappingFragment) activity.getFragmentManager().findFragmentByTag("map_frag")).getMap();
		// Six camera markers mean the traffic map has finished loading before the tab changes.
		Host.waitFor("the traffic map's layers", () -> count(map, "Camera") == 6);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		Host.run(50);
		DialogFragment progress = (DialogFragment) activity.getFragmentManager().findFragmentByTag("progress_dialog");
		// The progress dialog is showing while the forecast loads.
		assertTrue(progress.getDialog().isShowing());

		// Labels are the feed's prediction_for_time values of offsets 0..3 (UTC), as h:mm a
		SimpleDateFormat served = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		served.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formats in the JVM's default time zone, so the expected labels follow the zone the test
		// runs in.
		SimpleDateFormat shown = new SimpleDateFormat("h:mm a");
		RadioButton thirty = (RadioButton) activity.findViewById(R.id.thirty);
		String expected = shown.format(served.parse("2025-06-03T16:00:00Z"));
		// The labels arrive asynchronously, so the test waits on thirty and then reads the other
		// labels without waiting.
		Host.waitFor("forecast labels", () -> thirty.getText().toString().equals(expected));
		assertEquals(shown.format(served.parse("2025-06-03T15:30:00Z")), text(activity, R.id.current));
		assertEquals(shown.format(served.parse("2025-06-03T15:45:00Z")), text(activity, R.id.fifteen));
		assertEquals(shown.format(served.parse("2025-06-03T16:15:00Z")), text(activity, R.id.fortyfive));

		Host.waitFor("incident and road work markers", () -> count(map, "Incident") == 5 && count(map, "Road Work") == 4);
		// 5 + 4 = 9, so the forecast map shows no markers other than incidents and road work; the
		// six cameras are gone.
		assertEquals(9, map.getMarkers().size());

		// The tile under the camera comes from offset 2's url (the server logs what it served)
		int logged = serverLog().length();
		thirty.performClick();
		TileOverlay overlay = map.getTileOverlays().get(0);
		Host.waitFor("a 30 min tile", () -> !overlay.getTiles().isEmpty());
		// The expected log line is built from the first tile key the overlay holds.
		String tile = "GET traffic-data.example/tiles/2/" + overlay.getTiles().keySet().iterator().next() + ".png 200";
		Host.waitFor(tile, () -> serverLog().substring(logged).contains(tile));

		// The dialog fragment is removed once loading ends.
		Host.waitFor("progress dialog gone", () -> activity.getFragmentManager().findFragmentByTag("progress_dialog") == null);
		controller.pause().stop().destroy();
	}

	private static String text(MainActivity activity, int id) {
		return ((RadioButton) activity.findViewById(id)).getText().toString();
	}

	private static int count(GoogleMap map, String layer) {
		// Counts markers whose title exactly equals the layer name.
		int n = 0;
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(layer)) {
				n++;
			}
		}
		return n;
	}

	private static String serverLog() {
		try {
			// Reads the whole log again on each call and rethrows any failure unchecked, so the
			// wait lambdas can call it.
			return new String(Files.readAllBytes(Paths.get("target/stub-server/server.log")), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
