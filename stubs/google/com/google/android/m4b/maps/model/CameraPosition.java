/*
 * Stand-in for the Maps SDK's CameraPosition: the camera's target and zoom level.
 */
package com.google.android.m4b.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng inTarget, float inZoom) {
		target = inTarget;
		zoom = inZoom;
	}

	public static final class Builder {

		private LatLng target;
		private float zoom;

		public Builder target(LatLng inTarget) {
			target = inTarget;
			return this;
		}

		public Builder zoom(float inZoom) {
			zoom = inZoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
