/*
 * Stand-in for Play services' LocationListener: receives the fixes of the fused location
 * stand-in (see FusedLocationProviderApi).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
