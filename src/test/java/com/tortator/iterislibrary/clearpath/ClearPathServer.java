package com.tortator.iterislibrary.clearpath;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tortator.sandag.Host;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The ClearPath server replacement as the tests see it: requests over https as a signed-in user
 * (a client of its own, so the app's cookie jar is left alone), and this install's registration
 * as the app starts it.
 */
public final class ClearPathServer {

	private static final String BASE = "https://alerts-api.example";
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private final String session;

	/** Signs in as the user. */
	public ClearPathServer(String username, String password) throws Exception {
		HttpResponse<String> reply = send(HttpRequest.newBuilder(URI.create(BASE + "/login/?username=" + username + "&password=" + password)), 200);
		session = reply.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("AUTH_MERIDIAN=")).findFirst().get().split(";")[0];
	}

	/** Signs in as this install's user. */
	public static ClearPathServer asInstall(Activity activity) throws Exception {
		ClearPathRegistrationSingleton install = ClearPathRegistrationSingleton.getInstance(activity);
		return new ClearPathServer(install.getUsername(), install.getPassword());
	}

	public JSONObject get(String path) throws Exception {
		return new JSONObject(send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Cookie", session), 200).body());
	}

	/** The user's method with this destination, or null. */
	public JSONObject method(String destination) throws Exception {
		return byDestination(get("/method/"), destination);
	}

	/** The method with this destination among methods keyed by jid, or null. */
	public static JSONObject byDestination(JSONObject methods, String destination) throws Exception {
		for (Iterator<String> keys = methods.keys(); keys.hasNext();) {
			JSONObject method = methods.getJSONObject(keys.next());
			if (method.getString("destination").equals(destination)) {
				return method;
			}
		}
		return null;
	}

	/** Adds a delivery to a method as the alert system does; returns it. */
	public static JSONObject deliver(String jid, String body) throws Exception {
		return new JSONObject(send(HttpRequest.newBuilder(URI.create(BASE + "/method/" + jid + "/delivery/"))
				.POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("body", body).toString())), 201).body());
	}

	/**
	 * Starts this install's registration as the app does (ClearPathRegistrationSingleton.start())
	 * and runs the looper until Registration holds newly loaded data.
	 */
	public static void register(Activity activity) {
		Registration registration = Registration.getInstance(activity);
		Object before = registration.getMethods();
		ClearPathRegistrationSingleton.getInstance(activity).start();
		Host.waitFor("ClearPath registration", () -> registration.getMethods() != before);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request, int status) throws Exception {
		HttpResponse<String> reply = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(reply.body(), status, reply.statusCode());
		return reply;
	}
}
