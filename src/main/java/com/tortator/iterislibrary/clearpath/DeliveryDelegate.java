/*
 * Callback interface that receives loaded deliveries as one JSON object.
 */
package com.tortator.iterislibrary.clearpath;

import org.json.JSONObject;

public interface DeliveryDelegate {
    public void deliveriesLoaded(JSONObject deliveries);
}
