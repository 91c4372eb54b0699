/*
 * Stand-in for Play services' analytics Tracker: adds its tracking id and the current screen name
 * to each hit and hands the hit to GoogleAnalytics, which records and logs it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String screenName;

	Tracker(GoogleAnalytics inAnalytics, String inTrackingId) {
		analytics = inAnalytics;
		trackingId = inTrackingId;
	}

	public void setScreenName(String inScreenName) {
		screenName = inScreenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (trackingId != null)
			hit.put("&tid", trackingId);
		if (screenName != null)
			hit.put("&cd", screenName);
		analytics.record(hit);
	}
}
