/*
 * Stand-in for Play services' fused location provider. There is no GPS or services app here: the
 * host (a run or a test, in the GPS's place) hands in each fix with
 *
 *     LocationServices.FusedLocationApi.pushLocation(android.location.Location)
 *
 * from any thread, and every listener registered through a still connected GoogleApiClient gets
 * onLocationChanged with it on the main looper. A registration ends when its client disconnects.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

	/**
	 * Registered listeners with the client each came through; touched on the main thread only.
	 */
	private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<LocationListener, GoogleApiClient>();

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		listeners.put(listener, client);
	}

	/**
	 * Host side: delivers a fix to every registered listener, on the main looper.
	 */
	public void pushLocation(final Location location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Map.Entry<LocationListener, GoogleApiClient> entry : new ArrayList<Map.Entry<LocationListener, GoogleApiClient>>(listeners.entrySet())) {
					if (entry.getValue().isConnected())
						entry.getKey().onLocationChanged(location);
					else
						listeners.remove(entry.getKey());
				}
			}
		});
	}
}
