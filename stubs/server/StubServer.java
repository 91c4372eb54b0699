// Stand-in for the app's servers on this machine: http on port 80 for traffic-data.example (TrafficFeeds),
// transit-data.example and schedule-feed.example (TransitService), https on port 443 for alerts-api.example
// (ClearPathService).
// Requests are routed by their Host header. Usage: StubServer [dataDir (stubs/data)] [keystore (target/stub-server/server.jks)]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private final TrafficFeeds traffic;
	private final TransitService transit;
	private final HttpHandler clearPath;

	public StubServer(Path dataDir) {
		traffic = new TrafficFeeds(dataDir.resolve("traffic"));
		transit = new TransitService(dataDir.resolve("transit"));
		clearPath = new ClearPathService(dataDir);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/data");
		File keystore = new File(args.length > 1 ? args[1] : "target/stub-server/server.jks");

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keystore, PASSWORD), PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		StubServer router = new StubServer(dataDir);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", router);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("stub server listening on 80 and 443, data " + dataDir.toAbsolutePath());
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		// NewGTFSManager's URLs carry a double slash after the host; the raw URI keeps it from reading as an authority
		String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
		try {
			boolean served;
			if (host.equals("alerts-api.example")) {
				clearPath.handle(ex);
				served = true;
			} else if (host.equals("traffic-data.example")) {
				served = traffic.serve(ex, path);
			} else if (host.equals("transit-data.example")) {
				served = transit.serve(ex, path);
			} else if (host.equals("schedule-feed.example")) {
				served = transit.serveFeed(ex, path);
			} else {
				served = false;
			}
			if (!served) {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			if (ex.getResponseCode() == -1) {
				ex.sendResponseHeaders(500, -1);
			}
		} finally {
			System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " " + ex.getResponseCode());
			ex.close();
		}
	}

	/**
	 * Sends a body, gzip-encoded when the request's Accept-Encoding asks for gzip.
	 */
	static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(body);
			}
			body = bytes.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Sends a value (Maps, Lists, Strings, numbers) as JSON, written by ClearPathService's JSON helper.
	 */
	static void sendJson(HttpExchange ex, Object value) throws IOException {
		send(ex, "application/json; charset=utf-8", ClearPathService.Json.write(value).getBytes("UTF-8"));
	}

	static Object readJson(Path file) throws IOException {
		return ClearPathService.Json.read(new String(Files.readAllBytes(file), "UTF-8"));
	}
}
