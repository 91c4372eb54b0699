/*
 * Stand-in for the Maps SDK's TileProvider: gives the tile at web-mercator x, y and zoom; NO_TILE
 * when there is none there, null when it is not available now. Called off the main thread.
 */
package com.google.android.m4b.maps.model;

public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
