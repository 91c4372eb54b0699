package com.tortator.sandag.data;

import java.util.ArrayList;

/**
 * Callback that receives GTFS route, stop and fare data once loaded.
 */
public interface NewGTFSDelegate {
	public void activeRoutesLoaded(String activeRoutes);
	public void routeComponentInfoLoaded(String route, String stops, ArrayList<Object> stopProperties, ArrayList<Object> routeProperties, ArrayList<Object> fareProperties);
}
