package com.tortator.iterislibrary.GoogleAnalytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/*
    GANALYTICS:

    The job of this is to track activity and send reports to
    google analytics, through a tracker configured by the delegate.

    To change what type of action, check the category,action, and label
    parameter.
 */

public class GAnalytics {

    /**
     * Singleton
     */
    private static GAnalytics instance = null;

    /**
     * Context necessary for Google Analytics.
     */
    private Context applicationContext = null;
    private static Activity lastActivity = null;
    private GAnalyticsDelegate delegate;
    private Tracker tracker;




    /**
     * Cannot construct this directly, it must be a singleton.
     */
    protected GAnalytics(Context appContext) {
        applicationContext = appContext;
    }

    /*
        Set the delegate that supplies the tracker configuration, and
        create the tracker from it.
     */
    public void setDelegate(GAnalyticsDelegate inDelegate) {
        delegate = inDelegate;
        // A null delegate leaves any existing tracker as it is.
        if(delegate != null)
            initTracker();
    }


    /*
    Will return a Google Analytics manager even on the first call, built on the
    activity's application context.
    */
    public static GAnalytics getInstance(Activity activity) {


        if(instance == null) {
            // Built on the application context of the first caller only.
            instance = new GAnalytics(activity.getApplicationContext());
        }
        return instance;
    }

    private void initTracker() {
        // The tracker is created once; a later delegate's XML ID has no effect.
        if(tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(applicationContext);
            tracker = analytics.newTracker(delegate.getTrackerXmlID());
        }
    }

        /*
     This function is the called in EVENT TRACKING.

        Event Tracking Parameters:
        category: Specifies the event category.
        action: Specifies the event action.
        label: Specifies the event label.
        value: Specifies the event value.

    */
    public void sendEvent(String category, String action, String label, long value) {

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        eventBuilder.setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value);

        // setDelegate with a non-null delegate must come first, or tracker is null here.
        tracker.send(eventBuilder.build());

    }

    /*
        This is a screenview, like if you were switching between screens, a
        vew occurs.
    */
        public void sendView(String screenName) {

            // The screen name stays set on the tracker and also applies to later hits.
            tracker.setScreenName(screenName);

            tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

}
