/*
 * Stand-in for Play services' Api: the token of a client API (such as LocationServices.API) that
 * is added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
}
