/*
 * Stand-in for Play services' GoogleAnalytics: makes Trackers from a tracker configuration XML
 * resource and, in place of sending their hits to the analytics host, records them (getSentHits,
 * for the host to read) and logs them.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context context;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private GoogleAnalytics(Context inContext) {
		context = inContext;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context.getApplicationContext());
		return instance;
	}

	/**
	 * The XML holds <string name="ga_trackingId"> among its settings; the id goes into each hit
	 * as "&tid".
	 */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		XmlResourceParser parser = context.getResources().getXml(configResId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
					trackingId = parser.nextText().trim();
			}
		} catch (XmlPullParserException e) {
			Log.e("GoogleAnalytics", "Unreadable tracker configuration", e);
		} catch (IOException e) {
			Log.e("GoogleAnalytics", "Unreadable tracker configuration", e);
		} finally {
			parser.close();
		}
		return new Tracker(this, trackingId);
	}

	synchronized void record(Map<String, String> hit) {
		hits.add(hit);
		Log.i("GoogleAnalytics", "Hit sent: " + hit);
	}

	/**
	 * Host side: the hits sent by all trackers so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
