/*
 * Stand-in for the Maps SDK's LatLng: a point in degrees, latitude clamped to [-90, 90] and
 * longitude wrapped into [-180, 180); equal when both values are.
 */
package com.google.android.m4b.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double inLatitude, double inLongitude) {
		latitude = Math.max(-90, Math.min(90, inLatitude));
		longitude = (-180 <= inLongitude && inLongitude < 180) ? inLongitude : ((inLongitude - 180) % 360 + 360) % 360 - 180;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}
}
