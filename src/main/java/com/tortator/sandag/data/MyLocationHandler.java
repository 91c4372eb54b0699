package com.tortator.sandag.data;

import android.location.Location;

/**
 * Callback for components that track the device position.
 */
public interface MyLocationHandler {

	// Called with each new location update
	public void onLocationUpdated(Location inLocation);
}
