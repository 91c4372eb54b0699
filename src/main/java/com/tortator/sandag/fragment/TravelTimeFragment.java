/*
 * Shows travel times for road segments, with a header for each segment and sorted rows under it,
 * refreshed by a Data object that this fragment registers with as a DataUpdateHandler. The handler
 * getters report its layer name, data path, cache flag and timeout. Each DataEvent passed to
 * actionUpdateEvent is parsed on the main thread into TravelTimeObject and TravelTime records, and
 * then updateView turns those records into a MergeAdapter of header and row SimpleAdapters. The
 * lifecycle pairs matter: onStart registers and shows data already held, onResume starts Data's
 * timer, onPause stops it, and onStop unregisters.
 */
package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.sandag.R;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.Data;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.data.DataUpdateHandler;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to show an updated list of travel times...
 *
 */
public class TravelTimeFragment extends Fragment implements DataUpdateHandler {

    /**
     * Created anew in each onCreate; the lifecycle methods register with it, start and stop its
     * timer, and unregister from it.
     */
    private Data dataCacher;

    // time of the last data update, -1 until data has arrived
    private long lastUpdateTime = -1;

    private ListView listView;
    private ProgressBar progress;

    /**
     * Null until the first successful parse, then replaced as a whole by each later one.
     */
    private List<TravelTimeObject> travelTimeData;

    public static final String TITLE = "title";
    public static final String TRAVELTIME = "time";
    public static final String DURATION = "duration";
    public static final String LASTUPDATE = "last";

    /**
     * The trailing Z is a quoted literal, so no zone is read from the text; onCreate sets this
     * shared static formatter to GMT.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Formats in the device's default zone, so a value read as 20:30 GMT shows as 8:30 PM only
     * when that zone is GMT.
     */
    private static final SimpleDateFormat goodDateFormat = new SimpleDateFormat("h:mm a");

    /**
     * The "0" pattern prints a whole number with no fraction, which fits the floored hour and
     * minute values.
     */
    private static final DecimalFormat timeHourFormat = new DecimalFormat("0");
    private static final DecimalFormat timeMinFormat = new DecimalFormat("0");

