package com.tortator.sandag.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class Download {

	/**
	 * Cache keyed by the full location string and shared by every caller; entries are replaced
	 * when stale but never removed.
	 */
	private static Map<String, Response> cachedResponses = new HashMap<String, Response>();
	private static String appIdent;

	/**
	 * Sets application identity echo string.
	 *
	 * @param inAppIdent the ident string to display in error messages
	 */
	public static void setAppIdent(String inAppIdent) {
		appIdent = inAppIdent;
	}

	/**
	 * Constructs HttpURLConnection from URL
	 *
	 * @param url the URL value
	 * @param contentType the gzip or bz2 content type
	 * @return the HttpURLConnection object
	 */
	private static HttpURLConnection getURLConnection(URL url, String contentType) {
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) url.openConnection();

			// Values are milliseconds: 10 s to connect, 20 s between reads.
			int connectionTimeOut = 10000;
			int readTimeOut = 20000;

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setConnectTimeout(connectionTimeOut);
			connection.setReadTimeout(readTimeOut);

			connection.setRequestProperty("User-Agent", "iticonn/2.0");

			// With a null content type no Accept-Encoding header is sent.
			if (contentType != null) {
				connection.setRequestProperty("Accept-Encoding", contentType);
			}
		} catch (IOException e) {
			connection = null;
		}

		return connection;
	}

	/**
	 * Grabs InputStream from a given HttpURLConnection.
	 *
	 * @param conn the initiating HttpURLConnection object
	 * @param contentType the content type to decompress
	 * @return InputStream object
	 */
	public static InputStream getInputStream(HttpURLConnection conn, String contentType) {
		InputStream inputStream;
		try {
			// Every failure path, whether a null connection, a null stream or an IOException,
			// yields null rather than throwing.
			if (conn != null) {
				inputStream = conn.getInputStream();
				if (inputStream != null) {
					if (contentType != null) {
						// Only "gzip" and "bz2" wrap the stream; any other named type passes the
						// raw stream through.
						if (contentType.equalsIgnoreCase("gzip")) {
							inputStream = new GZIPInputStream(inputStream);
						} else if (contentType.equalsIgnoreCase("bz2")) {
							inputStream = new BZip2CompressorInputStream(inputStream);
						}
					} else {
						// With no content type, the URL suffix decides, so ".../feed.bz2" is
						// bzip2-decoded and ".../feed.gz" gunzipped.
						if (conn.getURL().toString().endsWith(".bz2")) {
							inputStream = new BZip2CompressorInputStream(inputStream);
						} else if (conn.getURL().toString().endsWith(".gz")) {
							inputStream = new GZIPInputStream(inputStream);
						}
					}
				} else {
					inputStream = null;
				}
			} else {
				inputStream = null;
			}
		} catch (IOException e) {
			inputStream = null;
		}

		return inputStream;
	}

	/**
	 * Creates a 'connector' genericized response item.
	 *
	 * @param url the URL value
	 * @param contentType the content type to decompress
	 *
	 * @return a Connector object with http connection response and input stream
	 */
	private static Connector getConnector(URL url, String contentType) {
		Connector connector;
		try {
			HttpURLConnection urlConnection = getURLConnection(url, contentType);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.setRequestMethod("GET");
			if (contentType != null) {
				urlConnection.setRequestProperty("Accept-Encoding", contentType);
			}

			// Reading the status code sends the request; headers and body are read only
			// afterwards.
			int responseCode = urlConnection.getResponseCode();
			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			InputStream inputStream = Download.getInputStream(urlConnection, contentType);

			connector = new Connector(inputStream, headers, responseCode);
		} catch (IOException e) {
			// Code -1 falls outside 200–299, so callers count it as a failed attempt.
			connector = new Connector(null, null, -1);
		}

		return connector;
	}

	/**
	 * Makes at most two attempts. Each non-2xx status, empty body or IOException increments the
	 * counter, and the first non-empty body is returned trimmed and stamped with the current time.
	 */
	public static StringResponse readStreamToString(String location, String content) {
		StringBuilder val = null;
		int counter = 0;

		do {
			try {
				// A retry starts over, so a body cut off in an earlier attempt is not kept.
				val = null;
				URL url = new URL(location);
				Connector connector = getConnector(url, content);

				if ((connector.getResponseCode() >= 200) && (connector.getResponseCode() < 300)) {
					if (connector.getInputStream() == null) {
						throw new IOException("No readable body on " + location);
					}
					char[] buffer = new char[4096];
					BufferedReader buffRead = new BufferedReader(new InputStreamReader(
							connector.getInputStream()));
					int len;
					while ((len = buffRead.read(buffer)) != -1) {
						if (val != null) {
							val.append(String.copyValueOf(buffer, 0, len));
						} else {
							val = new StringBuilder(len);
							val.append(String.copyValueOf(buffer, 0, len));
						}
					}
					buffRead.close();
					// A 2xx response with no characters counts as a failure, so an empty body
					// never produces a success.
					if (val != null) {
						return new StringResponse(connector.getHeaders(), System.currentTimeMillis(), val.toString().trim());
					} else {
						Log.e(appIdent, "Error making string, try again");
						counter++;
					}
				} else {
					Log.e(appIdent, "Error response code not 2** on " + location);
					counter++;
				}
			} catch (IOException e) {
				Log.e(appIdent, "read stream to string...", e);
				counter++;
			}
		} while (counter < 2);

		// Failure sentinel: null headers, time -1 and a null string.
		return new StringResponse(null, -1, null);
	}

	/**
	 * Makes up to four attempts, counting non-2xx statuses and IOExceptions. An OutOfMemoryError
	 * ends the loop at once with the failure sentinel. A stream that BitmapFactory cannot decode
	 * still returns success, with a null bitmap.
	 */
	public static ImageResponse readImage(String url, String content) {
		Connector connector;
		Bitmap bitMap;
		int counter = 0;
		do {
			try {
				connector = getConnector(new URL(url), content);

				if ((connector.getResponseCode() >= 200) && (connector.getResponseCode() < 300)) {
					if (connector.getInputStream() == null) {
						throw new IOException("No readable body on " + url);
					}
					bitMap = BitmapFactory.decodeStream(connector.getInputStream());
					connector.getInputStream().close();

					return new ImageResponse(connector.getHeaders(), System.currentTimeMillis(), bitMap);
				} else {
					Log.e(appIdent, "Error response code: "+ connector.getResponseCode() + " on " + url);
					counter++;
				}
			} catch (IOException ioe) {
				Log.e(appIdent, "read image ioerror...", ioe);
				counter++;
			} catch (OutOfMemoryError oome) {
				Log.e(appIdent, "Out of memory while trying to create bitmap...", oome);
				return new ImageResponse(null, -1, null);
			}
		} while (counter < 4);

		return new ImageResponse(null, -1, null);
	}

	/**
	 * Refetches when the entry's age is at least timeout ms. For example, an entry fetched at 1000
	 * with timeout 30000 is reused until 30999 and refetched at 31000. A failure sentinel has time
	 * -1, so any non-negative timeout shorter than the current clock refetches it on the next
	 * call, and a timeout of 0 refetches every time.
	 */
	public static Response readCachedStreamToString(String location, String content,
			long timeout) {
		Response response;
		if (cachedResponses.containsKey(location)) {
			response = cachedResponses.get(location);
			if (System.currentTimeMillis() - response.getTime() >= timeout) {
				response = readStreamToString(location, content);
				cachedResponses.put(location, response);
			}
		} else {
			response = readStreamToString(location, content);
			cachedResponses.put(location, response);
		}
		return response;

	}

}
