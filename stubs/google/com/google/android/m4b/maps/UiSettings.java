/*
 * Stand-in for the Maps SDK's UiSettings: keeps which of the map's own controls are enabled; the
 * stand-in map draws none.
 */
package com.google.android.m4b.maps;

public final class UiSettings {

	private boolean myLocationButtonEnabled;
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
