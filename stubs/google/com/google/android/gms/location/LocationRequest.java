/*
 * Stand-in for Play services' LocationRequest: holds the priority and intervals asked for. The
 * stand-in provider delivers every fix the host pushes, whatever they are.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority;
	private long interval;
	private long fastestInterval;

	public LocationRequest setPriority(int inPriority) {
		priority = inPriority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}
}