    public static final TravelTimeFragment newInstance() {
        TravelTimeFragment t = new TravelTimeFragment();
        return t;
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.travel_time_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.travel_time_list);
        progress = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dataCacher = new Data();
    }

    @Override
    public void onStart() {
        super.onStart();

        // updateView hides the progress bar. onResume, which comes next, shows it again while
        // lastUpdateTime is still -1.
        updateView();		// Display anything that has been downloaded already

        dataCacher.addDataUpdate(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lastUpdateTime == -1) {
            progress.animate();
            progress.setVisibility(View.VISIBLE);
        }
        // Data's timer runs only between onResume and onPause, while registration spans onStart to
        // onStop.
        dataCacher.startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        dataCacher.stopTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        dataCacher.removeDataUpdate();
    }

    public void updateView () {
        progress.setVisibility(View.INVISIBLE);		// Hide the progress indicator

        // A new merge adapter is built on each call, but it is set on the list only when data
        // exists, so before the first parse the list stays as it was.
        MergeAdapter adapter = new MergeAdapter();

        if (travelTimeData != null) {
            for (int i = 0; i < travelTimeData.size(); i++) {
                TravelTimeObject tto = travelTimeData.get(i);

                List<Map <String,String>> headers = new ArrayList<Map <String, String>>();
                Map<String,String> header = new HashMap<String, String>();
                header.put(TITLE, tto.name);
                headers.add(header);

                adapter.addAdapter(new SimpleAdapter(getActivity(), headers, R.layout.list_header, new String[] {TITLE}, new int[] {R.id.title} ));

                List<Map <String,String>> items = new ArrayList<Map <String, String>>();

                List<TravelTime> ts = tto.times;

                for (int j = 0; j < ts.size(); j++) {
                    TravelTime t = ts.get(j);

                    Map<String,String> item = new HashMap<String, String>();

                    String lastUpdated = t.lastUpdated;
                    String time = t.time;
                    // A value that does not match dateFormat, such as "N/A", is shown as received.
                    try {
                        Date lastUpdateDate = dateFormat.parse(lastUpdated);
                        lastUpdated = goodDateFormat.format(lastUpdateDate);
                    } catch (ParseException pe) {
                        // keep the unparsed value
                    }

                    item.put(LASTUPDATE, lastUpdated);
                    String theTime = t.time;
                    // The literal "current", in any letter case, is shown as the localized now
                    // string instead of a clock time.
                    if (theTime.equalsIgnoreCase("current")) {
                        theTime = getString(R.string.now);
                    } else {
                        try {
                            Date timeDate = dateFormat.parse(theTime);
                            theTime = goodDateFormat.format(timeDate);
                        } catch (ParseException pe) {
                            // keep the unparsed value
                        }                        
                    }
                    item.put(TRAVELTIME, theTime);

                    // The raw time is kept under "sort" for the comparator below; it is not in the
                    // from array, so it is never displayed.
                    item.put("sort", time);

                    // convert the travel time to a readable format...
                    int travTime = (int)Math.ceil(t.travelTime);
                    double hr = Math.floor(travTime / 3600.0);
                    double min = Math.floor((travTime % 3600.0) / 60.0);
                    item.put(DURATION, timeHourFormat.format(hr)+"h " + timeMinFormat.format(min)+"m");
                    // The parser also stores zero when travel_time is missing or not a number, so
                    // those rows show the updating text.
                    if (travTime == 0) {
                        // we don't have the time. Just say updating...
                        item.put(DURATION, getString(R.string.updating));
                    }

                    items.add(item);
                }

                // sort the items by time...
                Collections.sort(items, new Comparator<Map <String,String>>() {

                    // Rows whose time is "current" sort first, and the rest compare as plain
                    // strings. For same-width yyyy-MM-dd'T'HH:mm:ss'Z' stamps this gives
                    // chronological order, and "N/A" sorts after them because letters follow
                    // digits.
                    public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                        String leftItemTime = lhs.get("sort");
                        String rightItemTime = rhs.get("sort");
                        if (leftItemTime.equalsIgnoreCase("current"))
                            return rightItemTime.equalsIgnoreCase("current") ? 0 : -1;
                        else if (rightItemTime.equalsIgnoreCase("current"))
                            return 1;
                        return leftItemTime.compareTo(rightItemTime);	// default to alpha sort
                    }

                });


                adapter.addAdapter(new SimpleAdapter(getActivity(), items, R.layout.list_trave_item,
                        new String[] { LASTUPDATE, TRAVELTIME, DURATION },
                        new int[] { R.id.desc, R.id.title, R.id.value }));
            }

            listView.setAdapter(adapter);


        }

    }

    /**
     * Handler settings are fixed: isCached always returns true, the timeout is always 20000, and
     * the two setters do nothing.
     */
    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void setLastUpdateTime(long inLastUpdateTime) {
        lastUpdateTime = inLastUpdateTime;
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public void setCacheable(boolean cacheable) {

    }

    @Override
    public int getTimeout() {
        return 20000;
    }

    @Override
    public void setTimeout(int inTimeout) {


    }

    @Override
    public String getLayerName() {
        return "Travel Times";
    }

    /**
     * There are no sub-layers; callers get null, not an empty list.
     */
    @Override
    public List<String> getSubLayerNames() {
        return null;
    }

    @Override
    public String getDataPath() {
        return "http://traffic-data.example/travel_times";
    }

    public void actionUpdateEvent (DataEvent de) {
        // The cast requires a StringResponse. A null response string posts nothing, and the
        // current list stays.
        final StringResponse response = (StringResponse) de.getResponse();

        final String responString = response.getResponseString();

        if (responString != null) {
            // Parsing and the update run on the main looper, so travelTimeData is assigned and the
            // views are touched from the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {

                        // Results collect in tmpData and replace travelTimeData only after the
                        // whole response parses. Any JSONException, such as a missing name,
                        // direction, times, last_updated or time, drops the whole response and
                        // keeps the previous list.
                        List<TravelTimeObject> tmpData = new ArrayList<TravelTimeObject>();

                        JSONObject json = new JSONObject(responString);
                        JSONArray features = json.getJSONArray("features");


                        for (int i = 0; i < features.length(); i++) {
                            JSONObject segment = features.getJSONObject(i);


                            // Features without a properties entry are skipped instead of failing
                            // the parse.
                            if (segment.has("properties") && segment.getJSONObject("properties") != null) {
                                JSONObject properties = segment.getJSONObject("properties");
                                TravelTimeObject tto = new TravelTimeObject();

                                tto.direction = properties.getString("direction");
                                tto.name = properties.getString("name");
                                tto.times = new ArrayList<TravelTime>();

                                JSONArray times = properties.getJSONArray("times");
                                for (int j = 0; j < times.length(); j++) {
                                    JSONObject time = times.getJSONObject(j);
                                    TravelTime t = new TravelTime();

                                    t.lastUpdated = time.getString("last_updated");
                                    t.time = time.getString("time");
                                    // Only travel_time is optional: a missing or non-numeric value
                                    // becomes 0, which updateView shows as updating.
                                    try {
                                        t.travelTime = time.getDouble("travel_time");
                                    } catch (Exception e) {
                                        t.travelTime = 0d;
                                    }

                                    if (t.lastUpdated == null)
                                        t.lastUpdated = "N/A";
                                    if (t.time == null)
                                        t.time = "N/A";

                                    tto.times.add(t);
                                }

                                tmpData.add(tto);
                            }
                        }

                        travelTimeData = tmpData;
                        updateView();

                    }  catch (JSONException jsone) {
                        Log.e("sandag", "error in travel times...", jsone);
                    }
                }
            });
        }

    }

    /**
     * A parsed segment: direction and name from its properties, plus one TravelTime for each entry
     * of its times array.
     */
    private class TravelTimeObject {
        public String direction;
        public String name;

        public List<TravelTime> times;
    }

    /**
     * One entry of a segment's times array; travelTime holds the travel_time number, or 0 when it
     * is absent.
     */
    private class TravelTime {
        public String lastUpdated;
        public String time;
        public double travelTime;
    }
}
