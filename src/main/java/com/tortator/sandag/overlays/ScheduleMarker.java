/*
 * Draws transit routes as coloured polylines and their stops as markers, limited to the routes
 * flagged true in a selection map shared with the caller. The constructor shows a progress dialog
 * and starts RouteFetchTask, which downloads route, stop and fare GeoJSON for the feed in the
 * background. Its onPostExecute then builds polylines and stop markers on the UI thread and
 * publishes the lookup maps. makeRouteVisible later toggles one route and rebuilds the stop
 * markers from those maps, so it, getStopId and the route getters depend on that load having
 * succeeded.
 */
package com.tortator.sandag.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.tortator.sandag.R;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.fragment.MappingFragment;
import com.tortator.sandag.speech.SpeechManager;
import com.tortator.sandag.view.PopupDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleMarker extends ItemMarker {

	/**
	 * Stop id per stop marker; a stop served by several selected routes gets one marker per such
	 * route, all mapping to the same id.
	 */
	protected Map<Marker, String> stops;
	protected Map<String, String> stopNames;
	protected Map<String, LatLng> stopLocations;
	/**
	 * Route ids serving each stop id, from the stop feed's routeId array; used with stopNames and
	 * stopLocations to rebuild markers without downloading again.
	 */
	protected Map<String, Set<String>> stopRouteLookup;

	protected Map<Polyline, String> routeGeos;
	/**
	 * makeRouteVisible replaces entries with new polylines, so a polyline held from before may no
	 * longer be the one drawn.
	 */
	protected Map<String, Polyline> routeGeoLookup;
	/**
	 * Each route id once, in the order of the route map's keys rather than the feed's order.
	 */
	protected List<String> routeIdList;
	
	/**
	 * Fare prices per route id as strings, sorted ascending by numeric value.
	 */
	protected Map<String, List<String>> fareLookup;
	
	protected MappingFragment mappingFragment;

	/**
	 * Routes take these colours in turn and wrap after seven, so the eighth route is black again.
	 */
	private static int[] colors = {Color.BLACK, Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.YELLOW};
	
	/**
	 * Held by reference from the constructor argument, so makeRouteVisible's updates reach the map
	 * the caller passed in.
	 */
	private Map<String, Boolean> selectedRouteIds;
	
	/**
	 * Inserted as a path segment of all three download URLs.
	 */
	String feed;
	
	public ScheduleMarker(MappingFragment inFragment, String inAppIdent, GoogleMap inMap, String inLayerIdent, String inLayerName, String inDataPath, boolean inCacheable, boolean inVisibility, int inTimeout, Drawable inIcon, Map<String, Boolean> inSelectedRoutes, String inFeed) {
		super(inAppIdent, inMap, inLayerIdent, inLayerName, inDataPath, inCacheable, inVisibility, inTimeout, inIcon);
		mappingFragment = inFragment;
		selectedRouteIds = inSelectedRoutes;
		feed = inFeed;
		
		// routeGeos is set only by the fetch task's onPostExecute, so a new instance starts its
		// load here.
		if(routeGeos==null){
			((PopupDialog)mappingFragment.getActivity()).showProgressDialog(inFragment.getString(R.string.loading_schedule));
						
			RouteFetchTask routeFetchTask = new RouteFetchTask();
			routeFetchTask.execute();
		
		}
	}
	
	/**
	 * Returns null for a null marker or one not made by the latest marker rebuild.
	 */
	public String getStopId(Marker inMarker){
		return inMarker!=null&&stops.containsKey(inMarker) ? stops.get(inMarker) : null;
	}
	
	public boolean hasSelections(){
		return selectedRouteIds != null && selectedRouteIds.size() > 0;
	}
	
	public List<String> getRouteIds(){
		return this.routeIdList;
	}

	public Map<String, Boolean> getSelectedRouteIds(){
		return this.selectedRouteIds;
	}
	
	/**
	 * Returns the first route flagged true in the selection map's iteration order, or null when
	 * none is.
	 */
	public String getSelectedRouteId(){
		String id = null;
		Iterator<Map.Entry<String, Boolean>> it = selectedRouteIds.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Boolean> pair = it.next();
			String routeId = pair.getKey();
			Boolean selected = pair.getValue();
			if(selected){
				id = routeId;
				break;
			}
		}
		return id;
	}
	
	public Map<String, List<String>> getRouteFare(){
		return fareLookup;
	}
	
	/**
	 * Needs a completed load, since the polyline and stop maps are set only in onPostExecute.
	 */
	public void makeRouteVisible(String inRouteId, boolean visible){
		Polyline line = routeGeoLookup.get(inRouteId);
		if(line!=null){
			// The old polyline is hidden and a copy with the same points and colour is added; the
			// copy becomes the route's entry.
			line.setVisible(false);
			PolylineOptions polyLineOptions = new PolylineOptions().addAll(line.getPoints()).color(line.getColor()).width(5);
			line = map.addPolyline(polyLineOptions);
			line.setVisible(visible);
			// The selection must be recorded before the marker rebuild below, which reads
			// selectedRouteIds to decide which stops to show.
			selectedRouteIds.put(inRouteId, visible);
			routeGeoLookup.put(inRouteId, line);	

			// Stop markers are removed and recreated for every selected route, not just the one
			// toggled.
			if(markers!=null){
				for(int i = 0; i < markers.size(); i++){
					Marker marker = markers.get(i);
					marker.remove();
				}
			}
			if(stops!=null){
				stops.clear();
			}
			List<Marker> tmpMarkers = new ArrayList<Marker>();
			Map<Marker, String> tmpStops = new HashMap<Marker, String>();
			Iterator<String> stopKeys = stopNames.keySet().iterator();
			while(stopKeys.hasNext()){
				String stopKey = stopKeys.next();
				String stopName = stopNames.get(stopKey);
				LatLng stopPosition = stopLocations.get(stopKey);
				Set<String> routeIds = stopRouteLookup.get(stopKey);
				Iterator<String> routeIterator = routeIds.iterator();
				while(routeIterator.hasNext()){
					String routeId = routeIterator.next();
					if((selectedRouteIds.containsKey(routeId) && selectedRouteIds.get(routeId))){
						Marker marker = map.addMarker(new MarkerOptions().position(stopPosition).title(layerName).snippet(stopName).icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)icon).getBitmap())));
						marker.setVisible(true);
						tmpMarkers.add(marker);
						tmpStops.put(marker, stopKey);
					}	
				}
			}
			this.stops = tmpStops;
			this.markers = tmpMarkers;			
		}
	}
	
	/**
	 * Fills its own fields off the UI thread for onPostExecute to copy into the outer class;
	 * returns false when any of the three downloads has no body or any document fails to parse.
	 */
	private class RouteFetchTask extends AsyncTask<Void, Void, Boolean> {

		private Map<String, List<LatLng>> routeList;
		private List<String> routeIds;
		
		private Map<String, LatLng> tmpStopLocations;
		private Map<String, String> tmpStopNames;
		private Map<String, Set<String>> tmpStopRouteLookup;
		
		private Map<String, List<String>> tmpFares;
		
		@Override
		protected Boolean doInBackground(Void... params){
			String url = "http://schedule-feed.example/"+feed+"/routes_new.geojson";
			String stopUrl = "http://schedule-feed.example/"+feed+"/stops_new.geojson";
			String fareUrl = "http://schedule-feed.example/"+feed+"/fare_new.geojson";
			
			try{
				
				// Each document is read through a cache with a maximum age of 60*60*1000 ms, one
				// hour.
				StringResponse content = (StringResponse)Download.readCachedStreamToString(url, null, 60*60*1000l);
				String responseString = content.getResponseString();			
				if(responseString==null){
					return false;
				}

				routeList = new HashMap<String, List<LatLng>>();
				routeIds = new ArrayList<String>();
				
				JSONObject featuresObject = new JSONObject(responseString);
				JSONArray features = featuresObject.getJSONArray("features");
				for(int i = 0; i < features.length(); i++){
					JSONObject feature = features.getJSONObject(i);
					
					JSONObject properties = feature.getJSONObject("properties");
					String routeId = properties.getString("route_id");
					
					JSONObject geometry = feature.getJSONObject("geometry");
					JSONArray coords = geometry.getJSONArray("coordinates");
					
					// Several features with the same route_id are appended into one point list, in
					// feature order.
					if(!routeList.containsKey(routeId)){
						routeList.put(routeId, new ArrayList<LatLng>());	
					}
					List<LatLng> geoList = routeList.get(routeId);
					for(int j = 0; j < coords.length(); j++){	
						JSONArray coordParts = coords.getJSONArray(j);
						double latitude = coordParts.getDouble(1);
							double longitude = coordParts.getDouble(0); 
						LatLng geoPoint = new LatLng(latitude, longitude);
						// Skip consecutive duplicate points
						if(geoList.size() == 0){
							geoList.add(geoPoint);		
						}else{
							LatLng prevGeoPoint = geoList.get(geoList.size() - 1);
							if(!prevGeoPoint.equals(geoPoint)){
								geoList.add(geoPoint);
							}
						}
					}
				}
				Iterator<String> routeIterator = routeList.keySet().iterator();
				while(routeIterator.hasNext()){
					String routeId = routeIterator.next();
					routeIds.add(routeId);
				}				
								
				StringResponse stopContent = (StringResponse)Download.readCachedStreamToString(stopUrl, null, 60*60*1000l);
				String stopResponseString = stopContent.getResponseString();			
				if(stopResponseString==null){
					return false;
				}
				
				tmpStopLocations = new HashMap<String, LatLng>();
				tmpStopNames = new HashMap<String, String>();
				tmpStopRouteLookup = new HashMap<String, Set<String>>();
				JSONObject stopsFeaturesObject = new JSONObject(stopResponseString);
				JSONArray stopsFeatures = stopsFeaturesObject.getJSONArray("features");
				for(int i = 0; i < stopsFeatures.length(); i++){
					JSONObject stop = stopsFeatures.getJSONObject(i);
					
					JSONObject props = stop.getJSONObject("properties");
					
					String stopId = props.getString("stop_id");
					String stopName = props.getString("stop_name");
					tmpStopNames.put(stopId, stopName);
					
					// Every stop needs this routeId array; a stop without one throws and fails the
					// whole load.
					JSONArray routeIds = props.getJSONArray("routeId");
					Set<String> routeIdLookup = new HashSet<String>();
					for(int j = 0; j < routeIds.length(); j++){
						routeIdLookup.add(routeIds.getString(j));
					}
					tmpStopRouteLookup.put(stopId, routeIdLookup);
					
					JSONObject geometry = stop.getJSONObject("geometry");
					JSONArray coordinates = geometry.getJSONArray("coordinates");
					double latitude = coordinates.getDouble(1);
					double longitude = coordinates.getDouble(0);		
					tmpStopLocations.put(stopId, new LatLng(latitude, longitude));
				}		
				
				
				StringResponse fareContent = (StringResponse)Download.readCachedStreamToString(fareUrl, null, 60*60*1000l);
				String fareResponseString = fareContent.getResponseString();			
				if(fareResponseString==null){
					return false;
				}
				
				tmpFares = new HashMap<String, List<String>>();
				JSONObject fareObject = new JSONObject(fareResponseString);
				Iterator<String> routeIdIterator = fareObject.keys(); 
				while(routeIdIterator.hasNext()){
					String routeId = routeIdIterator.next();
					JSONArray fares = fareObject.getJSONArray(routeId);
					List<String> fareList = new ArrayList<String>();
					for(int i = 0; i < fares.length(); i++){
						JSONObject fare = fares.getJSONObject(i);
						fareList.add(fare.getString("price"));
					}
					// Prices are compared as numbers, so "2.5" sorts before "10", which plain
					// string order would reverse.
					Collections.sort(fareList, new Comparator<String>(){
						@Override
						public int compare(String lhs, String rhs){
							double lhsDouble = Double.parseDouble(lhs);
							double rhsDouble = Double.parseDouble(rhs);
							return Double.compare(lhsDouble, rhsDouble);
						}	
					});
					tmpFares.put(routeId, fareList);
				}
								
			}catch(JSONException e){
				// A malformed document in any of the three files fails the whole load, and
				// onPostExecute then only closes the progress dialog.
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success){
			// Runs on the UI thread, where polylines and markers may be added.
			if(success){
				if(mappingFragment.getActivity()!=null){
					((PopupDialog)mappingFragment.getActivity()).dismissProgressDialog();
				}
				Map<Polyline, String> tmpRouteGeos = new HashMap<Polyline, String>();
				Map<String, Polyline> tmpRouteGeoLookup = new HashMap<String, Polyline>();
				Iterator<String> routeKeys = routeList.keySet().iterator();
				int counter = 0;
				while(routeKeys.hasNext()){
					String routeId = routeKeys.next();
					List<LatLng> pointList = routeList.get(routeId);
					// For example, counter 9 picks colors[9 % 7], which is colors[2], cyan.
					PolylineOptions polyLineOptions = new PolylineOptions().addAll(pointList).color(colors[counter%colors.length]).width(5);
					Polyline polyLine = map.addPolyline(polyLineOptions);
					// containsKey avoids unboxing a missing entry; unselected routes are still
					// added, only hidden, so makeRouteVisible can show them later.
					if(selectedRouteIds.containsKey(routeId) && selectedRouteIds.get(routeId)){
						polyLine.setVisible(true);
					}else{
						polyLine.setVisible(false);
					}
					tmpRouteGeos.put(polyLine, routeId);
					tmpRouteGeoLookup.put(routeId, polyLine);
					counter++;
				}
				routeIdList = this.routeIds;
				routeGeos = tmpRouteGeos;
				routeGeoLookup = tmpRouteGeoLookup;
				
				List<Marker> tmpMarkers = new ArrayList<Marker>();
				Map<Marker, String> tmpStops = new HashMap<Marker, String>();
				Iterator<String> stopKeys = tmpStopNames.keySet().iterator();
				while(stopKeys.hasNext()){
					String stopKey = stopKeys.next();
					String stopName = tmpStopNames.get(stopKey);
					LatLng stopPosition = tmpStopLocations.get(stopKey);
					Set<String> routeIds = tmpStopRouteLookup.get(stopKey);
					Iterator<String> routeIterator = routeIds.iterator();
					while(routeIterator.hasNext()){
						String routeId = routeIterator.next();
						// A stop gets a marker for each of its routes that is flagged true, the
						// same test makeRouteVisible uses.
						if((selectedRouteIds.containsKey(routeId) && selectedRouteIds.get(routeId))){
							Marker marker = map.addMarker(new MarkerOptions().position(stopPosition).title(layerName).snippet(stopName).icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)icon).getBitmap())));
							marker.setVisible(true);
							tmpMarkers.add(marker);
							tmpStops.put(marker, stopKey);
						}	
					}
				}
				stops = tmpStops;
				markers = tmpMarkers;
				
				// Kept so makeRouteVisible can rebuild the stop markers from memory.
				stopLocations = tmpStopLocations;
				stopNames = tmpStopNames;
				stopRouteLookup = tmpStopRouteLookup;
				
				fareLookup = tmpFares;
				// Runs only after the stop and fare maps are in place.
				if(mappingFragment.shouldShowArrival()){
					mappingFragment.showArrivalFirstTime();
				}
			}else if(mappingFragment.getActivity()!=null){
				((PopupDialog)mappingFragment.getActivity()).dismissProgressDialog();
			}
		}
	}

	/**
	 * This layer speaks nothing on location updates.
	 */
	@Override
	public void checkTts(Location location, float distanceMiles, SpeechManager speech) {
	}
}
