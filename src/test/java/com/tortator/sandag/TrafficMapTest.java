package com.tortator.sandag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;
import com.tortator.sandag.fragment.MappingFragment;
import com.tortator.sandag.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrafficMapTest {

	@Test
	public void trafficTabShowsTheServedIncidentsAsMarkers() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		GoogleMap map = ((MappingFragment) controller.get().getFragmentManager().findFragmentByTag("map_frag")).getMap();
		Host.waitFor("incident markers", () -> count(map, "Incident") == 5);
		assertEquals(32.80, map.getCameraPosition().target.latitude, 0.001);
		assertTrue(count(map, "Camera") > 0);
		controller.pause().stop().destroy();
	}

	private static int count(GoogleMap map, String layer) {
		int n = 0;
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(layer)) {
				n++;
			}
		}
		return n;
	}
}
