/*
 * Stand-in for the Maps SDK's Marker: a point kept in its map's list of markers until remove(),
 * with title, snippet, visibility and an info window, of which at most one is open on a map.
 * No rendering.
 */
package com.google.android.m4b.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapMarkers;
	private final String id;
	private final LatLng position;
	private final String snippet;
	private String title;
	private boolean visible = true;
	private boolean infoWindowShown;

	/**
	 * Puts the new marker on the map whose live marker list is given.
	 */
	public Marker(List<Marker> inMapMarkers, String inId, MarkerOptions options) {
		mapMarkers = inMapMarkers;
		id = inId;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		mapMarkers.add(this);
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String inTitle) {
		title = inTitle;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean inVisible) {
		visible = inVisible;
		if (!visible)
			infoWindowShown = false;
	}

	public void remove() {
		mapMarkers.remove(this);
		infoWindowShown = false;
	}

	/**
	 * Opens this marker's info window and closes any other on the map; a removed or hidden marker
	 * shows none.
	 */
	public void showInfoWindow() {
		for (Marker marker : mapMarkers)
			marker.infoWindowShown = false;
		infoWindowShown = visible && mapMarkers.contains(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
