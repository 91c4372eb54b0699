package com.tortator.iterislibrary.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/*
    GCMRegistrationManager:

    The job of this object is to manage GCM registration. When the app
    starts up, it should check with the delegate and attempt registration.
    If registration has succeeded in the past, it will use that value older
    value from the storage. Otherwise, it will attempt to re-register.


    This object requires the library Google Play Services.

 */
public class GCMRegistrationManager {

    /**
     * Singleton
     */
    private static GCMRegistrationManager instance = null;

    /**
     * Context necessary for GCM.
     */
    private Context applicationContext = null;
    /**
     * Static and replaced on every getInstance call; used for the Play Services dialog and to
     * schedule retries on the UI thread.
     */
    private static Activity lastActivity = null;

    /**
     * Delegate that supplies the sender ID and receives the tokenLoaded callback.
     */
    private GCMRegistrationDelegate delegate;


    /**
     * Number of times we have tried to register within
     * the course of this execution. We set a limit so
     * that we don't flood Google's servers excessively
     */
    private int attemptCount = 0;
    /**
     * Retry ceiling; with the exponential back-off below, the waits are 2, 4, 8 and 16 seconds.
     */
    private int MAX_ATTEMPS = 4;

    /**
     * To keep track of the registration key.
     */
    private String regid;

    /**
     * To differentiate between application versions so that the
     * registration token can be reloaded if it needs to be.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stored next to the ID so that a token saved by a different build is ignored.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Request code for the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * GCM Registration stuffs.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Preferences that will let us store GCM
     * registration stuffs.
     */
    private static final String PROPERTY_SETTINGS = "TORTATOR_GCM";



    /**
     * Cannot construct this directly, it must be a singleton.
     */
    protected GCMRegistrationManager(Context appContext) {
        // Only the first caller's context is kept, since the instance is built once.
        applicationContext = appContext;
        gcm = GoogleCloudMessaging.getInstance(applicationContext);
    }




/*
      Will return a GCM registration manager even on the first call, built on the
      activity's application context. The last activity is kept to display Dialogs.
 */
    public static GCMRegistrationManager getInstance(Activity activity) {


        if(instance == null) {
            // Uses the application context rather than the activity, so the singleton does not
            // hold onto the activity through its context.
            instance = new GCMRegistrationManager(activity.getApplicationContext());
        }

        // Updated even when the instance already exists, so dialogs attach to the most recent
        // activity.
        lastActivity = activity;
        return instance;
    }

    /*
        Set the delegate that supplies the sender ID and receives the
        registration token.
     */
    public void setDelegate(GCMRegistrationDelegate inDelegate) { delegate = inDelegate; }
    /*
        checkPlayServices

        We need this because Google Play services must be up-to-date for GCM to
        work correctly. This method checks for updates, and pops up a dialog if
        our runtime needs an update.

        Returns:
            True if the app is ready.
            False if something didn't work (and now a message popup should be displayed)
     */
    public boolean checkPlayServices() {

        boolean returnable = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);

        // Returns false without any dialog when the error is not user-recoverable.
        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The request code comes back to the activity's onActivityResult.
                GooglePlayServicesUtil.getErrorDialog(resultCode, lastActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();

            }
        }
        else {
            returnable = true;
        }

        return returnable;

    }

    /**
     * doRegistration
     *
     * Will attempt to load a registrationID token from the device, or
     * start a registration. Upon completion, it will call the open
     * call to tokenLoaded with the registration ID.
     */

    public void doRegistration() {

        // When Play Services is unavailable nothing happens and tokenLoaded is not called.
        if(checkPlayServices()) {

            regid = getRegistrationId();

            if(regid.isEmpty()) {
                registerInBackground();

            }
            else {
                // The delegate must already be set here; a stored token is reported synchronously
                // on the calling thread.
                delegate.tokenLoaded(regid);
            }
        }
    }

    /**
     * Gets the current registration ID for app on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // No stored ID means the app must register.
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // A missing version reads as Integer.MIN_VALUE, so an ID stored without a version is
        // treated as absent.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {

        return applicationContext.getSharedPreferences(PROPERTY_SETTINGS,Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0);
            // versionCode is compared with the stored value to detect an app update.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground() {
        // AsyncTask is started from the UI thread, which is why retries are posted back through
        // runOnUiThread.
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {

                    // Without a delegate there is no sender ID, so nothing is registered and no
                    // retry is made.
                    if(delegate != null) {
                        // Blocking network call; an IOException leads to the retry branch below.
                        regid = gcm.register(delegate.getSenderID());

                        // Persist the regID - no need to register again.
                        storeRegistrationId();

                        // Checked again because setDelegate may run while register blocks;
                        // tokenLoaded is called on the background thread.
                        if(delegate != null)
                            delegate.tokenLoaded(regid);
                    }
                } catch (IOException ex) {
                    // Retry with exponential back-off, up to MAX_ATTEMPS times.

                    if(attemptCount < MAX_ATTEMPS) {
                        // attemptCount is never reset in this class, so the limit counts all
                        // retries over the instance's life.
                        attemptCount++;

                        try {
                            // Sleeps on the worker thread for 2^attemptCount seconds, e.g. 8000 ms
                            // on the third retry.
                            Thread.sleep((long)(1000 * Math.pow(2,attemptCount)));
                            // With no activity recorded, no retry is scheduled.
                            if(lastActivity!=null)
                                lastActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        registerInBackground();
                                    }
                                });
                        } catch(Exception e){}
                    }
                }
                return "";
            }
        }.execute(null, null, null);
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable because this runs on the worker thread.
        editor.commit();
    }
}
