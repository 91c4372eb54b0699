/*
 * Stand-in for Play services' GooglePlayServicesUtil: the stand-in host is always present, so the
 * availability check answers SUCCESS; there is no services app to install or update, so no error
 * can be resolved by the user.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * A plain dialog naming the error; there is no resolution to start, so requestCode is unused.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services and the Maps SDK are replaced in this build by plain stand-ins "
				+ "that carry no third-party code, so there are no open source software licenses of "
				+ "theirs to show.";
	}
}
