/*
 * Starts MainActivity under Robolectric with the served traffic feeds. start() waits until the map
 * holds 5 Incident, 4 Road Work, 3 Toll and 6 Camera markers. Markers are found by their title
 * (the layer) and snippet. stop() runs after each test, and within a test stop() then start()
 * checks what a new start restores: camera, hidden layers, traffic and menu choices. push() feeds
 * a fix to the fused location API and runs the looper, so follow-me and speech react before the
 * next assertion.
 */
package com.tortator.sandag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.tortator.sandag.fragment.MappingFragment;
import com.tortator.sandag.view.MainActivity;
import com.tortator.sandag.widget.ZoomView;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The Traffic tab with the served feeds of stubs/data/traffic.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficMapTest {

	/**
	 * The spoken text differs from the detail text shown for the same incident, which abbreviates
	 * "Dr." and adds "Expect delays.".
	 */
	private static final String COLLISION_TTS = "Collision on I-5 northbound at La Jolla Village Drive. Two right lanes blocked.";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GoogleMap map;

	@Test
	public void trafficTabShowsTheServedLayersAndKeepsTheCamera() {
		start();
		List<String> snippets = new ArrayList<String>();
		for (Marker marker : markers("Incident")) {
			snippets.add(marker.getSnippet());
		}
		Collections.sort(snippets);
		assertEquals(Arrays.asList("I-15 S", "I-5 N", "I-8 E", "SR-163 S", "SR-78 W"), snippets);
		// The camera the app opens on when no earlier position is kept.
		assertCamera(32.80, -117.10, 10);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.1, -117.3), 12));
		stop();
		start();
		// The moved camera is restored on the next start.
		assertCamera(33.1, -117.3, 12);
	}

	@Test
	public void tappingAMarkerShowsItsDetailAndTappingTheMapClosesIt() {
		start();
		map.tapMarker(marker("Incident", "I-5 N"));
		assertEquals("Incident", text(R.id.detail_title));
		assertEquals("I-5 N", text(R.id.detail_desc));
		assertEquals("Collision on I-5 northbound at La Jolla Village Dr.\nTwo right lanes blocked. Expect delays.",
				text(R.id.detail_details));
		// The feed's instant is formatted with the default DateFormat, so the expected text
		// follows the test machine's locale and time zone.
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(Instant.parse("2025-06-03T15:12:00Z").toEpochMilli())),
				text(R.id.detail_time));
		map.tapMap(new LatLng(32.7, -117.1));
		// A tap on the map outside any marker removes the detail view.
		assertNull(activity.findViewById(R.id.detail_title));

		map.tapMarker(marker("Camera", "I-5 at SR-52"));
		assertEquals("I-5 at SR-52", text(R.id.detail_desc));
		ZoomView image = (ZoomView) activity.findViewById(R.id.detail_image);
		// The camera image loads in the background; 352 × 240 is the size of the served image.
		Host.waitFor("camera image", () -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(352, bitmap.getWidth());
		assertEquals(240, bitmap.getHeight());
		map.tapMap(new LatLng(32.7, -117.1));
		assertNull(activity.findViewById(R.id.detail_image));
	}

	@Test
	public void layersMenuTogglesLayersTrafficAndDistanceAndTheChoicesAreKept() {
		start();
		ListView menu = openMenu();
		// Default choices: the 1/2 mile distance, all four layers and Google Traffic.
		assertEquals(Arrays.asList("1/2 mile", "Camera", "Google Traffic", "Incident", "Road Work", "Toll"), checked(menu));
		click(menu, "Toll");
		click(menu, "Google Traffic");
		click(menu, "1 mile");
		// Choosing "1 mile" also clears "1/2 mile", so only one distance is checked at a time.
		assertEquals(Arrays.asList("1 mile", "Camera", "Incident", "Road Work"), checked(menu));
		// Toll markers are hidden, not removed, while all 5 incidents stay visible.
		assertEquals(0, visible("Toll"));
		assertEquals(5, visible("Incident"));
		assertFalse(map.isTrafficEnabled());
		map.tapMap(new LatLng(32.7, -117.1));
		assertNull(activity.findViewById(R.id.menu_list));

		stop();
		start();
		assertEquals(0, visible("Toll"));
		assertEquals(6, visible("Camera"));
		assertFalse(map.isTrafficEnabled());
		// After a restart, Toll stays hidden, all 6 cameras are visible, traffic stays off and the
		// menu shows the same choices.
		assertEquals(Arrays.asList("1 mile", "Camera", "Incident", "Road Work"), checked(openMenu()));
	}

	@Test
	public void googleTrafficIsKeptWhenTheAppIsLeftOnAnotherMapTab() {
		start();
		// The Transit map shows no Google traffic; leaving the app there keeps the user's choice.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(map.isTrafficEnabled());
		stop();
		start();
		assertTrue(map.isTrafficEnabled());
	}

	@Test
	public void followMeMovesTheCameraWithEachFixUntilTheUserPans() {
		start();
		ImageButton button = (ImageButton) activity.findViewById(R.id.location_button);
		push(32.75, -117.15, 0);
		// A fix arriving before follow-me is turned on leaves the camera alone.
		assertCamera(32.80, -117.10, 10);

		// Turning follow-me on swaps the icon and moves the camera to the last fix at the same
		// zoom, and each later fix moves it again.
		button.performClick();
		assertEquals(R.drawable.follow_location, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertCamera(32.75, -117.15, 10);
		push(32.76, -117.16, 0);
		assertCamera(32.76, -117.16, 10);

		// Moving the camera ends following: the icon changes back and the next fix is ignored.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.9, -117.2), 12));
		assertEquals(R.drawable.nofollow_location, shadowOf(button.getDrawable()).getCreatedFromResId());
		push(32.77, -117.17, 0);
		assertCamera(32.9, -117.2, 12);
	}

	@Test
	public void aFixHeadingTowardsAnIncidentSpeaksItOnceAndATapSpeaksItAgain() {
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A third of a mile south of the I-5 N collision, heading north.
		push(32.8662, -117.2246, 10);
		// The same heading fix twice speaks the collision only once, while a marker tap speaks it
		// again.
		push(32.8662, -117.2246, 10);
		assertEquals(Arrays.asList(COLLISION_TTS), shadowOf(tts).getSpokenTextList());
		map.tapMarker(marker("Incident", "I-5 N"));
		assertEquals(Arrays.asList(COLLISION_TTS, COLLISION_TTS), shadowOf(tts).getSpokenTextList());

		// After "Off" is chosen in the menu, tapping another incident adds nothing to the spoken
		// list.
		click(openMenu(), "Off");
		map.tapMarker(marker("Incident", "I-15 S"));
		assertEquals(2, shadowOf(tts).getSpokenTextList().size());
	}

	private void start() {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		map = ((MappingFragment) activity.getFragmentManager().findFragmentByTag("map_frag")).getMap();
		Host.waitFor("the four marker layers", () -> markers("Incident").size() == 5 && markers("Road Work").size() == 4
				&& markers("Toll").size() == 3 && markers("Camera").size() == 6);
	}

	@After
	public void stop() {
		// stop() is both the @After step and a mid-test step, so a second call does nothing.
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private void assertCamera(double lat, double lon, float zoom) {
		// Coordinates and zoom are compared within 1e-4.
		assertEquals(lat, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(lon, map.getCameraPosition().target.longitude, 1e-4);
		assertEquals(zoom, map.getCameraPosition().zoom, 1e-4);
	}

	private List<Marker> markers(String layer) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(layer)) {
				markers.add(marker);
			}
		}
		return markers;
	}

	private int visible(String layer) {
		int n = 0;
		for (Marker marker : markers(layer)) {
			n += marker.isVisible() ? 1 : 0;
		}
		return n;
	}

	private Marker marker(String layer, String snippet) {
		for (Marker marker : markers(layer)) {
			if (marker.getSnippet().equals(snippet)) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + layer + " " + snippet);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void push(double lat, double lon, float bearing) {
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setBearing(bearing);
		LocationServices.FusedLocationApi.pushLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView openMenu() {
		activity.findViewById(R.id.settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.menu_list);
	}

	/** The row's title as shown, or null for a heading. */
	private static String title(ListView menu, int position) {
		// Builds a fresh row from the adapter. Headings have no item_title, so they give null.
		TextView title = (TextView) menu.getAdapter().getView(position, null, menu).findViewById(R.id.item_title);
		return title == null ? null : title.getText().toString();
	}

	/**
	 * Reads the ListView's checked state, not the row views, and sorts the titles so their order
	 * doesn't matter.
	 */
	private static List<String> checked(ListView menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.isItemChecked(i)) {
				titles.add(title(menu, i));
			}
		}
		Collections.sort(titles);
		return titles;
	}

	private static void click(ListView menu, String title) {
		for (int i = 0; i < menu.getCount(); i++) {
			if (title.equals(title(menu, i))) {
				// Clicks the row the way a tap would, passing a fresh view together with the row's
				// position and id.
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
