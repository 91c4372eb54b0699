// Stand-in for the transit servers: from the schedule file of each agency (transit/{agency}.json: routes with id,
// name, fares, shape [[lon, lat], ...], stops, and trips per direction running from "first" to "last" departure
// every "headway" minutes, with stop_times [[stop id, minutes after departure], ...] and delays in seconds taken
// in turn by successive departures) it serves, for transit-data.example (serve), /active_route_list/{agency},
// /routes/{agency}/{route}, /stops_in_active_route/{agency}/{route} and /route_arrivals/{agency}/{route}/{minutes}
// (arrivals from now to now + minutes, in America/Los_Angeles, hours of a service day past midnight given as 24
// and above), and /cameras (transit/cameras.json as it is); for schedule-feed.example (serveFeed), per feed
// (gtfs_mts, gtfs_nctd or the agency itself) /{feed}/routes_new.geojson (route shapes with route_id),
// /{feed}/stops_new.geojson (stops with stop_id, stop_name and routeId, the ids of the routes serving them) and
// /{feed}/fare_new.geojson ({route id: [{"price": "2.50"}, ...]}, the dollar amounts of the route's fares).

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransitService {

	private static final ZoneId ZONE = ZoneId.of("America/Los_Angeles");
	private static final Map<String, String> FEEDS = Map.of("gtfs_mts", "sdmts", "gtfs_nctd", "nctd");

	private final Path dir;

	public TransitService(Path inDir) {
		dir = inDir;
	}

	public boolean serve(HttpExchange ex, String path) throws IOException {
		String[] parts = path.substring(1).split("/");
		if (parts.length == 1 && parts[0].equals("cameras")) {
			StubServer.send(ex, "application/json; charset=utf-8", Files.readAllBytes(dir.resolve("cameras.json")));
			return true;
		}
		List<Map<String, Object>> routes = parts.length < 2 ? null : routes(parts[1]);
		if (routes == null) {
			return false;
		}
		if (parts[0].equals("active_route_list") && parts.length == 2) {
			List<Object> features = new ArrayList<Object>();
			for (Map<String, Object> route : routes) {
				features.add(map("type", "Feature", "geometry", null, "properties", map("id", route.get("id"), "name", route.get("name"))));
			}
			StubServer.sendJson(ex, collection(features));
			return true;
		}
		Map<String, Object> route = null;
		for (Map<String, Object> one : routes) {
			if (parts.length > 2 && id(one).equals(parts[2])) {
				route = one;
			}
		}
		if (route == null) {
			return false;
		}
		if (parts[0].equals("routes") && parts.length == 3) {
			StubServer.sendJson(ex, collection(List.of(feature("LineString", route.get("shape"), map("id", route.get("id"), "name", route.get("name"))))));
		} else if (parts[0].equals("stops_in_active_route") && parts.length == 3) {
			StubServer.sendJson(ex, stopFeatures(route, null));
		} else if (parts[0].equals("route_arrivals") && parts.length == 4 && parts[3].matches("\\d{1,4}")) {
			StubServer.sendJson(ex, stopFeatures(route, arrivals(route, Integer.parseInt(parts[3]))));
		} else {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean serveFeed(HttpExchange ex, String path) throws IOException {
		String[] parts = path.substring(1).split("/");
		List<Map<String, Object>> routes = parts.length == 2 ? routes(FEEDS.getOrDefault(parts[0], parts[0])) : null;
		if (routes == null) {
			return false;
		}
		List<Object> shapes = new ArrayList<Object>(), stops = new ArrayList<Object>();
		Map<Object, List<Object>> stopRoutes = new HashMap<Object, List<Object>>();
		Map<String, Object> fares = new LinkedHashMap<String, Object>();
		for (Map<String, Object> route : routes) {
			shapes.add(feature("LineString", route.get("shape"), map("route_id", id(route))));
			for (Map<String, Object> stop : (List<Map<String, Object>>) route.get("stops")) {
				if (!stopRoutes.containsKey(stop.get("id"))) {
					stopRoutes.put(stop.get("id"), new ArrayList<Object>());
					stops.add(feature("Point", List.of(stop.get("lon"), stop.get("lat")),
							map("stop_id", stop.get("id"), "stop_name", stop.get("name"), "routeId", stopRoutes.get(stop.get("id")))));
				}
				stopRoutes.get(stop.get("id")).add(id(route));
			}
			List<Object> prices = new ArrayList<Object>();
			for (Matcher price = Pattern.compile("\\$(\\d+\\.\\d\\d)").matcher((String) route.get("fares")); price.find();) {
				prices.add(map("price", price.group(1)));
			}
			fares.put(id(route), prices);
		}
		if (parts[1].equals("routes_new.geojson")) {
			StubServer.sendJson(ex, collection(shapes));
		} else if (parts[1].equals("stops_new.geojson")) {
			StubServer.sendJson(ex, collection(stops));
		} else if (parts[1].equals("fare_new.geojson")) {
			StubServer.sendJson(ex, fares);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The routes of the agency's schedule file, null for an agency without one.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> routes(String agency) throws IOException {
		if (!agency.matches("[a-z]+") || !Files.isRegularFile(dir.resolve(agency + ".json"))) {
			return null;
		}
		return (List<Map<String, Object>>) ((Map<String, Object>) StubServer.readJson(dir.resolve(agency + ".json"))).get("routes");
	}

	private static Map<String, Object> feature(String type, Object coordinates, Map<String, Object> properties) {
		return map("type", "Feature", "geometry", map("type", type, "coordinates", coordinates), "properties", properties);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Map<String, Object> collection(List<Object> features) {
		return map("type", "FeatureCollection", "features", features);
	}

	private static String id(Map<String, Object> route) {
		return String.valueOf(((Number) route.get("id")).intValue());
	}

	private static int number(Object value) {
		return ((Number) value).intValue();
	}

	/**
	 * The route's stops as point features; with arrivals, each carries its arrivals in time order.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> stopFeatures(Map<String, Object> route, Map<Object, TreeMap<Long, Object>> arrivals) {
		List<Object> features = new ArrayList<Object>();
		for (Map<String, Object> stop : (List<Map<String, Object>>) route.get("stops")) {
			Map<String, Object> properties = map("stop_id", stop.get("id"), "stop_name", stop.get("name"));
			if (arrivals != null) {
				TreeMap<Long, Object> times = arrivals.get(stop.get("id"));
				properties.put("arrivals", times == null ? List.of() : new ArrayList<Object>(times.values()));
			}
			features.add(feature("Point", List.of(stop.get("lon"), stop.get("lat")), properties));
		}
		return collection(features);
	}

	/**
	 * Arrivals per stop id, keyed by expected time (epoch milliseconds, schedule plus delay, made unique),
	 * for every departure of the service days around now whose expected time falls within the window.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Object, TreeMap<Long, Object>> arrivals(Map<String, Object> route, int minutes) {
		Map<Object, TreeMap<Long, Object>> result = new HashMap<Object, TreeMap<Long, Object>>();
		long from = System.currentTimeMillis() / 1000, to = from + minutes * 60L;
		LocalDate today = LocalDate.now(ZONE);
		for (LocalDate day = today.minusDays(1); !day.isAfter(today.plusDays(minutes / 1440 + 1)); day = day.plusDays(1)) {
			// Service day times count from noon minus 12 hours
			long base = day.atTime(12, 0).atZone(ZONE).toEpochSecond() - 12 * 3600;
			for (Map<String, Object> trip : (List<Map<String, Object>>) route.get("trips")) {
				List<Object> delays = (List<Object>) trip.get("delays");
				int k = 0;
				for (int departure = minutes(trip.get("first")); departure <= minutes(trip.get("last")); departure += number(trip.get("headway")), k++) {
					int delay = delays == null || delays.isEmpty() ? 0 : number(delays.get(k % delays.size()));
					for (List<Object> stopTime : (List<List<Object>>) trip.get("stop_times")) {
						int seconds = (departure + number(stopTime.get(1))) * 60;
						long expected = base + seconds + delay;
						if (expected >= from && expected <= to) {
							TreeMap<Long, Object> times = result.computeIfAbsent(stopTime.get(0), stop -> new TreeMap<Long, Object>());
							times.put(expected * 1000 + times.size(), map("arrival_time", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60),
									"delay", delay, "route_name", id(route), "direction", trip.get("direction"), "headsign", trip.get("headsign"), "fares", route.get("fares")));
						}
					}
				}
			}
		}
		return result;
	}

	private static int minutes(Object hhmm) {
		String[] hm = ((String) hhmm).split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}
}
