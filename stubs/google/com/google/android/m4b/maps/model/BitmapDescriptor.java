/*
 * Stand-in for the Maps SDK's BitmapDescriptor: the image of a marker icon.
 */
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap inBitmap) {
		bitmap = inBitmap;
	}
}
