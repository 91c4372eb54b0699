/*
 * Stand-in for the Maps SDK's GoogleMap: keeps markers, polylines and tile overlays until they are
 * removed or cleared, the camera, the traffic and my-location flags and the listeners, with no
 * rendering. A camera move or animation (which completes at once) fires the camera-change
 * listener, as on a device. For the host, in place of a user's finger and of the screen:
 * tapMarker, tapInfoWindow and tapMap act as a tap does on a device, and getMarkers, getPolylines
 * and getTileOverlays give what is on the map. Used on the main thread.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int markerCount;
	private boolean myLocationEnabled;
	private boolean trafficEnabled;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(markers, "m" + markerCount++, options);
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		return new TileOverlay(this, tileOverlays, options);
	}

	/**
	 * Removes every marker, polyline and tile overlay.
	 */
	public void clear() {
		for (Marker marker : new ArrayList<Marker>(markers))
			marker.remove();
		polylines.clear();
		tileOverlays.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * Host side: a tap on a marker. Only a visible marker on the map can be tapped. The listener
	 * runs; unless it returns true, the map centres on the marker and opens its info window.
	 */
	public void tapMarker(Marker marker) {
		if (!markers.contains(marker) || !marker.isVisible())
			return;
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
			marker.showInfoWindow();
		}
	}

	/**
	 * Host side: a tap on the open info window, if there is one.
	 */
	public void tapInfoWindow() {
		for (Marker marker : markers) {
			if (marker.isInfoWindowShown()) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
				return;
			}
		}
	}

	/**
	 * Host side: a tap on the map away from markers; it closes the open info window.
	 */
	public void tapMap(LatLng point) {
		for (Marker marker : markers)
			marker.hideInfoWindow();
		if (mapClickListener != null)
			mapClickListener.onMapClick(point);
	}

	/**
	 * Host side: the markers on the map now, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Host side: the polylines on the map now, in the order they were added.
	 */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/**
	 * Host side: the tile overlays on the map now, in the order they were added.
	 */
	public List<TileOverlay> getTileOverlays() {
		return new ArrayList<TileOverlay>(tileOverlays);
	}
}
