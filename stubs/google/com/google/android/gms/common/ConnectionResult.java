/*
 * Stand-in for Play services' ConnectionResult: the result codes of a connection to the services
 * host. Only SUCCESS is used by the app.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
