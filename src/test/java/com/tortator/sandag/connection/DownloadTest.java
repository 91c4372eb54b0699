/*
 * Starts a local HTTP server before each test and runs Download's text, image and cached reads
 * against it. Each request path tells the server two things: how many times to fail first, and
 * what body to send. The server counts requests per path in a map that both the server thread and
 * the test read, which is how the tests see how many tries each read makes. Every test uses its
 * own path names, so these counts never mix between calls.
 */
package com.tortator.sandag.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String TEXT = "incidents on I-5";
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, used as the cache's maximum age.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	/** Requests per path. */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Created fresh in startServer and stopped in stopServer, so each test gets its own server and
	 * an empty set of routes.
	 */
	private HttpServer server;

	/**
	 * Serves /{n}/{kind}/{name}: answers 500 to the first n requests of a path, then the body of kind: text, gz
	 * (gzip of the text), bz2 (bzip2 of the text), png, or empty; cut is the text after a first reply cut short.
	 */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads the chosen port back. A backlog
		// of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A leading slash makes parts[0] empty; for example "/2/text/k" splits into "", "2",
			// "text", "k", so parts[1] is the failure count and parts[2] the kind.
			String[] parts = path.split("/");
			// The counter is keyed by the full path. For "/1/text/b", the first request gets n =
			// 1, which is <= 1 and answers 500; the second gets n = 2 and answers 200.
			int n = hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body = new byte[0];
			int code = n <= Integer.parseInt(parts[1]) ? 500 : 200;
			if (parts[2].equals("cut") && n == 1) {
				// the first reply's connection drops after a few bytes of the body
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body("text"), 0, 6);
				exchange.getResponseBody().flush();
				throw new IOException("dropped");
			}
			if (code == 200) {
				body = body(parts[2]);
			}
			// Length -1 sends no body at all, so the "empty" kind is a 200 response with nothing
			// in it.
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] body(String kind) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = bytes;
		// Only gz and bz2 wrap the buffer in a compressor; png and every other kind write into it
		// directly.
		if (kind.equals("gz")) {
			out = new GZIPOutputStream(bytes);
		} else if (kind.equals("bz2")) {
			out = new BZip2CompressorOutputStream(bytes);
		}
		if (kind.equals("png")) {
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		} else if (!kind.equals("empty")) {
			// The text is padded with two leading spaces and a trailing newline. The tests expect
			// exactly TEXT back, so Download must trim the whitespace it reads.
			out.write(("  " + TEXT + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// Closing a compressor writes its trailer; without this close the gzip or bzip2 data would
		// be incomplete.
		out.close();
		return bytes.toByteArray();
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private int hits(String path) {
		// A path that was never requested counts as 0.
		return hits.containsKey(path) ? hits.get(path).get() : 0;
	}

	@Test
	public void textIsTriedTwiceAndImagesFourTimes() {
		// A failure count of 9 is higher than any number of tries, so every attempt gets a 500.
		StringResponse failed = Download.readStreamToString(url("/9/text/a"), null);
		assertNull(failed.getResponseString());
		// A failed read reports a time of -1.
		assertEquals(-1, failed.getTime());
		assertEquals(2, hits("/9/text/a"));
		assertEquals(TEXT, Download.readStreamToString(url("/1/text/b"), null).getResponseString());
		assertEquals(2, hits("/1/text/b"));
		// A 200 response with no body counts as a failure and is tried again.
		assertNull(Download.readStreamToString(url("/0/empty/c"), null).getResponseString());
		assertEquals(2, hits("/0/empty/c"));

		ImageResponse noImage = Download.readImage(url("/9/png/d"), null);
		assertNull(noImage.getResponseImage());
		assertEquals(-1, noImage.getTime());
		assertEquals(4, hits("/9/png/d"));
		// Three failures followed by a success on the fourth request, which is the last try an
		// image read makes.
		assertNotNull(Download.readImage(url("/3/png/e"), null).getResponseImage());
		assertEquals(4, hits("/3/png/e"));
	}

	@Test
	public void gzipAndBzip2ByArgumentOrUrlSuffix() {
		// Compression is chosen either by the argument ("gzip" or "bz2") or by the ".gz" or ".bz2"
		// ending of the address; a ".json" ending is read as plain text.
		assertEquals(TEXT, Download.readStreamToString(url("/0/gz/f"), "gzip").getResponseString());
		assertEquals(TEXT, Download.readStreamToString(url("/0/bz2/g"), "bz2").getResponseString());
		assertEquals(TEXT, Download.readStreamToString(url("/0/gz/h.gz"), null).getResponseString());
		assertEquals(TEXT, Download.readStreamToString(url("/0/bz2/i.bz2"), null).getResponseString());
		assertEquals(TEXT, Download.readStreamToString(url("/0/text/j.json"), null).getResponseString());
	}

	@Test
	public void aBodyThatCannotBeUnpackedFailsAndACutOffBodyIsFetchedAgainWhole() {
		// Plain text declared as gzip cannot be unpacked, and this counts as a failure that uses
		// both tries.
		assertNull(Download.readStreamToString(url("/0/text/l"), "gzip").getResponseString());
		assertEquals(2, hits("/0/text/l"));
		// The ".gz" ending applies to image reads as well; the plain body fails to unpack on all
		// four tries.
		assertNull(Download.readImage(url("/0/text/m.gz"), null).getResponseImage());
		assertEquals(4, hits("/0/text/m.gz"));
		// Only the second, whole reply is returned, never the six bytes of the dropped first
		// reply.
		assertEquals(TEXT, Download.readStreamToString(url("/0/cut/n"), null).getResponseString());
		assertEquals(2, hits("/0/cut/n"));
	}

	@Test
	public void cacheRefetchesOnceStaleAndAlwaysAfterAFailure() {
		String path = "/2/text/k";
		// Two forced failures use up both tries of this first call.
		assertEquals(-1, Download.readCachedStreamToString(url(path), null, HOUR).getTime());
		assertEquals(2, hits(path));
		// The failure was not cached, so this call goes to the server again; its third request
		// succeeds.
		Response fetched = Download.readCachedStreamToString(url(path), null, HOUR);
		assertEquals(TEXT, ((StringResponse) fetched).getResponseString());
		assertEquals(3, hits(path));
		// Within an hour, the cache returns the same response object without making a request.
		assertSame(fetched, Download.readCachedStreamToString(url(path), null, HOUR));
		assertEquals(3, hits(path));
		// A maximum age of 0 makes the cached entry stale at once, so the call makes one more
		// request.
		Download.readCachedStreamToString(url(path), null, 0);
		assertEquals(4, hits(path));
	}
}
