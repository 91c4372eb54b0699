/*
 * Stand-in for the Maps SDK's MarkerOptions: what a new marker starts with.
 */
package com.google.android.m4b.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng inPosition) {
		position = inPosition;
		return this;
	}

	public MarkerOptions title(String inTitle) {
		title = inTitle;
		return this;
	}

	public MarkerOptions snippet(String inSnippet) {
		snippet = inSnippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor inIcon) {
		icon = inIcon;
		return this;
	}
}
