/*
 * Stand-in for the Maps SDK's TileOverlay: no rendering, but clearTileCache() drops the cached
 * tiles and, while the overlay is visible and on the map, asks its TileProvider on a background
 * thread (providers do network I/O) for the tile under the camera target at the camera's integer
 * zoom (web-mercator x/y), as a map refetching its view would. Tiles that come back are cached;
 * the host reads them with getTiles().
 */
package com.google.android.m4b.maps.model;

import com.google.android.m4b.maps.GoogleMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TileOverlay {

	private final GoogleMap map;
	private final List<TileOverlay> mapOverlays;
	private final TileProvider provider;
	/**
	 * Keyed "zoom/x/y"; guarded by itself, as fetches land from background threads.
	 */
	private final Map<String, Tile> tiles = new HashMap<String, Tile>();
	/**
	 * Counts cache clears, so a fetch started before the latest clear is dropped.
	 */
	private int generation;
	private boolean visible = true;

	/**
	 * Puts the new overlay on the given map, whose live overlay list is given.
	 */
	public TileOverlay(GoogleMap inMap, List<TileOverlay> inMapOverlays, TileOverlayOptions options) {
		map = inMap;
		mapOverlays = inMapOverlays;
		provider = options.tileProvider;
		mapOverlays.add(this);
	}

	public void setVisible(boolean inVisible) {
		visible = inVisible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void clearTileCache() {
		final int request;
		synchronized (tiles) {
			tiles.clear();
			request = ++generation;
		}
		if (!visible || !mapOverlays.contains(this))
			return;
		CameraPosition camera = map.getCameraPosition();
		final int zoom = (int) camera.zoom;
		int n = 1 << zoom;
		double lat = Math.toRadians(camera.target.latitude);
		final int x = Math.max(0, Math.min(n - 1, (int) Math.floor((camera.target.longitude + 180) / 360 * n)));
		final int y = Math.max(0, Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n)));
		new Thread(new Runnable() {
			public void run() {
				Tile tile = provider.getTile(x, y, zoom);
				synchronized (tiles) {
					if (tile != null && request == generation)
						tiles.put(zoom + "/" + x + "/" + y, tile);
				}
			}
		}).start();
	}

	/**
	 * Host side: the cached tiles by "zoom/x/y" (NO_TILE where the provider has none).
	 */
	public Map<String, Tile> getTiles() {
		synchronized (tiles) {
			return new HashMap<String, Tile>(tiles);
		}
	}
}
