package com.tortator.sandag.overlays;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;
import com.tortator.sandag.speech.SpeechManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Common state for point layers. Subclasses fill markers, idents and updateTimes together on each
 * data update.
 */
public abstract class ItemMarker {

	/**
	 * The 'Z' is matched as literal text, so the zone comes from setTimeZone.
	 * "2015-03-01T08:00:00Z" is read as 08:00 UTC.
	 */
	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	protected String layerName;
	/**
	 * -1 means the layer has never been updated.
	 */
	protected long lastUpdateTime = -1;
	protected String layerIdent;
	protected String dataPath;
	protected boolean cacheable;
	protected boolean visibility;
	protected Drawable icon;
	protected String appIdent;
	protected List<Marker> markers;
	protected GoogleMap map;
	protected Map<Marker, Long> updateTimes;
	protected Map<Marker, String> idents;
	protected Map<Marker, String> direction;
	protected int timeout;
	
	public ItemMarker(String inAppIdent, GoogleMap inMap, String inLayerIdent, String inLayerName, String inDataPath, boolean inCacheable, 
		boolean inVisibility, int inTimeout, Drawable inIcon) {
		
		// save all the properties passed in
		map = inMap;
		icon = inIcon;
		appIdent = inAppIdent;
		layerIdent = inLayerIdent;
		layerName = inLayerName;
		dataPath = inDataPath;
		timeout = inTimeout;
		cacheable = inCacheable;
		visibility = inVisibility;
		
		// set timezone of date formatter
		dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
	}
	
	/**
	 * Get the identifier for this layer source
	 * @return String with the identifier string
	 */
	public String getLayerIdent() {
		return layerIdent;
	}
	
	/**
	 * Get the last update time of the current layer in milliseconds since the epoch
	 * @return long with the last update time
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * Set the last update time of the layer
	 * @param inLastUpdateTime - last time layer was updated
	 */
	public void setLastUpdateTime(long inLastUpdateTime) {
		lastUpdateTime = inLastUpdateTime;
	}

	/**
	 * Get the name of the target layer
	 * @return String with layer name
	 */
	public String getLayerName() {
		return layerName;
	}
	
	/**
	 * Override to get the names of the sub layers if available
	 * @return List of Strings with sub layer names
	 */
	public List<String> getSubLayerNames() {
		// null means the layer has no sub layers.
		return null;
	}
	
	/**
	 * Get the path that data is loaded from
	 * @return String with data path value
	 */
	public String getDataPath() {
		return dataPath;
	}
	
	/**
	 * Determine if the layer is cached in the application
	 * @return boolean indicating if layer is to be cached
	 */
	public boolean isCached() {
		return cacheable;
	}
	
	/**
	 * Override to determine if the layer is visible to to be rendered or not
	 * @return boolean indicating if layer is visible
	 */
	public boolean isVisible() {
		return visibility;
	}
	
	/**
	 * Set the layer to visible or not
	 * @param inVisibility - boolean to specify the visibility of the layer
	 */
	public void setVisible(boolean inVisibility) {
		visibility = inVisibility;
	}
	
	/**
	 * Get the timeout of the layer
	 * @return int with the layers timeout
	 */
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Set the timeout of the layer
	 * @param inTimeout - timeout to set layer to
	 */
	public void setTimeout(int inTimeout) {
		timeout = inTimeout;
	}
	
	/**
	 * Set if the layer should be cached or not
	 * @param inCacheable - set of the layer is to be cached
	 */
	public void setCacheable(boolean inCacheable) {
		cacheable = inCacheable;
	}
	
	/**
	 * Get the time stamp of an item at the specified marker
	 * @param inMarker - Marker to get the timestamp for
	 * @return - timestamp of the target marker
	 */
	public Long getTimestamp(Marker inMarker) {
		
		Long tmpLong = null;
		// Returns null before the first update, for a marker this layer does not own, or when the
		// item had no timestamp.
		if (updateTimes != null && updateTimes.containsKey(inMarker)) {
			tmpLong = updateTimes.get(inMarker);
		}
		return tmpLong;
	}
	
	/**
	 * Get the id for an item at the specified marker
	 * @param inMarker - Marker to get the id for
	 * @return - id of the target marker
	 */
	public String getId(Marker inMarker) {
		
		String tmpId = null;
		// Returns null before the first update, for a marker this layer does not own, or when the
		// item had no id.
		if (idents != null && idents.containsKey(inMarker)) {
			tmpId = idents.get(inMarker);
		}
		return tmpId;
	}
	
	/**
	 * Method to refresh the marker that is displayed on the map
	 */
	public void refresh() {
		
		// set the visibility of any markers
		for (int i = 0; i < markers.size(); i++) {
			Marker marker = markers.get(i);
			marker.setVisible(visibility);
		}
	}
	
	/**
	 * Action a tts right here if needed
	 * @param currentLocation - the location of the user on the map
	 * @param radiusMiles - the search distance
	 * @param speechManager - the speech manager
	 */
	abstract public void checkTts(Location currentLocation, float radiusMiles, SpeechManager speechManager);
}
