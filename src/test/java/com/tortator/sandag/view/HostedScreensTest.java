/*
 * Starts TravelTimeView and SponsorView through intents the manifest must resolve. It also hosts
 * ScheduleMarker, VideoFragment and WeatherTiledOverlay in MainActivity or on its map. Each screen
 * is checked against stub files on disk or against feeds from a local HttpServer. That server is
 * created before and stopped after every test; it records each request URI in order and answers by
 * path from the feeds map, with 404 when a path is absent.
 */
package com.tortator.sandag.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileProvider;
import com.sun.net.httpserver.HttpServer;
import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.app.Globals;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.Data;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.fragment.MappingFragment;
import com.tortator.sandag.fragment.MoreFragmentTest;
import com.tortator.sandag.fragment.VideoFragment;
import com.tortator.sandag.overlays.ScheduleMarker;
import com.tortator.sandag.overlays.WeatherTiledOverlay;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Screens the app's own navigation does not open, started as the host starts a declared activity or hosted in
 * MainActivity and on its map; feeds that only the host names are served by a server inside the test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedScreensTest {

	@Test
	public void travelTimeViewListsTheServedCorridors() throws Exception {
		ActivityController<TravelTimeView> controller = start(TravelTimeView.class);
		// The expected corridor name is read from the stub file on disk rather than written here.
		String corridor = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/traffic/travel_times.json")), "UTF-8"))
				.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("name");
		View list = controller.get().findViewById(R.id.travel_time_list);
		Host.waitFor("corridors", () -> MoreFragmentTest.shown(list).contains(corridor));
		controller.pause().stop().destroy();
	}

	@Test
	public void sponsorViewShowsTheNineLogos() {
		ActivityController<SponsorView> controller = start(SponsorView.class);
		// A TreeSet makes the comparison ignore order and collapses a logo shown twice into one
		// entry.
		Set<Integer> logos = new TreeSet<Integer>();
		collectImages(controller.get().findViewById(android.R.id.content), logos);
		Set<Integer> expected = new TreeSet<Integer>();
		for (int id : new int[] { R.drawable.sponsor1, R.drawable.sponsor2, R.drawable.sponsor3, R.drawable.sponsor4,
				R.drawable.sponsor5, R.drawable.sponsor6, R.drawable.sponsor7, R.drawable.sponsor8, R.drawable.sponsor9 }) {
			expected.add(id);
		}
		assertEquals(expected, logos);
		controller.pause().stop().destroy();
	}

	/** The feeds that the hosts of VideoFragment and WeatherTiledOverlay name, by path; gzip-encoded when asked. */
	private final Map<String, byte[]> feeds = new HashMap<String, byte[]>();
	/**
	 * The handler runs on the server's thread while the test thread reads, hence a copy-on-write
	 * list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// Feeds are looked up by path alone, so a query string never changes the body: every
			// /weather/?T=... tile request gets the PNG stored under /weather/.
			byte[] body = feeds.get(exchange.getRequestURI().getPath());
			// Only an Accept-Encoding whose first value is exactly gzip triggers compression; a
			// header such as "gzip, deflate" does not match.
			if (body != null && "gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
					gzip.write(body);
				}
				body = bytes.toByteArray();
			}
			// A length of -1 sends the 404 with no body; the empty write after it adds nothing.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			exchange.getResponseBody().write(body == null ? new byte[0] : body);
			exchange.close();
		});
		server.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG made in the test serves as both the video thumbnail and the weather tile.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		feeds.put("/thumb.png", png.toByteArray());
		feeds.put("/weather/", png.toByteArray());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Selected routes: visible shapes and one stop marker per route serving the stop; fares sorted by amount. */
	@Test
	public void scheduleMarkerDrawsTheSelectedRoutesAndTheirStopsFromTheScheduleFeed() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		MappingFragment fragment = (MappingFragment) activity.getFragmentManager().findFragmentByTag("map_frag");
		GoogleMap map = fragment.getMap();
		// Routes 7 and 235 are selected and 2 is not, so route 2's shape and stops must be missing
		// from the map.
		Map<String, Boolean> selected = new HashMap<String, Boolean>();
		selected.put("7", true);
		selected.put("235", true);
		selected.put("2", false);
		ScheduleMarker layer = new ScheduleMarker(fragment, "sandag", map, "stops", "Bus stops", null, true, true, 600000,
				activity.getResources().getDrawable(R.drawable.transit), selected, Globals.GTFS_MTS);
		Host.waitFor("routes", () -> layer.getRouteIds() != null);

		Set<List<LatLng>> shapes = new HashSet<List<LatLng>>();
		List<String> stops = new ArrayList<String>();
		// The expectation is rebuilt from the same stub feed; shape points are [longitude,
		// latitude], hence index 1 goes first in LatLng.
		JSONArray routes = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/transit/sdmts.json")), "UTF-8")).getJSONArray("routes");
		for (int i = 0; i < routes.length(); i++) {
			JSONObject route = routes.getJSONObject(i);
			if (selected.get(route.getString("id"))) {
				List<LatLng> shape = new ArrayList<LatLng>();
				for (int j = 0; j < route.getJSONArray("shape").length(); j++) {
					JSONArray point = route.getJSONArray("shape").getJSONArray(j);
					shape.add(new LatLng(point.getDouble(1), point.getDouble(0)));
				}
				shapes.add(shape);
				for (int j = 0; j < route.getJSONArray("stops").length(); j++) {
					JSONObject stop = route.getJSONArray("stops").getJSONObject(j);
					stops.add(stop.getString("name") + " " + stop.getDouble("lat") + "," + stop.getDouble("lon"));
				}
			}
		}
		Set<List<LatLng>> drawn = new HashSet<List<LatLng>>();
		for (Polyline line : map.getPolylines()) {
			// Hidden polylines are ignored, and the sets make the comparison order-free.
			if (line.isVisible()) {
				drawn.add(line.getPoints());
			}
		}
		assertEquals(shapes, drawn);
		List<String> marked = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			// Stop markers are told apart by their title and compared as snippet plus position.
			if ("Bus stops".equals(marker.getTitle())) {
				marked.add(marker.getSnippet() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
			}
		}
		// Sorted lists keep duplicates, so a stop served by two selected routes must have two
		// markers.
		Collections.sort(stops);
		Collections.sort(marked);
		assertEquals(stops, marked);
		assertEquals(Arrays.asList("1.25", "2.50"), layer.getRouteFare().get("235"));
		assertNull("progress closed", activity.getFragmentManager().findFragmentByTag("progress_dialog"));
		controller.pause().stop().destroy();
	}

	@Test
	public void scheduleMarkerClosesItsProgressWhenTheFeedCannotBeLoaded() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MappingFragment fragment = (MappingFragment) controller.get().getFragmentManager().findFragmentByTag("map_frag");
		// No feed is served for "unserved", so loading fails and the progress dialog must still
		// close.
		new ScheduleMarker(fragment, "sandag", fragment.getMap(), "stops", "Bus stops", null, true, true, 600000,
				controller.get().getResources().getDrawable(R.drawable.transit), new HashMap<String, Boolean>(), "unserved");
		Host.run(0);
		Host.waitFor("progress closed", () -> controller.get().getFragmentManager().findFragmentByTag("progress_dialog") == null);
		controller.pause().stop().destroy();
	}

	@Test
	public void videoFragmentListsTheServedVideos() throws Exception {
		// Each video is designator, description, last updated with a -0700 offset, and duration;
		// the duration also names its URL path, so row 1 opens /0:48.
		String[][] videos = { { "I-805 at SR-52", "Crash cleared", "2025-06-03T08:30:00-0700", "1:05" },
				{ "SR-94 at I-5", "Lane closure", "2025-06-02T17:00:00-0700", "0:48" } };
		JSONArray features = new JSONArray();
		for (String[] video : videos) {
			features.put(new JSONObject().put("properties", new JSONObject().put("link_designator", video[0]).put("description", video[1])
					.put("last_updated", video[2]).put("duration", video[3]).put("image", url("/thumb.png")).put("url", url("/" + video[3]))));
		}
		feeds.put("/videos", new JSONObject().put("type", "FeatureCollection").put("features", features).toString().getBytes("UTF-8"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Added by hand under the tag video_frag, which the later lookup uses.
		activity.getFragmentManager().beginTransaction().add(R.id.container, VideoFragment.newInstance(url("/videos")), "video_frag").commit();
		Host.waitFor("video list", () -> activity.findViewById(R.id.video_list) != null
				&& ((ListView) activity.findViewById(R.id.video_list)).getAdapter() != null);
		ListView list = (ListView) activity.findViewById(R.id.video_list);
		assertEquals(videos.length, list.getAdapter().getCount());
		for (int i = 0; i < videos.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The expected date is the parsed instant passed through the default date-time format,
			// so the locale and zone match those the row is compared in.
			assertEquals(Arrays.asList(videos[i][0], videos[i][1], videos[i][3],
					DateFormat.getDateTimeInstance().format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(videos[i][2]))),
					Arrays.asList(text(row, R.id.video_title), text(row, R.id.video_desc), text(row, R.id.video_duration), text(row, R.id.video_date)));
			// The thumbnail comes from /thumb.png; a decoded bitmap shows that it loaded.
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.video_image)).getDrawable()).getBitmap());
		}
		assertFalse("loading message closed", activity.isMessageShowing());
		list.performItemClick(null, 1, 1);
		assertEquals(url("/0:48"), shadowOf(activity).getNextStartedActivity().getDataString());

		// An update to fewer videos: the shown rows stay whole until the list is rebuilt
		VideoFragment fragment = (VideoFragment) activity.getFragmentManager().findFragmentByTag("video_frag");
		// The shorter feed keeps only the first video.
		DataEvent shorter = new DataEvent(new StringResponse(null, 0, new JSONObject().put("features", new JSONArray().put(features.get(0))).toString()));
		fragment.actionUpdateEvent(shorter);
		assertEquals(videos[1][0], text(list.getAdapter().getView(1, null, list), R.id.video_title));
		Host.run(50);
		// Once the queued rebuild has run, one row is left.
		assertEquals(1, list.getAdapter().getCount());
		// An update that ends after the screen closed
		activity.getFragmentManager().beginTransaction().remove(fragment).commit();
		activity.getFragmentManager().executePendingTransactions();
		fragment.actionUpdateEvent(shorter);
		// The test passes only if handling an update for the removed fragment raised nothing.
		Host.run(50);
		controller.pause().stop().destroy();
	}

	/** The index feed starts tiles of the current layer; choosing another layer fetches its tiles. */
	@Test
	public void weatherTiledOverlayFetchesItsIndexThenTilesOfTheCurrentLayer() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MappingFragment fragment = (MappingFragment) controller.get().getFragmentManager().findFragmentByTag("map_frag");
		// Sublayers radar and clouds, with radar current; the index and tile URLs point at the
		// local server.
		WeatherTiledOverlay weather = new WeatherTiledOverlay(fragment.getMap(), "Weather", new String[] { "radar", "clouds" },
				new String[] { "Radar", "Clouds" }, "radar", url("/weather/index"), url("/weather"), 600000, true, 200, 256, 256);
		List<TileOverlay> overlays = fragment.getMap().getTileOverlays();
		// The overlay just added is taken to be the last one on the map.
		TileOverlay tiles = overlays.get(overlays.size() - 1);
		Data data = new Data();
		data.addDataUpdate(weather);
		// before the index is served, a check and a layer choice wait for it
		data.checkDatasets(false);
		weather.setCurrentSubLayer("radar");
		// The index still answers 404 at this point; it is only served after this.
		Host.run(0);
		feeds.put("/weather/index", "{\"radar\":\"nexrad\",\"clouds\":\"goes\"}".getBytes("UTF-8"));
		data.startTimer();
		for (String layer : new String[] { "radar", "clouds" }) {
			if (layer.equals("clouds")) {
				weather.setCurrentSubLayer(layer);
			}
			// The wait needs more than one request (the index and at least one tile), the newest
			// being a tile of this layer, and a tile held by the overlay.
			Host.waitFor(layer + " tile", () -> requests.size() > 1
					&& requests.get(requests.size() - 1).startsWith("/weather/?T=" + layer + "&") && !tiles.getTiles().isEmpty());
			String key = tiles.getTiles().keySet().iterator().next();
			assertNotSame(TileProvider.NO_TILE, tiles.getTiles().get(key));
			// Tile keys read zoom/x/y, so zxy[0] is the L parameter, zxy[1] is X and zxy[2] is Y.
			String[] zxy = key.split("/");
			assertEquals("/weather/?T=" + layer + "&WIDTH=256&HEIGHT=256&X=" + zxy[1] + "&Y=" + zxy[2] + "&L=" + zxy[0], requests.get(requests.size() - 1));
		}
		// Whatever happened before the index was served, it was the first thing fetched.
		assertEquals("/weather/index", requests.get(0));
		data.stopTimer();
		controller.pause().stop().destroy();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Starts the activity by an intent that the manifest must resolve. */
	private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		Intent intent = new Intent().setClassName("com.tortator.sandag", screen.getName());
		// A null resolve means the manifest does not declare the screen, and the failure names its
		// class.
		assertNotNull(screen + " declared", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static void collectImages(View view, Set<Integer> ids) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Records the resource id each drawable was created from; an ImageView with no
			// drawable is skipped, and only ViewGroups are walked into.
			ids.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectImages(((ViewGroup) view).getChildAt(i), ids);
			}
		}
	}
}
