/*
 * Stand-in for the Maps SDK's TileOverlayOptions: the provider of a new tile overlay.
 */
package com.google.android.m4b.maps.model;

public final class TileOverlayOptions {

	TileProvider tileProvider;

	public TileOverlayOptions tileProvider(TileProvider provider) {
		tileProvider = provider;
		return this;
	}
}
