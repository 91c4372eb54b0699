/*
 * Keeps forecast tile layers from each JSON data update, keyed by their offset, and turns tile
 * coordinates into image URLs for the selected offset. actionUpdateEvent builds the new map and
 * then calls refresh. On the main thread, refresh hands the sublayers and map to the mapping
 * fragment's timeline check, reapplies currentLayer to the tile provider and clears cached tiles,
 * so the map asks getTileUrl again. updateLayer switches the offset the same way.
 */
package com.tortator.sandag.overlays;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.m4b.maps.GoogleMap;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.data.DataUpdateHandler;
import com.tortator.sandag.fragment.MappingFragment;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IcmsTiledOverlay extends TiledOverlay implements DataUpdateHandler {

	private Map<String, LayerInfo> layerInfo;
	private MappingFragment mapFragment;
	
	public IcmsTiledOverlay(MappingFragment inMapFragment, GoogleMap inGoogleMap, String inGroup, String[] inSubLayers, String[] inSubPretty, 
			String inCurrentSubLayer, String inDataUrl, String inBaseUrl, int inTimeout, boolean inVisible, int inAlpha, int inWidth, int inHeight) {
		
		// handle the base constructor stuff
		super(inGoogleMap, inGroup, inSubLayers, inSubPretty, inCurrentSubLayer, inDataUrl, inBaseUrl, inTimeout, inVisible, inAlpha, inWidth, inHeight);
	
		tileProvider.setCurrentLayer(inCurrentSubLayer);
		mapFragment = inMapFragment;
	}
	
	@Override
	public void refresh() {
		// A hidden overlay skips the redraw, but the new data or layer choice is still stored and
		// shows on a later refresh.
		if (visible) {
			Handler threadHandler = new Handler(Looper.getMainLooper());
			threadHandler.post(new Runnable() {
				public void run() {
					mapFragment.checkTimeLine(sublayers, layerInfo);
					tileProvider.setCurrentLayer(currentLayer);
					tileOverlay.clearTileCache();
				}
			
			});
		}
	}
	
	public void updateLayer(String layer) {
		currentLayer = layer;
		refresh();
	}

	@Override
	public void actionUpdateEvent(DataEvent de) {

		// get the string response
		StringResponse stringResponse = (StringResponse)de.getResponse();
		
		// build the layer info into a temporary map and swap it in once parsing completes
		try {
			// Filled apart from the live field, so getTileUrl keeps reading the old map until
			// parsing ends.
			Map<String, LayerInfo> tmpLayerMapping = new HashMap<String, LayerInfo>();
			if (stringResponse.getResponseString() != null) {
				JSONObject featuresObject = new JSONObject(stringResponse.getResponseString());
				JSONArray featuresArray = featuresObject.getJSONArray("features");
				for (int i = 0; i < featuresArray.length(); i++) {
					
					// create the individual layer info objects
					JSONObject layerObject = featuresArray.getJSONObject(i);
					// getString throws JSONException when a key is absent, which drops the whole
					// update and leaves layerInfo null rather than keeping earlier entries.
					String urlString = layerObject.getString("url");
					String predictionTime = layerObject.getString("prediction_for_time");
					Date predictionTimeDate = null;
					try {
						// A bad timestamp is only logged, and the entry is kept with a null date.
						predictionTimeDate = dateFormat.parse(predictionTime);
					} catch (ParseException pe) {
						Log.e("sandag", "error...", pe);
					}
					String predictionMade = layerObject.getString("prediction_made_time");
					Date predictionMadeDate = null;
					try {
						predictionMadeDate = dateFormat.parse(predictionMade);
					} catch (ParseException pe) {
						Log.e("sandag", "error...", pe);
					}
					String offset = layerObject.getString("offset");
					// create the layer info object, add it, and continue adding
					LayerInfo tmpLayerInfo = new LayerInfo();
					tmpLayerInfo.url = urlString;
					tmpLayerInfo.predictionMade = predictionMadeDate;
					tmpLayerInfo.predictionTime = predictionTimeDate;
					// currentLayer is looked up against these offsets; a repeated offset replaces
					// the earlier entry.
					tmpLayerMapping.put(offset, tmpLayerInfo);
				}
				layerInfo = tmpLayerMapping;
				refresh();
			} else {
				// No refresh here, so tiles already cached stay on screen.
				layerInfo = null;
			}
		} catch (JSONException je) {
			layerInfo = null;
		}
	}
	
	public String getTileUrl(int x, int y, int zoom) throws UnsupportedEncodingException {
		String tileUrl = null;
		if (layerInfo != null && currentLayer != null) {
			LayerInfo info = layerInfo.get(currentLayer);
			if (info != null) {
				// The stored url is joined straight to the path, so it needs its own trailing
				// slash; zoom 10, x 3, y 5 appends "10/3/5.png".
				tileUrl = info.url + zoom + "/" + x + "/" + y + ".png";
			}
		}
		return tileUrl;
	}

	public class LayerInfo {
		
		private String url;
		private Date predictionMade;
		private Date predictionTime;
		
		public Date getPredictionMade() {
			return predictionMade;
		}
		
		public Date getPredictionTime() {
			return predictionTime;
		}
	}
}
