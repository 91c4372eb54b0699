package com.tortator.sandag.overlays;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.data.DataUpdateHandler;
import com.tortator.sandag.speech.SpeechManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraMarker extends ItemMarker implements DataUpdateHandler {

	/**
	 * Parallel to idents and updateTimes: the keys are the current markers, and a value is null
	 * when the feed gave no url.
	 */
	protected Map<Marker, String> urls;
	
	/**
	 * Every argument is stored unchanged by ItemMarker; inIcon must be a BitmapDrawable because
	 * marker icons are built from its bitmap.
	 */
	public CameraMarker(String inAppIdent, GoogleMap inMap, String inLayerIdent, String inLayerName, String inDataPath, boolean inCacheable, 
			boolean inVisibility, int inTimeout, Drawable inIcon) {
		
		super(inAppIdent, inMap, inLayerIdent, inLayerName, inDataPath, inCacheable, inVisibility, inTimeout, inIcon);
	}
	
	/**
	 * Get the url for an item at the specified marker
	 * @param inMarker - Marker to get the url for
	 * @return - url of the target marker
	 */
	public String getUrl(Marker inMarker) {
		
		String tmpUrl = null;
		// Returns null before the first update, for a marker from an earlier update, or when the
		// camera had no url.
		if (urls != null && urls.containsKey(inMarker)) {
			tmpUrl = urls.get(inMarker);
		}
		return tmpUrl;
	}
	
	public void actionUpdateEvent(DataEvent de) {
		
		// create a string response to handle parsing of data
		StringResponse response = (StringResponse)de.getResponse();
		final String responseString = response.getResponseString();
		if (responseString != null) {
			
			// use a handler to write the results into the google map display
			Handler threadHandler = new Handler(Looper.getMainLooper());
			// Markers may only be added or removed on the main thread, so all parsing and map work
			// runs in this posted task.
			threadHandler.post(new Runnable() {
				public void run() {
					// clear out all the existing markers
					if (markers != null) {
						for (int i = 0; i < markers.size(); i++) {
							Marker marker = markers.get(i);
							marker.remove();
						}
					}
					
					// prepare storage for the new data
					List<Marker> tmpMarkers = new ArrayList<Marker>();
					Map<Marker, String> tmpIdents = new HashMap<Marker, String>();
					Map<Marker, String> tmpUrls = new HashMap<Marker, String>();
					Map<Marker, Long> tmpTimes = new HashMap<Marker, Long>();
					try {
						JSONObject dataObject = new JSONObject(responseString);
						JSONArray features = dataObject.getJSONArray("features");
						for (int i = 0; i < features.length(); i++) {
							
							// check if valid, then build the marker
							JSONObject featureObj = features.getJSONObject(i);
							// A feature without properties, geometry or coordinates is skipped and
							// gets no marker.
							if (featureObj.has("properties") && featureObj.has("geometry")) {
								JSONObject propsObj = featureObj.getJSONObject("properties");
								JSONObject geomObj = featureObj.getJSONObject("geometry");
								if (geomObj.has("coordinates")) {
									
									// get camera properties
									String id = null;
									if (propsObj.has("id")) {
										id = propsObj.getString("id");
									}
									String title = null;
									if (propsObj.has("link_designator")) {
										title = propsObj.getString("link_designator");
									}
									String url = null;
									if (propsObj.has("url")) {
										url = propsObj.getString("url");
									}
									
									// get the timestamp value if available
									String time = null;
									if (propsObj.has("last_updated")) {
										time = propsObj.getString("last_updated");
									}
									
									// parse the timestamp into a useable time value
									Long longTime = null;
									if (time != null) {
										try {
											// An unparseable timestamp leaves longTime null, so
											// getTimestamp returns null for this marker.
											longTime = new Long(dateFormat.parse(time).getTime());
										} catch (ParseException pe) {}
									}
									
									// treat a literal "null" url as missing
									if (url != null && url.equalsIgnoreCase("null")) {
										url = null;
									}
									
									// get camera location
									JSONObject geomObject = featureObj.getJSONObject("geometry");
									JSONArray coords = geomObject.getJSONArray("coordinates");
									// GeoJSON order is [longitude, latitude], so index 1 is
									// latitude.
									double latitude = coords.getDouble(1);
									double longitude = coords.getDouble(0);
									LatLng position = new LatLng(latitude, longitude);
									
									// create the marker
									Marker newMarker = map.addMarker(new MarkerOptions()
										.position(position)
										.title(layerName)
										.snippet(title)
										.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)icon).getBitmap())));
									// New markers take the layer's current visibility, so a hidden
									// layer stays hidden after an update.
									newMarker.setVisible(visibility);
									
									// add the maker to the list
									tmpMarkers.add(newMarker);
									tmpIdents.put(newMarker, id);
									tmpUrls.put(newMarker, url);
									tmpTimes.put(newMarker, longTime);
									
								}
							}
						}
					} catch (JSONException jsone) {
						// encountered a json error, stop parsing the remaining features
						Log.e(appIdent, "JSONError...", jsone);
					}
					
					// copy all the results into the existing storage
					markers = tmpMarkers;
					idents = tmpIdents;
					urls = tmpUrls;
					updateTimes = tmpTimes;
				}
			});
		}
	}

	@Override
	public void checkTts(Location location, float distanceMiles,
			SpeechManager speech) {
	}
}
