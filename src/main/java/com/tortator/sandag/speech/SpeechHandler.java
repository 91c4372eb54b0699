/*
 * Callback receiving a spoken item's layer, text, identifier, position and source, with the device
 * location.
 */
package com.tortator.sandag.speech;

import android.location.Location;

import com.google.android.m4b.maps.model.LatLng;

public interface SpeechHandler {
    public void sendJabber(String layerName, String title, String desc, String message, String ident,
            boolean labelOnly, LatLng place,String source, Location currLoc);
}
