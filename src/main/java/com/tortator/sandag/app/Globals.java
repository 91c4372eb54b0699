/*
 * Shared constants and static helpers for transit feed lookups and app preferences. Provider keys
 * and display names map to each other in both directions, compared case-insensitively. Preferences
 * are plain strings stored in one private preference file, which setPreference writes and
 * getPreference reads back.
 */
package com.tortator.sandag.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Globals {

	public static final String GTFS_BASE_URL = "http://transit-feeds.example/";
	public static final String GTFS_ARRIVAL_FOLDER = "/arrival/";
	
	public static final String GTFS_KEY = "GTFS";
	public static final String GTFS_MTS = "gtfs_mts";
	public static final String GTFS_MTS_PRETTY = "MTS";
	
	public static final String GTFS_NCTD = "gtfs_nctd";
	public static final String GTFS_NCTD_PRETTY = "NCTD";
	
	public static final String GTFS_ROUTES_FILE = "routes_new.geojson";
	public static final String GTFS_STOPS_FILE = "stops_new.geojson";
	public static final String GTFS_FARES_FILE = "fare_new.geojson";
	
	/**
	 * Get a pretty name for a given service provider
	 */
	public static String getGTFSPrettyName(String key){
		// An unrecognised key yields the empty string rather than null; for example "GTFS_MTS"
		// matches and gives "MTS", while "bus" gives "". A null key throws NullPointerException.
		String retString = "";
		if (key.equalsIgnoreCase(GTFS_MTS)){
			retString = GTFS_MTS_PRETTY;
		}else if (key.equalsIgnoreCase(GTFS_NCTD)){
			retString = GTFS_NCTD_PRETTY;
		}
		return retString;
	}
	
	/**
	 * Get a key identifier given the pretty name for the service provider
	 */
	public static String getGTFSKeyForPrettyName(String name){
		// Inverse of getGTFSPrettyName, so "ncTD" gives "gtfs_nctd" and an unknown name gives "".
		// A null name throws NullPointerException.
		String retString = "";
		if (name.equalsIgnoreCase(GTFS_MTS_PRETTY)){
			retString = GTFS_MTS;
		}else if (name.equalsIgnoreCase(GTFS_NCTD_PRETTY)){
			retString = GTFS_NCTD;
		}
		return retString;
	}
	
	
	/**
	 * Preference storage
	 */
	private static final String PREFS_NAME = "MapPrefs";
	
	/**
	 * commit() writes synchronously, so a later getPreference on the same name sees the value at
	 * once.
	 */
	public static void setPreference(Context inContext, String pref, String value){
		SharedPreferences settings = inContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(pref, value);
		editor.commit();
	}
	
	/**
	 * Grab a string value from preference storage
	 */
	public static String getPreference(Context inContext, String key){
		SharedPreferences settings = inContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null when the key has never been set.
		return settings.getString(key, null);
	}
}
