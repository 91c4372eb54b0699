/*
 * Stand-in for the Maps SDK's Polyline: the points, colour and visibility of a line kept on
 * the map until it is cleared. No rendering.
 */
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private boolean visible = true;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void setVisible(boolean inVisible) {
		visible = inVisible;
	}

	public boolean isVisible() {
		return visible;
	}
}
