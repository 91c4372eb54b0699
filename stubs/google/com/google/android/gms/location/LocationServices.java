/*
 * Stand-in for Play services' LocationServices: the API token to add to a GoogleApiClient and the
 * fused location provider stand-in, through which the host pushes fixes (see
 * FusedLocationProviderApi.pushLocation).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
