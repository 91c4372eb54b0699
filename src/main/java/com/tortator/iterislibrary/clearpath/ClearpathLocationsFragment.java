package com.tortator.iterislibrary.clearpath;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tortator.iterislibrary.R;
import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchCell;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchDelegate;
import com.tortator.iterislibrary.widget.titleswitch.TitleSwitchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The locations fragment is for adding/removing location1s to the trigger locations
 */
public class ClearpathLocationsFragment extends Fragment implements TitleSwitchDelegate {

    private ListView _listView;
    private ArrayList<JSONObject> _locations;
    private ArrayList<TitleSwitchItem> _titleSwitchItems;
    /**
     * The same object passed to populate; the switches edit it in place and getLocation1s returns
     * it.
     */
    private JSONObject _triggerLocation1s;
    private MergeAdapter _mergeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.locations_fragment, container, false);
        _listView = (ListView) rootView.findViewById(R.id.location_list_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume from the data last given to populate.
        populateList();
    }

    /**
     * Let the fragment know what data it has to work with
     * @param locations - location data
     * @param triggerLocation1s - currently selected trigger location1s
     */
    public void populate(ArrayList<JSONObject> locations, JSONObject triggerLocation1s) {
        _locations = locations;
        _triggerLocation1s = triggerLocation1s;
        // Only build the list now if attached to an activity; otherwise onResume will do it
        if(getActivity() != null) {
            populateList();
        }
    }

    /**
     * Populate the fields, i.e. adapters and header titles
     */
    private void populateList() {

        // Reset on each rebuild so that items from earlier builds are not kept.
        _titleSwitchItems = new ArrayList<TitleSwitchItem>();
        _mergeAdapter = new MergeAdapter();

        try {
            // If populate has not run, _locations is null and the loop's exception is swallowed,
            // leaving an empty list.
            for(JSONObject locationData : _locations) {
                // Each location gets a header row followed by its switch rows. The key only has to
                // match between the map and the from-array in getHeader.
                _mergeAdapter.addAdapter(getHeader(locationData.optString("description"), "ARBITRARY_KEY"));
                _mergeAdapter.addAdapter(getContent(locationData.optJSONObject("location1s")));
            }
        } catch(Exception e) {

        }

        // Runs even after a failure, showing whatever adapters were added before it.
        updateView();
    }

    /**
     * Invalidate the list with merge adapter
     */
    private void updateView() {
        // _listView stays null until onCreateView has run.
        if (_listView != null && _mergeAdapter != null) {
            _listView.setAdapter(_mergeAdapter);
        }
    }

    /**
     * Generates a simple adapter that will be treated like a header
     * @param title - the title for the header
     * @param titleKey - the key to call for the title, must match getView implementation
     * @return header - simple adapter that will be treated like a header
     */
    private SimpleAdapter getHeader(String title, String titleKey) {
        ArrayList<HashMap<String, String>> headerList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> header = new HashMap<String, String>();
        header.put(titleKey, title);
        headerList.add(header);

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), headerList, android.R.layout.simple_list_item_1, new String[] { titleKey }, new int[] { android.R.id.text1 });

        return adapter;
    }

    /**
     * Generate all the switch toggles for the given location1s
     * @param location1s - location1 data keyed by ID
     * @return TitleSwitchCell - list of title switch items per location1
     */
    private TitleSwitchCell getContent(JSONObject location1s) {

        ArrayList<TitleSwitchItem> titleSwitchItems = new ArrayList<TitleSwitchItem>();
        try {
            // Rows follow the key order of the JSON object; the key is the entry's ID.
            Iterator<String> keys = location1s.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject location1 = location1s.getJSONObject(key);

                // The switch is on if the location1 is already a trigger location1
                TitleSwitchItem newLocation1Item = new TitleSwitchItem(location1.optString("description"), _triggerLocation1s.has(location1.optString("id", key)), location1.optString("id", key));
                titleSwitchItems.add(newLocation1Item);
            }
        }
        catch(Exception e) {
        }

        _titleSwitchItems.addAll(titleSwitchItems);

        return new TitleSwitchCell(getActivity(), R.layout.title_switch_cell, titleSwitchItems, this);
    }

    /**
     * Updates the triggerLocation1s object when the switch is flipped
     * @param item - updated information about the item that changed
     */
    @Override
    public void titleSwitchItemChanged(TitleSwitchItem item) {
        try {
            if(item.on) {
                // Only key presence matters for has(); the value 1 is just a marker.
                _triggerLocation1s.put(item.getId(), 1);
            }
            else {
                _triggerLocation1s.remove(item.getId());
            }
        } catch(Exception e) {

        }
    }

    /**
     * Getter for triggerLocation1s JSONObject
     * @return triggerLocation1s JSONObject - data has been modified via switch toggles
     */
    public JSONObject getLocation1s() {
        return _triggerLocation1s;
    }
}
