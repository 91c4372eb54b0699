package com.tortator.iterislibrary.GoogleAnalytics;

/**
 * The ID is read once, when the first tracker is created.
 */
public interface GAnalyticsDelegate {
    /*
        Supply the resource ID of the tracker configuration XML
     */
    public int getTrackerXmlID();
}
