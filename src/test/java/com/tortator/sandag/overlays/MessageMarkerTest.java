/*
 * Loads MessageMarker layers from GeoJSON fed through actionUpdateEvent onto a map taken from a
 * bare MapFragment. The first test checks which features become markers and what each marker
 * keeps. The second checks which markers checkTts hands to a SpeechManager for a fix's position,
 * bearing and range.
 */
package com.tortator.sandag.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapFragment;
import com.google.android.m4b.maps.model.Marker;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.speech.SpeechManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MessageMarkerTest {

	/**
	 * JUnit creates a new instance for each test, so every test draws on its own empty map.
	 */
	private final GoogleMap map = new MapFragment().getMap();

	@Test
	public void featuresBecomeMarkersWithSnippetMessageAndTime() {
		// Of seven entries, only those with both geometry and properties become markers, four
		// here; the bare 7, the entry without properties and the entry without geometry are
		// skipped.
		MessageMarker layer = load("{'features':["
				+ "{'geometry':{'coordinates':[-117.2246,32.8712]},'properties':{'id':'A','link_designator':'I-5','direction':'N',"
				+ "'last_updated':'2025-06-03T15:12:00Z','message':{'html':'<b>Crash</b>','tts':'Crash on I-5'}}},"
				+ "{'geometry':{'coordinates':[-117.1,32.9]},'properties':{'link_designator':'SR-52','last_updated':'yesterday'}},"
				+ "7,"
				+ "{'geometry':{'coordinates':[-117.1,32.9]}},"
				+ "{'properties':{'link_designator':'I-8'}},"
				+ "{'geometry':{'coordinates':[-117.1,32.9]},'properties':{'direction':'S'}},"
				+ "{'geometry':{'coordinates':[-117.1,32.9]},'properties':{}}]}");
		List<Marker> markers = map.getMarkers();
		List<String> snippets = new ArrayList<String>();
		for (Marker marker : markers) {
			assertEquals("Incident", marker.getTitle());
			snippets.add(marker.getSnippet());
		}
		// The snippet joins designator and direction with a space, uses whichever one is present,
		// or is empty.
		assertEquals(Arrays.asList("I-5 N", "SR-52", "S", ""), snippets);
		Marker full = markers.get(0);
		assertEquals(32.8712, full.getPosition().latitude, 1e-9);
		assertEquals(-117.2246, full.getPosition().longitude, 1e-9);
		assertEquals("<b>Crash</b>", layer.getMessage(full));
		assertEquals("Crash on I-5", layer.getTts(full));
		// The first feature's last_updated time in epoch milliseconds; the second feature's
		// unreadable time gives null.
		assertEquals(Long.valueOf(1748963520000L), layer.getTimestamp(full));
		assertEquals("A", layer.getId(full));
		assertNull(layer.getMessage(markers.get(1)));
		assertNull(layer.getTimestamp(markers.get(1)));
	}

	@Test
	public void onlyMarkersAheadInRangeAndHeadingTheSameWayAreSpoken() {
		// From the fix at 32.7, -117.1: 0.004 to 0.005 degrees of latitude is about a third of a
		// mile north, 0.03 about two miles.
		MessageMarker layer = load("{'features':["
				+ feature(32.705, -117.1, "'direction':'N',", "north ahead") + ","
				+ feature(32.705, -117.1, "'direction':'S',", "south ahead") + ","
				+ feature(32.704, -117.1, "", "any way ahead") + ","
				+ feature(32.73, -117.1, "'direction':'N',", "north far") + ","
				+ feature(32.7, -117.094, "'direction':'N',", "north to the east") + "]}");
		// Bearings 10 and 350 both count as heading north. Markers heading south, two miles off,
		// or beside the path to the east are left out, while the one with no direction is spoken
		// either way.
		assertEquals(Arrays.asList("any way ahead", "north ahead"), spoken(layer, 10, 1f));
		assertEquals(Arrays.asList("any way ahead", "north ahead"), spoken(layer, 350, 1f));
		// A bearing of exactly 0 speaks nothing, and neither does a quarter-mile range, which
		// stops short of the markers about a third of a mile ahead.
		assertEquals(Collections.emptyList(), spoken(layer, 0, 1f));
		assertEquals(Collections.emptyList(), spoken(layer, 10, 0.25f));
	}

	private static String feature(double lat, double lon, String direction, String tts) {
		return "{'geometry':{'coordinates':[" + lon + "," + lat + "]},'properties':{" + direction
				+ "'message':{'tts':'" + tts + "'}}}";
	}

	private MessageMarker load(String json) {
		MessageMarker layer = new MessageMarker("test", map, "Incident", "Incident", null, true, true, 300000,
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
						Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		layer.actionUpdateEvent(new DataEvent(new StringResponse(null, 0, json)));
		// Idling the main looper runs any work the update posted, so the markers exist when the
		// test reads the map.
		shadowOf(Looper.getMainLooper()).idle();
		return layer;
	}

	/** What a fresh SpeechManager says for a fix at 32.7, -117.1 with the given bearing, sorted. */
	private static List<String> spoken(MessageMarker layer, float bearing, float miles) {
		SpeechManager speech = new SpeechManager(RuntimeEnvironment.getApplication());
		// Read right after construction, this is the TextToSpeech instance that the new
		// SpeechManager created.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Location fix = new Location("gps");
		fix.setLatitude(32.7);
		fix.setLongitude(-117.1);
		fix.setBearing(bearing);
		layer.checkTts(fix, miles, speech);
		// destruct clears the spoken history, which is shared by all SpeechManagers.
		speech.destruct();
		List<String> texts = new ArrayList<String>(shadowOf(tts).getSpokenTextList());
		// Sorted, because the order of speaking is not what is checked.
		Collections.sort(texts);
		return texts;
	}
}
