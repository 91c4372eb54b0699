/*
 * Stand-in for the Maps SDK's PolylineOptions: the points, colour and width of a new polyline.
 */
package com.google.android.m4b.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color = Color.BLACK;
	float width = 10;

	public PolylineOptions addAll(Iterable<LatLng> inPoints) {
		for (LatLng point : inPoints)
			points.add(point);
		return this;
	}

	public PolylineOptions color(int inColor) {
		color = inColor;
		return this;
	}

	public PolylineOptions width(float inWidth) {
		width = inWidth;
		return this;
	}
}
