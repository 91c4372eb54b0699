/*
 * Builds an IcmsTiledOverlay on MainActivity's map with sublayers 0 to 3 and feeds it layer lists
 * through actionUpdateEvent. It then checks getTileUrl for the chosen sublayer and the four time
 * labels on screen.
 */
package com.tortator.sandag.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.fragment.MappingFragment;
import com.tortator.sandag.view.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IcmsTiledOverlayTest {

	/**
	 * The layer table is keyed by each feature's offset (a later duplicate wins); a tile URL is the
	 * chosen layer's url + zoom/x/y.png, none for an offset the feed lacks; a label reads No Data
	 * where the offset is missing or its time unreadable; a feed that fails to parse empties the table.
	 */
	@Test
	public void layerTableKeyedByOffsetGivesTileUrlsAndLabels() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		MappingFragment fragment = (MappingFragment) activity.getFragmentManager().findFragmentByTag("map_frag");
		IcmsTiledOverlay overlay = new IcmsTiledOverlay(fragment, fragment.getMap(), "ICM", new String[] { "0", "1", "2", "3" },
				new String[] { "Current", "15m", "30m", "45m" }, "0", null, null, 600000, true, 255, 512, 512);
		// Offset 2 has a readable time, offset 0 has the unreadable "soon", and offset 1 is
		// absent. Offset 3's url is rewritten to tiles/1/, so its tile URL must come from the url
		// field, not from the offset.
		overlay.actionUpdateEvent(feed("{'features':[" + layer("2", "2025-06-03T16:00:00Z") + "," + layer("0", "soon") + ","
				+ layer("3", "2025-06-03T16:15:00Z").replace("tiles/3/", "tiles/1/") + "]}"));
		Host.run(50);
		// getTileUrl takes x, y, zoom, but the URL reads zoom/x/y: 12/701/1635 for x 701, y 1635,
		// zoom 12.
		assertEquals("http://traffic-data.example/tiles/0/12/701/1635.png", overlay.getTileUrl(701, 1635, 12));
		overlay.updateLayer("3");
		assertEquals("http://traffic-data.example/tiles/1/12/701/1635.png", overlay.getTileUrl(701, 1635, 12));
		overlay.updateLayer("1");
		// No feature has offset 1, so there is no URL.
		assertNull(overlay.getTileUrl(701, 1635, 12));
		Host.run(50);
		SimpleDateFormat served = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		served.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat shown = new SimpleDateFormat("h:mm a");
		// Labels by offset 0 to 3: offset 0 is No Data (unreadable time), offset 1 is No Data
		// (missing), and offsets 2 and 3 show their times in the default zone.
		assertEquals(Arrays.asList("No Data", "No Data", shown.format(served.parse("2025-06-03T16:00:00Z")),
				shown.format(served.parse("2025-06-03T16:15:00Z"))), Arrays.asList(text(activity, R.id.current),
				text(activity, R.id.fifteen), text(activity, R.id.thirty), text(activity, R.id.fortyfive)));

		overlay.updateLayer("2");
		// A body without a features array fails to parse and empties the table, so even offset 2
		// now gives null.
		overlay.actionUpdateEvent(feed("{'layers':[]}"));
		assertNull(overlay.getTileUrl(701, 1635, 12));
		controller.pause().stop().destroy();
	}

	private static DataEvent feed(String json) {
		return new DataEvent(new StringResponse(null, System.currentTimeMillis(), json));
	}

	private static String layer(String offset, String time) {
		return "{'offset':'" + offset + "','url':'http://traffic-data.example/tiles/" + offset
				+ "/','prediction_made_time':'2025-06-03T15:30:00Z','prediction_for_time':'" + time + "'}";
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
