package com.tortator.iterislibrary.clearpath;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tortator.iterislibrary.Connection.ITIDownload;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs this install in to the ClearPath service and holds the signed-in user's data. Requests run
 * one at a time on a worker thread; results and delegate calls come back on the main thread. The
 * session cookies live in a CookieManager installed as the default CookieHandler.
 */
public class Registration {

    private static Registration instance = null;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final CookieManager cookieManager = new CookieManager();

    private RegistrationDelegate delegate;

    private ClearpathReadyDelegate readyDelegate;

    private DeliveryDelegate deliveryDelegate;

    /**
     * Set together on the main thread once everything, this device's method included, has loaded;
     * until then all are null.
     */
    private JSONObject userData;

    private ArrayList<JSONObject> locations;

    private JSONObject staticData;

    private JSONObject methods;

    protected Registration() {
        CookieHandler.setDefault(cookieManager);
    }

    public static Registration getInstance(Context context) {
        if (instance == null) {
            instance = new Registration();
        }
        return instance;
    }

    public void setRegistrationDelegate(RegistrationDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * When the data has already loaded, the delegate is told at once.
     */
    public void setClearpathReadyDelegate(ClearpathReadyDelegate delegate) {
        readyDelegate = delegate;
        if (readyDelegate != null && methods != null) {
            readyDelegate.clearpathReady();
        }
    }

    public void setDeliveryDelegate(DeliveryDelegate delegate) {
        deliveryDelegate = delegate;
    }

    /**
     * Signs in (registering the user first when the login is refused), loads the user, locations,
     * static data and methods, and creates this device's push method with token when it is
     * missing. On any failure the data stays as it was and no delegate is told.
     */
    public void startClearPath(final String token) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!login()) {
                        JSONObject user = new JSONObject()
                        .put("username", delegate.getUsername())
                        .put("password", delegate.getPassword())
                        .put("full_name", delegate.getValidFullname())
                        .put("organization", delegate.getOrganization())
                        .put("group", delegate.getGroupName())
                        .put("timezone_id", delegate.getTimezoneID())
                        .put("template_id", delegate.getTemplateID());
                        ITIDownload.readStreamToString(delegate.getUserURL(), null, user.toString());
                        if (!login()) {
                            return;
                        }
                    }
                    final JSONObject loadedUserData = new JSONObject(ITIDownload.readStreamToString(delegate.getUserhashURL(), null, null));
                    JSONArray locationArray = new JSONArray(ITIDownload.readStreamToString(delegate.getLocationURL(), null, null));
                    final ArrayList<JSONObject> loadedLocations = new ArrayList<JSONObject>();
                    for (int i = 0; i < locationArray.length(); i++) {
                        loadedLocations.add(locationArray.getJSONObject(i));
                    }
                    final JSONObject loadedStaticData = new JSONObject(ITIDownload.readStreamToString(delegate.getStaticURL(), null, null));
                    JSONObject loadedMethods = new JSONObject(ITIDownload.readStreamToString(delegate.getMethodsURL(), null, null));
                    if (getDeviceMethod(loadedMethods) == null) {
                        JSONObject method = new JSONObject()
                        .put("destination", delegate.getDestination())
                        .put("method_proxy_id", delegate.getMethodProxyID())
                        .put("token", token);
                        ITIDownload.readStreamToString(delegate.getMethodsURL(), null, method.toString());
                        loadedMethods = new JSONObject(ITIDownload.readStreamToString(delegate.getMethodsURL(), null, null));
                        if (getDeviceMethod(loadedMethods) == null) {
                            return;
                        }
                    }
                    final JSONObject finalMethods = loadedMethods;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            userData = loadedUserData;
                            locations = loadedLocations;
                            staticData = loadedStaticData;
                            methods = finalMethods;
                            delegate.registrationCompleted();
                            if (readyDelegate != null) {
                                readyDelegate.clearpathReady();
                            }
                        }
                    });
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Drops the previous session and proof cookies, logs in, and reports whether the service set
     * the proof cookie for the cookie base.
     */
    private boolean login() throws Exception {
        URI base = new URI(delegate.getCookieBase());
        CookieStore store = cookieManager.getCookieStore();
        for (HttpCookie cookie : store.get(base)) {
            if (cookie.getName().equals(delegate.getCookieName()) || cookie.getName().equals(delegate.getCookieProof())) {
                store.remove(base, cookie);
            }
        }
        String path = String.format(delegate.getPathLogin(), URLEncoder.encode(delegate.getUsername(), "UTF-8"), URLEncoder.encode(delegate.getPassword(), "UTF-8"));
        ITIDownload.readStreamToString(delegate.getCookieBase() + path, null, null);
        for (HttpCookie cookie : store.get(base)) {
            if (cookie.getName().equals(delegate.getCookieProof())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The method whose destination is this device's, or null.
     */
    private JSONObject getDeviceMethod(JSONObject methodData) throws Exception {
        Iterator<String> keys = methodData.keys();
        while (keys.hasNext()) {
            JSONObject method = methodData.getJSONObject(keys.next());
            if (method.getString("destination").equals(delegate.getDestination())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Users keyed by user key; the screens use the first.
     */
    public JSONObject getUserData() {
        return userData;
    }

    public ArrayList<JSONObject> getLocations() {
        return locations;
    }

    public JSONObject getStaticData() {
        return staticData;
    }

    public String getTemplateID() {
        return delegate.getTemplateID();
    }

    /**
     * Methods keyed by jid.
     */
    public JSONObject getMethods() {
        return methods;
    }

    public String getDestination() {
        return delegate.getDestination();
    }

    /**
     * Sends the first user as it is now (the screens edit it in place).
     */
    public void updateUser() {
        try {
            String userKey = userData.keys().next();
            final String url = delegate.getUserURL() + "/" + userKey;
            final String body = userData.getJSONObject(userKey).toString();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    ITIDownload.readStreamToString(url, null, body);
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Sends this device's method with its schedules as they are now. The service assigns ids to
     * new schedules, so the stored schedules replace the local ones, in the same object.
     */
    public void updateMethod() {
        try {
            final JSONObject method = getDeviceMethod(methods);
            final String url = delegate.getMethodsURL() + method.getString("jid") + "/";
            final String body = method.toString();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject stored = new JSONObject(ITIDownload.readStreamToString(url, null, body)).getJSONObject("schedules");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject schedules = method.getJSONObject("schedules");
                                    JSONArray names = schedules.names();
                                    for (int i = 0; names != null && i < names.length(); i++) {
                                        schedules.remove(names.getString(i));
                                    }
                                    Iterator<String> keys = stored.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        schedules.put(key, stored.get(key));
                                    }
                                } catch (Exception e) {}
                            }
                        });
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Loads the deliveries of a method, keyed by message id, for the delivery delegate.
     */
    public void getDeliveries(final String methodID) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject deliveries = new JSONObject(ITIDownload.readStreamToString(delegate.getDeliveriesURL(methodID), null, null));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (deliveryDelegate != null) {
                                deliveryDelegate.deliveriesLoaded(deliveries);
                            }
                        }
                    });
                } catch (Exception e) {}
            }
        });
    }
}
