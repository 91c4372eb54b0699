/*
 * Drives the NewGTFSManager singleton's route requests and records every delegate callback. It
 * checks that a route is reported once, with its shape, stops and arrivals, and that a route
 * request replaced by a newer one is never reported. It also checks that none of the earlier
 * route's data mixes into the newer result.
 */
package com.tortator.sandag.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tortator.sandag.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewGTFSManagerTest {

	/**
	 * The delegate hears of a route once its shape, stops and arrivals have all arrived; a request
	 * replaced by a newer one is dropped and nothing of it or of the route before mixes in.
	 */
	@Test
	public void delegateHearsOnceWithShapeStopsAndArrivalsOfTheLatestRouteOnly() throws Exception {
		// Called with null. The manager is shared, so its delegate is set here and cleared again
		// at the end.
		NewGTFSManager manager = NewGTFSManager.getInstance(null);
		List<Object[]> calls = new ArrayList<Object[]>();
		manager.setDelegate(new NewGTFSDelegate() {
			public void activeRoutesLoaded(String agency) {
			}

			public void routeComponentInfoLoaded(String agency, String routeID, ArrayList<Object> shape, ArrayList<Object> stops,
					ArrayList<Object> arrivals) {
				// Stores the route id followed by the three lists, in the order the assertions
				// index them.
				calls.add(new Object[] { routeID, shape, stops, arrivals });
			}
		});
		manager.getRouteComponentInfo("sdmts", "7", "180");
		Host.waitFor("route 7", () -> calls.size() == 1);
		assertEquals("7", calls.get(0)[0]);
		// Index 3 holds the arrivals.
		assertNotNull(calls.get(0)[3]);

		manager.getRouteComponentInfo("sdmts", "235", "180");
		// Sent straight after the request for 235, so 235 should be replaced before it is
		// reported.
		manager.getRouteComponentInfo("sdmts", "2", "180");
		Host.waitFor("route 2", () -> calls.size() == 2);
		// Runs 300 ms more, so that a late callback for route 235 would show up as a third call.
		Host.run(300);
		// Cleared before the assertions, so the singleton keeps no reference to this test's list.
		manager.setDelegate(null);
		assertEquals(2, calls.size());
		assertEquals("2", calls.get(1)[0]);
		@SuppressWarnings("unchecked")
		List<Object> shape = (List<Object>) calls.get(1)[1];
		assertEquals(7, shape.size());
		// Each shape point is a JSON array with the longitude first.
		assertEquals(-117.1597, ((JSONArray) shape.get(0)).getDouble(0), 1e-9);
		Set<String> route2 = new HashSet<String>(Arrays.asList("10133", "10221", "10340", "10352", "10361"));
		assertEquals(route2, stopIds(calls.get(1)[2]));
		// Stops and arrivals must both hold exactly route 2's stop ids, so nothing left over from
		// route 7 or 235 slipped in.
		assertEquals(route2, stopIds(calls.get(1)[3]));
	}

	private static Set<String> stopIds(Object features) throws Exception {
		// A set ignores order and merges duplicate stop ids.
		Set<String> ids = new HashSet<String>();
		for (Object feature : (List<?>) features) {
			ids.add(((JSONObject) feature).getJSONObject("properties").getString("stop_id"));
		}
		return ids;
	}
}
