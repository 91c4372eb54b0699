package com.tortator.sandag.data;

import java.util.ArrayList;

/**
 * Callback that receives GTFS route, stop and arrival data once loaded.
 */
public interface NewGTFSDelegate {
	public void activeRoutesLoaded(String agencyCode);
	public void routeComponentInfoLoaded(String agencyCode, String routeID, ArrayList<Object> coordinates, ArrayList<Object> stops, ArrayList<Object> arrivals);
}
