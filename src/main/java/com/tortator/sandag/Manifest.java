/*
 * Permission name strings for cloud-to-device messages and for receiving maps, under the app
 * package.
 */
package com.tortator.sandag;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE =
		"com.tortator.sandag.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE =
		"com.tortator.sandag.permission.MAPS_RECEIVE";
	}
}
