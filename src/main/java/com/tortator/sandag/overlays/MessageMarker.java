/*
 * Shows one map marker per feature of a GeoJSON message feed, and speaks a feature's text when the
 * device comes near it. actionUpdateEvent takes the feed and, on the main thread, removes the
 * previous markers. It then rebuilds them along with per-marker maps of id, html message, speech
 * text, update time and direction, and swaps all of these in at the end. getMessage and getTts
 * read those maps, and checkTts walks the speech map on each location fix, so none of them finds
 * data before the first update has run.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageMarker extends ItemMarker implements DataUpdateHandler  {   
	
	/**
	 * Keyed by the Marker objects made in the latest update; each update replaces the whole map,
	 * so markers from an earlier update no longer match. Values are null for features without
	 * message html.
	 */
	protected Map<Marker, String> messages;
	/**
	 * Speech text per marker, replaced together with messages; checkTts iterates its keys, so
	 * every current marker is visited, including those whose text is null.
	 */
	protected Map<Marker, String> ttses;


	public MessageMarker(String inAppIdent, GoogleMap inMap, String inLayerIdent, String inLayerName, String inDataPath, boolean inCacheable, boolean inVisibility, int inTimeout, Drawable inIcon) {
		super(inAppIdent, inMap, inLayerIdent, inLayerName, inDataPath, inCacheable, inVisibility, inTimeout, inIcon);
	}
	
	/**
	 * Returns null before the first update, for a marker not made by the latest update, and for a
	 * feature without message html.
	 */
	public String getMessage(Marker inMarker){
		if(messages!=null){
			if(messages.containsKey(inMarker)){
				String message = messages.get(inMarker);
				return message;
			}
		}
		return null;
    }    
    
    public String getTts(Marker inMarker){
		if(ttses!=null){
			if(ttses.containsKey(inMarker)){
				String tts = ttses.get(inMarker);
				return tts;
			}
		}
		return null;
    }

    /**
     * Parsing and all marker work run inside a Runnable on the main looper, because Google Maps
     * objects must be created and removed on the UI thread. A null response string leaves the
     * current markers in place.
     */
    public void actionUpdateEvent(DataEvent de){
    	StringResponse response = (StringResponse)de.getResponse();
    	String responseString = response.getResponseString();
		if(responseString!=null){
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){					
				public void run(){
					if(markers!=null){
						for(int i = 0; i < markers.size(); i++){
							Marker marker = markers.get(i);
							marker.remove();
						}
					}
					List<Marker> tmpMarkers = new ArrayList<Marker>();
					Map<Marker, String> tmpIdents = new HashMap<Marker, String>();
					Map<Marker, String> tmpMessages = new HashMap<Marker, String>();
					Map<Marker, String> tmpTtses = new HashMap<Marker, String>();
					Map<Marker, Long> tmpTimes = new HashMap<Marker, Long>();
					Map<Marker, String> tmpDirection = new HashMap<Marker, String>();
					
					// A JSONException here, such as a missing features array, ends the loop but
					// still falls through to the swap below, so the markers built so far replace
					// the old set.
					try{
						JSONObject dataObject = new JSONObject(responseString);
						JSONArray features = dataObject.getJSONArray("features");
						for(int i = 0; i < features.length(); i++){
							JSONObject featureObj = null;
							// An element that is not an object is skipped rather than failing the
							// whole feed.
							try{
								featureObj = features.getJSONObject(i);
							}catch(JSONException e){
							}
							if(featureObj!=null && featureObj.has("properties") && featureObj.has("geometry") && featureObj.getJSONObject("geometry").has("coordinates")){
								JSONObject propsObj = featureObj.getJSONObject("properties");								
								String id = null;
								if(propsObj.has("id")){
									id = propsObj.getString("id");
								}						
								String title = null;
								if(propsObj.has("link_designator")){
									title = propsObj.getString("link_designator");
								}				
								String direction = null;
								if(propsObj.has("direction")){
									direction = propsObj.getString("direction");
								}		
								String message = null;
								if(propsObj.has("message") && propsObj.getJSONObject("message").has("html")){
									message = propsObj.getJSONObject("message").getString("html");
								}		
								String tts = null;
								if(propsObj.has("message") && propsObj.getJSONObject("message").has("tts")){
									tts = propsObj.getJSONObject("message").getString("tts");
								}			
								String time = null;
								if(propsObj.has("last_updated")){
									time = propsObj.getString("last_updated");
								}							
								// Designator and direction are joined with a space, e.g.
								// designator A and direction N give "A N"; with only one of them
								// it is used alone, and with neither the snippet is empty.
								if(title!=null){
									if(direction!=null){
										title = title+" "+direction;
									}
								}else if(direction!=null){
									title = direction;
								}else{
									title = "";
								}
								// An unparsable timestamp leaves the update time null rather than
								// dropping the feature.
								Long longTime = null;
								if(time!=null){
									try{
										longTime = ItemMarker.dateFormat.parse(time).getTime();
									}catch(ParseException e){
										longTime = null;
									}
								}						
								JSONObject geomObject = featureObj.getJSONObject("geometry");
								JSONArray coords = geomObject.getJSONArray("coordinates");
								// GeoJSON stores a position as [longitude, latitude], hence index
								// 1 for latitude.
								double latitude = coords.getDouble(1);
								double longitude = coords.getDouble(0);								
								LatLng position = new LatLng(latitude, longitude);
								// The icon must be a BitmapDrawable for this cast to succeed.
								Marker newMarker = map.addMarker(new MarkerOptions().position(position).title(layerName).snippet(title).icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)icon).getBitmap())));
								newMarker.setVisible(visibility);
								tmpMarkers.add(newMarker);
								tmpIdents.put(newMarker, id);
								tmpMessages.put(newMarker, message);
								tmpTtses.put(newMarker, tts);
								tmpTimes.put(newMarker, longTime);
								tmpDirection.put(newMarker, direction);
							}
						}
					}catch (JSONException jsone){
						Log.e(appIdent, "JSONError...", jsone);
					}
					// Each map is replaced outright, not merged, so data for removed markers does
					// not linger.
					markers = tmpMarkers;
					idents = tmpIdents;
					messages = tmpMessages;
					ttses = tmpTtses;					
					updateTimes = tmpTimes; 
					direction = tmpDirection;
				}	
			});
		}
    }

    // Smallest angle between two bearings in degrees, in the range [0, 180)
    private double angleDiff(double a, double b){
		// Worked example: a = 10, b = 350 gives 340, which is at least 180, so it becomes -20 and
		// then 20; with a = 350, b = 10 the Java remainder is -340, and a > b adds 360 to give 20.
		double ret = (b - a) % 360;
		if(a>b){
			ret = ret + 360;
		}
		if(ret>=180){ 
			ret = ret - 360;     
			ret = -ret;
		}
		return ret;
	}
	
	public void checkTts(Location location, float distanceMiles, SpeechManager speech){
		if(location!=null && ttses!=null){
			Iterator<Marker> markerIterator = ttses.keySet().iterator();
			float vehBearing = location.getBearing();
			// Location reports 0 when it has no bearing, and any bearing of exactly 0 ends the
			// whole check here, so travel exactly due north is treated the same way.
			if(vehBearing==0){
				return;
			}
			while(markerIterator.hasNext()){
				Marker marker = markerIterator.next();
				String tts = ttses.get(marker);
				String dir = direction.get(marker);
				String id = marker.getId();
				LatLng latLon = marker.getPosition();
				Location markerLocation = new Location("me");
				markerLocation.setLatitude(latLon.latitude);
				markerLocation.setLongitude(latLon.longitude);
				float bearingTo = location.bearingTo(markerLocation);
				float distance = location.distanceTo(markerLocation);
				float messageBearing = 0;
				// North uses 360 rather than 0, which angleDiff treats alike: heading 10 against
				// 360 gives 350, folded to 10. A null or unknown direction takes the vehicle
				// bearing itself, so the 45 degree test always passes for it.
				if(dir==null){
					messageBearing = vehBearing;
				}else if(dir.equalsIgnoreCase("n")){
					messageBearing = 360;
				}else if(dir.equalsIgnoreCase("w")){
					messageBearing = 270;
				}else if(dir.equalsIgnoreCase("e")){
					messageBearing = 90;
				}else if(dir.equalsIgnoreCase("s")){
					messageBearing = 180;
				}else{
					messageBearing = vehBearing;
				}
				// distanceTo returns meters, so the limit is converted, e.g. 2 miles gives 3218.68
				// m.
				float distanceMeters = (distanceMiles*1609.34f);
				// bearingTo is the bearing from the device to the marker, so the 20 degree test
				// keeps markers roughly ahead, while the 45 degree test matches the sign's
				// direction to the vehicle's heading.
				if((distance < distanceMeters) && (angleDiff(location.getBearing(), bearingTo) <= 20) && (angleDiff(vehBearing, messageBearing) <= 45) && speech!=null){
					speech.speak(layerName, marker.getTitle(), marker.getSnippet(), tts, id, false, latLon, "location", location);
				}
			}
		}
	}
}
