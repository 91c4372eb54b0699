package com.tortator.sandag.overlays;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileOverlayOptions;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Generic tiled overlay class.  All tiled overlays for this app use this as a base class.
 * 
 *
 */
public abstract class TiledOverlay {
    
    protected GoogleMap googleMap;     //Google maps object container
    protected TileOverlay tileOverlay; //internal overlay in Google
    protected TileOverlayProvider tileProvider;
    protected String currentLayer;     //currently displayed sublayer 
    protected String group;            //group name, e.g. weather, sensor data...
    protected List<String> sublayers;  //sub layer names
    protected List<String> subPretty;  //sub layer friendly names
    protected int timeout;             //refresh timeout
    protected boolean visible;         //is this layer currently visible
    protected String dataUrl;          //url for overlay data
    protected int alpha;               //transparency
    /**
     * -1 means no data update has been recorded yet. WeatherTiledOverlay always treats that as
     * stale.
     */
    protected long lastUpdate = -1;
    protected String baseUrl;

    /**
     * Static, so one formatter is shared by every overlay. The literal 'Z' in the pattern means
     * times are meant to be UTC.
     */
    protected static final SimpleDateFormat dateFormat = 
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    
    protected int width;
    protected int height;

    /**
     * The sublayer arrays are copied into new lists, and both must be non-null. This adds the
     * overlay to the map straight away, so it has to run where GoogleMap calls are allowed (the
     * main thread).
     */
    public TiledOverlay(GoogleMap inGoogleMap, String inGroup, String[] inSubLayers, String[] inSubPretty,
            String inCurrentSubLayer, String inDataUrl, String inBaseUrl, int inTimeout, boolean inVisible, 
            int inAlpha, int inWidth, int inHeight) {
        this.googleMap = inGoogleMap;
        this.currentLayer = inCurrentSubLayer;
        this.group = inGroup;
        this.dataUrl = inDataUrl;
        this.baseUrl = inBaseUrl;
        // The formatter is static, so setting its zone here affects all instances.
        dateFormat.setTimeZone(TimeZone.getTimeZone("zulu"));

        List<String> subLayerList = new ArrayList<String>();
        for (int i=0; i < inSubLayers.length; i++) {
          subLayerList.add(inSubLayers[i]);
        }
        this.sublayers = subLayerList;
        
        List<String> subPrettyList = new ArrayList<String>();
        for (int i=0; i < inSubPretty.length; i++) {
            subPrettyList.add(inSubPretty[i]);
        }
        this.subPretty = subPrettyList;
       
        this.timeout = inTimeout;
        this.alpha = inAlpha;
        this.width = inWidth;
        this.height = inHeight;
        this.visible = inVisible;
        
        //Create a tile provider
        this.tileProvider = new TileOverlayProvider(this, baseUrl,alpha,width,height);
        // The provider starts on "none" so no tiles are fetched until refresh() pushes a layer to
        // it. The provider holds its own layer value, separate from currentLayer here.
        this.tileProvider.setCurrentLayer("none");

        //Add an overlay to the map, retaining a handle to the TileOverlay object.
        this.tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(this.tileProvider));
        // The map overlay is shown from creation. inVisible is only stored here, and the map
        // reflects it only after setVisible.
        this.tileOverlay.setVisible(true);
        
    }
    
    /**
     * Retrieve the time of this layer's last successful update from the remote
     * data source
     * 
     * @return time of last update in milliseconds since the 'epoch'
     */
    public long getLastUpdateTime() {
        
       // Returns -1 until setLastUpdateTime has been called.
       return lastUpdate;
    }
    
    public void setLastUpdateTime(long lastUpdateTime) {
        lastUpdate = lastUpdateTime;
    }
    
    /**
     * retrieve whether this layer will cache data on the device files.
     * TODO implement caching
     * 
     * @return true if overlay data will be cached, false otherwise
     */
    public boolean isCached() {
        
        return true;
    }
    
    /**
     * Specify whether this layer should cache its data.
     * TODO implement caching 
     * 
     * @param cacheable true if caching should be enabled
     */
    public void setCacheable(boolean cacheable) {
        
    }
    
    /**
     * Retrieve the delay between layer updates
     * 
     * @return delay between layer updates
     */
    public int getTimeout() {
        return this.timeout;
    }
    
    /**
     * Specify the delay between layer updates
     * 
     * @param inTimeout delay between layer updates
     */
    public void setTimeout(int inTimeout) {
        this.timeout = inTimeout;
    }
    
    /**
     * Retrieve the list of sublayer names so that relevant menu items
     * can be added to the overlay selection submenu.
     * 
     * @return list of String sublayer names.
     */
    public List<String> getSubLayerNames() {

        // Returns the live list, so changes by callers alter this overlay's sublayers.
        return this.sublayers;
    }
    
    /**
     * Retrieve the list of sublayer friendly names so that relevant menu items
     * can be added to the overlay selection submenu.
     * 
     * @return list of String sublayer display names.
     */
    public List<String> getSubLayerPrettyNames() {

        // Returns the live list, not a copy.
        return this.subPretty;
    }
    
    /**
     * Retrieve a string description of the currently selected sublayer.
     * 
     * @return string description of the currently selected sublayer
     */
    public String getCurrentSublayer() {

        return this.currentLayer;
    }
    
    /**
     * Set the currently active sublayer
     * 
     * @param inLayer sublayer to make active
     */
    public void setCurrentSubLayer(String inLayer) {

        // Assign before refresh() so the refresh sees the new sublayer.
        this.currentLayer = inLayer;
        this.refresh();
    }
    
    /**
     * Retrieve the name of this layer.  For convenience layers are named according
     * to what kind of data they report: weather, sensor, etc.
     * 
     * @return the name of this layer
     */
    public String getLayerName() {
        return this.group;
    }
    
    /**
     * Retrieve the URL for this layer to be used to look up data to update it
     * 
     * @return the URL for this layer to be used to look up data to update it.
     */
    public String getDataPath() {
        return this.dataUrl;
    }
 
    /**
     * Retrieve a boolean value representing whether this layer is currently
     * drawn on the map layout.
     * 
     * @return true if this layer is currently drawn on the map layout, false otherwise.
     */
    public boolean isVisible() {
        return this.visible;
    }
    
    /**
     * Set this layer to visible or invisible on the map.
     * 
     * @param inVisibility true to make this layer visible, false to make it invisible
     */
    public void setVisible(boolean inVisibility) {
        this.visible = inVisibility;
        // Keeps the flag and the map overlay in step.
        this.tileOverlay.setVisible(this.visible);
    }

    /**
     * Subclasses push the current sublayer to tileProvider and clear the map's tile cache.
     */
    public abstract void refresh();
    
    /**
     * Called from TileOverlayProvider.getTile. Returning null yields no tile, and a thrown
     * exception is logged there.
     */
    public abstract String getTileUrl(int x, int y, int zoom) throws UnsupportedEncodingException;
    
}
