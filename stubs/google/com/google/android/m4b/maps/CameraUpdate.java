/*
 * Stand-in for the Maps SDK's CameraUpdate: the camera position a move or animation goes to.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition inPosition) {
		position = inPosition;
	}
}
