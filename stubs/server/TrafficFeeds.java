// Stand-in for the traffic feed server (traffic-data.example): serves the feed files of the data folder
// (/incidents -> traffic/incidents.json, ... construction, toll_info, cameras, travel_times, prediction_tiles)
// as they are, camera images drawn per request (/camera_images/{id}.jpg, id from cameras.json) and
// prediction tiles (/tiles/{layer}/{z}/{x}/{y}.png): the travel-time corridors of travel_times.json drawn in
// the colour of their speed at the layer's time (layer n = the corridor's n-th entry in "times").

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TrafficFeeds {

	private static final Pattern FEED = Pattern.compile("/([a-z_]+)");
	private static final Pattern CAMERA = Pattern.compile("/camera_images/([\\w-]+)\\.jpg");
	private static final Pattern TILE = Pattern.compile("/tiles/([0-3])/(\\d+)/(\\d+)/(\\d+)\\.png");
	private static final int TILE_SIZE = 512;

	private final Path dir;

	public TrafficFeeds(Path inDir) {
		dir = inDir;
	}

	public boolean serve(HttpExchange ex, String path) throws IOException {
		Matcher m;
		if ((m = FEED.matcher(path)).matches() && Files.isRegularFile(dir.resolve(m.group(1) + ".json"))) {
			StubServer.send(ex, "application/json; charset=utf-8", Files.readAllBytes(dir.resolve(m.group(1) + ".json")));
		} else if ((m = CAMERA.matcher(path)).matches() && findCamera(m.group(1))) {
			StubServer.send(ex, "image/jpeg", encode(cameraImage(m.group(1)), "jpg"));
		} else if ((m = TILE.matcher(path)).matches()) {
			StubServer.send(ex, "image/png", encode(tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))), "png"));
		} else {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> features(String feed) throws IOException {
		return (List<Map<String, Object>>) ((Map<String, Object>) StubServer.readJson(dir.resolve(feed + ".json"))).get("features");
	}

	@SuppressWarnings("unchecked")
	private boolean findCamera(String id) throws IOException {
		for (Map<String, Object> feature : features("cameras")) {
			if (id.equals(((Map<String, Object>) feature.get("properties")).get("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A road seen from a pole: sky by the hour in San Diego, lanes, and cars placed from the camera id and
	 * the current minute, so each camera shows its own picture that changes over time.
	 */
	private BufferedImage cameraImage(String id) {
		int w = 352, h = 240;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
		boolean day = now.getHour() >= 6 && now.getHour() < 20;
		g.setPaint(new GradientPaint(0, 0, day ? new Color(110, 160, 220) : new Color(10, 15, 40), 0, 80,
				day ? new Color(200, 220, 240) : new Color(40, 45, 70)));
		g.fillRect(0, 0, w, 80);
		g.setColor(day ? new Color(120, 130, 90) : new Color(30, 35, 30));
		g.fillRect(0, 80, w, h - 80);
		g.setColor(day ? Color.GRAY : Color.DARK_GRAY);
		g.fillPolygon(new int[] { 150, 202, w, 0 }, new int[] { 80, 80, h, h }, 4);
		g.setColor(Color.WHITE);
		for (int lane = 1; lane < 4; lane++) {
			for (int y = 84; y < h; y += 24) {
				int x1 = 150 + 13 * lane, x2 = lane * w / 4;
				g.drawLine(x1 + (x2 - x1) * (y - 80) / (h - 80), y, x1 + (x2 - x1) * (y + 10 - 80) / (h - 80), y + 10);
			}
		}
		Random random = new Random(id.hashCode() * 1440L + now.getHour() * 60 + now.getMinute());
		for (int i = 0; i < 6 + random.nextInt(10); i++) {
			int y = 84 + random.nextInt(h - 90);
			int lane = random.nextInt(4);
			double scale = (y - 80) / (double) (h - 80);
			int x = (int) (150 - 150 * scale + (52 + (w - 52) * scale) * (lane + 0.5) / 4);
			int size = (int) (6 + 30 * scale);
			g.setColor(day ? Color.getHSBColor(random.nextFloat(), 0.6f, 0.8f) : new Color(255, 240, 180));
			g.fillRect(x - size / 2, y - size / 3, size, size * 2 / 3);
		}
		g.dispose();
		return image;
	}

	@SuppressWarnings("unchecked")
	private BufferedImage tile(int layer, int zoom, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(zoom >= 13 ? 10 : 6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		double scale = Math.pow(2, zoom);
		for (Map<String, Object> feature : features("travel_times")) {
			List<List<Number>> coords = (List<List<Number>>) ((Map<String, Object>) feature.get("geometry")).get("coordinates");
			Map<String, Object> props = (Map<String, Object>) feature.get("properties");
			List<Map<String, Object>> times = (List<Map<String, Object>>) props.get("times");
			Object seconds = times.get(Math.min(layer, times.size() - 1)).get("travel_time");
			// Offset the two directions of a road so both show
			int side = "NE".contains(String.valueOf(props.get("direction"))) ? 3 : -3;
			Path2D.Double line = new Path2D.Double();
			double miles = 0;
			for (int i = 0; i < coords.size(); i++) {
				double lon = coords.get(i).get(0).doubleValue(), lat = coords.get(i).get(1).doubleValue();
				double px = ((lon + 180) / 360 * scale - x) * TILE_SIZE + side;
				double sin = Math.sin(Math.toRadians(lat));
				double py = ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale - y) * TILE_SIZE + side;
				if (i == 0) {
					line.moveTo(px, py);
				} else {
					line.lineTo(px, py);
					miles += distanceMiles(coords.get(i - 1), coords.get(i));
				}
			}
			double mph = seconds instanceof Number && ((Number) seconds).doubleValue() > 0 ? miles * 3600 / ((Number) seconds).doubleValue() : -1;
			g.setColor(mph < 0 ? Color.GRAY : mph >= 55 ? new Color(0, 170, 0, 220) : mph >= 40 ? new Color(240, 200, 0, 220)
					: mph >= 25 ? new Color(255, 120, 0, 220) : new Color(210, 0, 0, 220));
			g.draw(line);
		}
		g.dispose();
		return image;
	}

	private static double distanceMiles(List<Number> a, List<Number> b) {
		double lat1 = Math.toRadians(a.get(1).doubleValue()), lat2 = Math.toRadians(b.get(1).doubleValue());
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.get(0).doubleValue() - a.get(0).doubleValue());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, format, bytes);
		return bytes.toByteArray();
	}
}
