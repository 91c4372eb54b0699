/*
 * Stand-in for the Maps SDK's Tile: a tile image (encoded, e.g. PNG) and its size in pixels.
 */
package com.google.android.m4b.maps.model;

public final class Tile {

	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int inWidth, int inHeight, byte[] inData) {
		width = inWidth;
		height = inHeight;
		data = inData;
	}
}
