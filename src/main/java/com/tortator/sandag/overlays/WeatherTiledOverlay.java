/*
 * Weather overlay that receives a JSON object mapping sublayer names to server ids through
 * actionUpdateEvent. refresh hands the id for the current sublayer to the tile provider and clears
 * the map's tile cache on the main thread, so tiles are requested again. The base constructor sets
 * the provider's layer to "none", so no tiles are fetched until an index arrives and a refresh
 * runs. Tile URLs carry the sublayer name itself, while the mapped id only gates fetching in the
 * provider.
 */
package com.tortator.sandag.overlays;

import android.os.Handler;
import android.os.Looper;

import com.google.android.m4b.maps.GoogleMap;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.data.DataUpdateHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tiled Overlay that acts as the provider of weather tiles
 *  
 */
public class WeatherTiledOverlay extends TiledOverlay implements DataUpdateHandler {

    /**
     * Null until the first parsed update; each update replaces the whole map.
     */
    protected Map<String, String> index;

    public WeatherTiledOverlay(GoogleMap inGoogleMap,String inGroup, 
            String[] inSubLayers, String[] inSubPretty,
            String inCurrentSubLayer, String inDataUrl, String inBaseUrl, 
            int inTimeout, boolean inVisible, int inAlpha, int inWidth, int inHeight) {
        super(inGoogleMap,inGroup, inSubLayers,inSubPretty, 
                inCurrentSubLayer, inDataUrl, inBaseUrl, inTimeout, inVisible, inAlpha, 
                inWidth, inHeight);
    }
    
    
    @Override
    public void refresh() {
        // A hidden layer posts nothing, so neither the provider's layer nor the tile cache
        // changes.
        if (this.visible) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!currentLayer.equalsIgnoreCase("none") && index != null) {
                // If the index lacks the current sublayer, get returns null and the provider then
                // answers NO_TILE.
                tileProvider.setCurrentLayer(index.get(currentLayer));
                }
                tileOverlay.clearTileCache();
            }
        });
        }
    }

    @Override
    @SuppressWarnings("rawtypes") 
    public void actionUpdateEvent(DataEvent de) {

        if ((de.getResponse() == null)) {
            return;
        }
        
        // Lastupdate starts at -1. An event whose response time equals the last one recorded is
        // skipped, so the same data is never parsed twice.
        if ((lastUpdate == -1) || 
                (lastUpdate != de.getResponse().getTime())) { //update our tiles
            //Weather should come down as a JSONObject nicely
            StringResponse response = (StringResponse)de.getResponse();
            try {
                // Filled separately and swapped in only after the loop, so a JSONException part
                // way leaves the previous index in place.
                Map<String,String> tmpIndex = new HashMap<String,String>();
                
                if (response.getResponseString() != null) {
                    JSONObject dataObject = new JSONObject(response.getResponseString());

                    //ours is like this:  { layer : id,...}
                    Iterator dataIterator = dataObject.keys();
                    while (dataIterator.hasNext()) {

                        String key = (String)dataIterator.next();
                        String value = dataObject.getString(key);
                        tmpIndex.put(key, value);
                    }
                    this.index = tmpIndex;
                    
                    this.refresh();
                }

            } catch (JSONException e) {
            }
            
            // Recorded even when parsing failed or the string was null, so that response is not
            // retried.
            this.setLastUpdateTime(de.getResponse().getTime());
        }
    }
    
    @Override
    public String getTileUrl(int x, int y, int zoom) throws UnsupportedEncodingException {
        
        // With sublayer "radar", 256 by 256 tiles, x=3, y=5, zoom 7, this yields baseUrl +
        // "/?T=radar&WIDTH=256&HEIGHT=256&X=3&Y=5&L=7".
        return baseUrl + "/?T=" + URLEncoder.encode(this.currentLayer,"UTF-8") + 
                "&WIDTH=" + width + "&HEIGHT=" + height + "&X=" + x + "&Y=" + y + "&L=" + zoom;
    }
}
