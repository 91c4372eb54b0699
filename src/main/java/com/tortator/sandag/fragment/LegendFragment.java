/*
 * Builds a fixed legend screen: one ListView fed by a MergeAdapter that is given, for each of
 * three sections (map controls, traffic congestion levels and map icons), a header adapter
 * followed by a row adapter. Each section is a list of maps keyed by TITLE, IMAGE and DESC. An
 * Android SimpleAdapter turns these into rows by copying each key's value into the view id at the
 * same position in its to array. Nothing is loaded or refreshed; the list is rebuilt only when the
 * view is created.
 */
package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.sandag.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to display the Legend...
 *
 */
public class LegendFragment extends Fragment {

	/**
	 * These keys link each row map to its view ids through each SimpleAdapter's from and to
	 * arrays.
	 */
	private static final String TITLE = "title";
	private static final String IMAGE = "image";
	private static final String DESC = "desc";	

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The result of Fragment's own onCreateView is not used; this method returns the layout
		// inflated below.
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.legend_fragment, container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.legendView);

		MergeAdapter mergeAdapter = new MergeAdapter();

		/*
		 * Map Controls Header
		 */
		List<Map<String, String>> mapControlsHeaders = new ArrayList<Map<String, String>>();
		// Headers hold only strings, so they use Map<String, String>. The item lists below use
		// Object values because their image entries are drawable resource ids.
		Map<String, String> mapControlHeader = new HashMap<String, String>();
		mapControlHeader.put(TITLE, getString(R.string.map_controls));
		mapControlsHeaders.add(mapControlHeader);
		// Each header is a one-row adapter on list_header that binds only the title.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), mapControlsHeaders,
				R.layout.list_header, new String[] { TITLE }, new int[] { R.id.title });
		mergeAdapter.addAdapter(adapter);

		/*
		 * Map Controls Items
		 */
		List<Map<String, Object>> mapControlsItems = new ArrayList<Map<String, Object>>();

		Map<String, Object> settingsItem = new HashMap<String, Object>();
		settingsItem.put(TITLE, getString(R.string.settings_content_desc));
		// The drawable id is boxed to Integer; when the bound view is an ImageView, SimpleAdapter
		// passes an Integer to setImageResource, so the icon is shown rather than the number.
		settingsItem.put(IMAGE, R.drawable.settings);
        mapControlsItems.add(settingsItem);

		Map<String, Object> followItem = new HashMap<String, Object>();
        followItem.put(TITLE, getString(R.string.follow_me));
        followItem.put(IMAGE, R.drawable.follow_location);
        mapControlsItems.add(followItem);

		// The adapter variable is reassigned for each section, and each earlier instance has
		// already been added to mergeAdapter. Map control rows bind only title and image, so
		// SimpleAdapter leaves any other view in list_image as inflated.
		adapter = new SimpleAdapter(getActivity(), mapControlsItems,
				R.layout.list_image, new String[] { TITLE, IMAGE },
				new int[] { R.id.title, R.id.image });
		mergeAdapter.addAdapter(adapter);		

		/*
		 * Traffic Headers
		 */
		List<Map<String, String>> trafficHeaders = new ArrayList<Map<String, String>>();
		Map<String, String> trafficHeader = new HashMap<String, String>();
		trafficHeader.put(TITLE, getString(R.string.traffic_legend));
		trafficHeaders.add(trafficHeader);
		adapter = new SimpleAdapter(getActivity(), trafficHeaders,
				R.layout.list_header, new String[] { TITLE }, new int[] { R.id.title });
		mergeAdapter.addAdapter(adapter);

		/*
		 * Traffic Items
		 */
		List<Map<String, Object>> trafficItems = new ArrayList<Map<String, Object>>();
		Map<String, Object> trafficItem = new HashMap<String, Object>();
		trafficItem.put(TITLE, getString(R.string.no_congestion));
		trafficItem.put(IMAGE, R.drawable.level1);
		trafficItems.add(trafficItem);

		trafficItem = new HashMap<String, Object>();
		trafficItem.put(TITLE, getString(R.string.moderate_congestion));
		trafficItem.put(IMAGE, R.drawable.level4);
		trafficItems.add(trafficItem);

		trafficItem = new HashMap<String, Object>();
		trafficItem.put(TITLE, getString(R.string.heavy_congestion));
		trafficItem.put(IMAGE, R.drawable.level7);
		trafficItems.add(trafficItem);

		// The three congestion rows keep insertion order: none, moderate, heavy.
		adapter = new SimpleAdapter(getActivity(), trafficItems,
				R.layout.list_traffic, new String[] { TITLE, IMAGE },
				new int[] { R.id.title, R.id.image });
		mergeAdapter.addAdapter(adapter);		

		/*
		 * Map Item Headers
		 */
		List<Map<String, String>> mapHeaders = new ArrayList<Map<String, String>>();
		Map<String, String> mapHeader = new HashMap<String, String>();
		mapHeader.put(TITLE, getString(R.string.map_icons));
		mapHeaders.add(mapHeader);
		adapter = new SimpleAdapter(getActivity(), mapHeaders,
				R.layout.list_header, new String[] { TITLE }, new int[] { R.id.title });
		mergeAdapter.addAdapter(adapter);

		/*
		 * Map Icon Items
		 */

		List<Map<String, Object>> mapItems = new ArrayList<Map<String, Object>>();

		Map<String,Object> mapItem = new HashMap<String, Object>();
		mapItem.put(TITLE, getString(R.string.transit_stop));
		// An empty DESC gives the transit row a blank description, so all five icon rows bind the
		// same three keys.
		mapItem.put(DESC, "");
		mapItem.put(IMAGE, R.drawable.transit);
		mapItems.add(mapItem);

		mapItem = new HashMap<String, Object>();
		mapItem.put(TITLE, getString(R.string.camera));
		mapItem.put(DESC, getString(R.string.caltrans_camera));
		mapItem.put(IMAGE, R.drawable.camera);
		mapItems.add(mapItem);

		mapItem = new HashMap<String, Object>();
		mapItem.put(TITLE, getString(R.string.construction));
		mapItem.put(DESC, getString(R.string.icms_reported_construction));
		mapItem.put(IMAGE, R.drawable.road_work);
		mapItems.add(mapItem);

		mapItem = new HashMap<String, Object>();
		mapItem.put(TITLE, getString(R.string.incident));
		mapItem.put(DESC, getString(R.string.icms_reported_incident));
		mapItem.put(IMAGE, R.drawable.incidentlight);
		mapItems.add(mapItem);

		mapItem = new HashMap<String, Object>();
		mapItem.put(TITLE, getString(R.string.toll));
		mapItem.put(DESC, getString(R.string.icms_toll_info));
		mapItem.put(IMAGE, R.drawable.toll);
		mapItems.add(mapItem);

		// The from and to arrays must stay the same length and order: TITLE goes to title, DESC to
		// desc and IMAGE to image.
		adapter = new SimpleAdapter(getActivity(), mapItems,
				R.layout.list_image, new String[] { TITLE, DESC, IMAGE },
				new int[] { R.id.title, R.id.desc, R.id.image });
		mergeAdapter.addAdapter(adapter);

		// The merge adapter now holds six adapters: three one-row headers, each followed by its
		// section's rows.
		listView.setAdapter(mergeAdapter);		

		return rootView;
	}


}
