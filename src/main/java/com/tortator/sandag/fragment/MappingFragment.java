/*
 * Shows a map in one of four modes: traffic, transit, forecast or camera. setMapMode must pick the
 * mode before the fragment starts. onStart builds that mode's marker layers and registers them
 * with a Data updater, whose timer runs only between onResume and onPause. onStop saves the
 * camera, layer visibility and speech settings to preferences and tears the layers down. In
 * transit mode the fragment is the GTFS delegate: a route picked in the layers menu is fetched now
 * and every 30 seconds, drawn as a line with stop markers, and a tapped stop shows its arrivals.
 * Popups and speech go through the hosting activity, which must be a MainActivity that also
 * implements PopupDialog and SpeechHandler.
 */
package com.tortator.sandag.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapFragment;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.sandag.R;
import com.tortator.sandag.app.Globals;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.ImageResponse;
import com.tortator.sandag.data.Data;
import com.tortator.sandag.data.MyLocationHandler;
import com.tortator.sandag.data.NewGTFSDelegate;
import com.tortator.sandag.data.NewGTFSManager;
import com.tortator.sandag.overlays.CameraMarker;
import com.tortator.sandag.overlays.IcmsTiledOverlay;
import com.tortator.sandag.overlays.ItemMarker;
import com.tortator.sandag.overlays.MessageMarker;
import com.tortator.sandag.overlays.TiledOverlay;
import com.tortator.sandag.speech.SpeechHandler;
import com.tortator.sandag.view.MainActivity;
import com.tortator.sandag.view.PopupDialog;
import com.tortator.sandag.widget.ZoomView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MyLocationHandler so location fixes arrive in onLocationUpdated. Implements
 * NewGTFSDelegate so route lists arrive in activeRoutesLoaded and route shapes, stops and arrivals
 * arrive in routeComponentInfoLoaded.
 */
public class MappingFragment extends MapFragment implements MyLocationHandler, NewGTFSDelegate {

	/**
	 * Used both as the first delay and as the period of the route refresh timer, so the first
	 * automatic reload comes 30 seconds after the immediate one made by refreshRoute.
	 */
	private static final int REFRESH_ROUTE_INTERVAL = 30 * 1000; // 30 seconds
	// in milliseconds
	public static final int TRAFFIC_MODE = 0;
	/**
	 * Together with TRAFFIC_MODE these are the values of mode. onStart gives any value other than
	 * TRANSIT_MODE, FORECAST_MODE and CAMERA_MODE the traffic setup.
	 */
	public static final int TRANSIT_MODE = 1;
	public static final int FORECAST_MODE = 2;
	public static final int CAMERA_MODE = 3;
	/**
	 * Keys of the row maps built in setMapLayersMenu. The check loop and the click handler tell
	 * row kinds apart by which of these keys a row holds and by its TYPE value.
	 */
	private static final String GROUP = "group";
	private static final String INDEX = "index";
	private static final String TITLE = "title";
	private static final String IMAGE = "image";
	private static final String TYPE = "type";
	/**
	 * Static, so every instance shares it. Menu picks set it to 0.25, 0.5, 0.75 or 1, onStart
	 * reloads it from tts_distance, and onStop writes it back.
	 */
	public static float ttsDistanceMiles = 0.5f;
	private Activity context;
	/**
	 * While set, each location update recenters the map. Any camera change the fragment did not
	 * cause itself clears it; see locationAnimated.
	 */
	private boolean followMe;
	private ImageButton locationButton;
	/**
	 * Marker layers of the current mode, keyed by display name. onStart rebuilds it, onStop sets
	 * it to null, and createDetailView looks markers up in it by title.
	 */
	private Map<String, ItemMarker> itemOverlays;
	private IcmsTiledOverlay icmsTiledOverlay;
	private Map<String, TiledOverlay> tiledGroups;
	private Map<String, String> tiledPrettyNames;
	/**
	 * Icon resource per layer name, used for the menu rows. In transit mode its only key is the
	 * arrival-times string, and onStop uses that key to detect transit mode.
	 */
	private Map<String, Integer> itemLayerIcons;
	private Location currentLocation;
	/**
	 * Gets every layer through addDataUpdate in onStart. Its timer is started in onResume and
	 * stopped in onPause, and its layers are dropped in onStop.
	 */
	private Data dataCacher;
	/**
	 * Pending camera image download. createDetailView cancels it before opening another popup.
	 */
	private AsyncTask<String, Void, Bitmap> imageTask;
	/**
	 * View that ImageTask.onPostExecute fills in. It also holds the latest arrivals popup.
	 */
	private View imageHolderView;
	/**
	 * Agency code passed to NewGTFSManager. onResume and the feed selector derive it from the GTFS
	 * preference: "gtfs_mts" gives "sdmts" and any other value gives "nctd".
	 */
	private String currentAgency = "sdmts";
	
	private int mode = TRAFFIC_MODE;
	/**
	 * Set just before the fragment itself moves the camera for follow-me. The next camera change
	 * event is then recognized as that move and consumed, instead of switching follow-me off.
	 */
	private Boolean locationAnimated = false;
	/**
	 * Cleared when the Off row of the speech menu is picked. It gates spoken alerts in
	 * onLocationUpdated and createDetailView.
	 */
	private boolean ttsOn = true;
	/**
	 * Mode the map was last set up for. onStop saves the traffic toggle only when this is
	 * TRAFFIC_MODE.
	 */
	private int prevMode;
	/**
	 * Built in onCreateView from the localized mile string. The menu shows these labels, and click
	 * handling matches row titles against them, so they also serve as identifiers.
	 */
	private String quarterMile;
	private String halfMile;
	private String threeQuartersMile;
	private String fullMile;
	/**
	 * Shows hour, minutes and AM/PM in the default zone, for arrival rows and forecast button
	 * labels.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
	/**
	 * Gives today's date, which doNewArrivalDisplay puts in front of each arrival time before
	 * parsing.
	 */
	private SimpleDateFormat plusArrivalFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat fullArrivalFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Parses date and time in the America/Los_Angeles zone; doNewArrivalDisplay sets that zone
	 * before each use.
	 */
	private SimpleDateFormat fullArrivalFormatLosAngeles = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	private static final String TITLE_BLANK = "BLANK";
	/**
	 * Keys of the per-arrival row maps that GTFSArrivalAdapter reads. DELAY holds the text "true"
	 * or "false".
	 */
	private static final String HEADSIGN = "headsign";
	private static final String DELAY = "delay";
	
	/**
	 * Set by onStart when there are no stored Transit selections. shouldShowArrival uses it to
	 * open the menu once after the route lists load.
	 */
	private boolean showArrivalMenu = false;
	private int gtfsLoadedCount = 0;

		/**
		 * Set by onStart in transit mode. Route rows are built and handled in the menu only while
		 * this is true.
		 */
		private boolean isNewGTFS = false;
		
		/**
		 * Holds a single placeholder item, so GTFSSelectionAdapter yields exactly one row: the
		 * agency selector.
		 */
		ArrayList<String> dummyGTFSSelectionList;
		
		/**
		 * Route being shown and refreshed. stopRefreshRoute sets it to an empty string, and
		 * onResume restarts refreshing only when it is non-empty.
		 */
		String currentNewGTFSRouteId;
		
		/**
		 * Task that calls refreshRoute again every REFRESH_ROUTE_INTERVAL. It is created together
		 * with refreshRouteTimer.
		 */
		TimerTask refreshRouteTask;
		
		/**
		 * Merged-list position of the last picked route row. It is unchecked when a different
		 * route is picked.
		 */
		int lastRouteIndex;
		/**
		 * Set by onStart to a stored Transit key whose value is true. With several such keys, it
		 * ends up as whichever one the iteration reaches last.
		 */
		String lastRoute;
		
		/**
		 * Route line drawn by processShape.
		 */
		Polyline newGTFSLine;
		/**
		 * Stop markers from the latest processStops; replaced on each route load.
		 */
		ArrayList<Marker> newGTFSStops;
		/**
		 * Raw arrival features from the latest route load. doNewArrivalDisplay searches them by
		 * stop_id when a stop is tapped.
		 */
		ArrayList<Object> newGTFSArrivals;
		
		/**
		 * Maps each stop marker to its stop_id. createDetailView sends taps on markers found here
		 * to the arrivals popup instead of a layer popup.
		 */
		HashMap<Marker, String> markerStopIDLookup;
		
		Spinner spins;
		/**
		 * Non-null only while a route refresh is scheduled. refreshRoute checks it so that only
		 * one timer ever runs.
		 */
		Timer refreshRouteTimer;
		/**
		 * Menu view inflated by the latest showArrival. switchGTFSFeed rebuilds the list inside
		 * it.
		 */
		View currentMenuView;
		
	/**
	 * The new fragment starts in TRAFFIC_MODE; call setMapMode before it starts to choose another
	 * mode.
	 */
	public static final MappingFragment newInstance() {
		MappingFragment instance = new MappingFragment();
		return instance;
	}
	
	/**
	 * Each call counts one load. It returns true only when the counter reaches exactly 2 while
	 * showArrivalMenu is set. The counter resets in that case and when transit mode starts.
	 */
	public boolean shouldShowArrival() {
		gtfsLoadedCount++;
		
		// Example: transit mode starts with no stored selections, so onStart sets the flag and
		// zeroes the count. onResume then requests active routes for two agencies. If each request
		// reports once, the first report makes the count 1 and returns false, and the second makes
		// it 2 and returns true.
		if (showArrivalMenu && gtfsLoadedCount == 2) {
			showArrivalMenu = false;
			gtfsLoadedCount = 0;
			
			return true;
		} else
			return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view created by the base MapFragment. It is placed inside a holder of the
		// inflated map_layout, so the layout's own buttons share the screen with it.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		quarterMile = "1/4 " + getString(R.string.mile);
		halfMile = "1/2 " + getString(R.string.mile);
		threeQuartersMile = "3/4 " + getString(R.string.mile);
		fullMile = "1 " + getString(R.string.mile);

		View newView = inflater.inflate(R.layout.map_layout, container, false);

		// Kept so setMapLayersMenu can build a GTFSSelectionAdapter from it.
		context = getActivity();

		RelativeLayout mapViewHolder = (RelativeLayout) newView.findViewById(R.id.map_view);
		mapViewHolder.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		locationButton = (ImageButton) newView.findViewById(R.id.location_button);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(2, Color.BLACK);
		drawable.setColor(Color.parseColor("#AAFFFFFF"));
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles follow-me and its icon. Turning it on while a location is known
				// recenters the map right away and keeps the current zoom.
				if (followMe) {
					followMe = false;

					locationButton.setImageResource(R.drawable.nofollow_location);
				} else {
					followMe = true;

					locationButton.setImageResource(R.drawable.follow_location);
					if (currentLocation != null) {
						synchronized (locationAnimated) {
							// Set before the animation so onCameraChange treats the move as the
							// fragment's own and keeps follow-me on.
							locationAnimated = true;
							GoogleMap map = getMap();
							float newZoom = map.getCameraPosition().zoom;
							LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
							CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, newZoom);
							map.animateCamera(update);
						}
					}
				}
			}
		});

		ImageButton settingsButton = (ImageButton) newView.findViewById(R.id.settings_button);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(2, Color.BLACK);
		drawable.setColor(Color.parseColor("#AAFFFFFF"));
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the layers menu popup.
				showArrival();
			}
		});
		settingsButton.setImageResource(R.drawable.settings);

		// Keeps this instance, with its layers and route state, when the activity is re-created.
		// For a retained fragment, onCreate runs only once.
		setRetainInstance(true);

		// Must be filled before setMapLayersMenu builds a GTFSSelectionAdapter, which wraps this
		// list.
		dummyGTFSSelectionList = new ArrayList<String>();
		dummyGTFSSelectionList.add("NOTHING");

		return newView;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Created once per instance, so the layers of every start register with the same updater.
		dataCacher = new Data();

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();

		// Stores a default feed so later reads of the GTFS preference, compared with
		// equalsIgnoreCase, always find a value.
		if (Globals.getPreference(getActivity(), "GTFS") == null) {
			Globals.setPreference(getActivity(), "GTFS", "gtfs_mts");
		}

		Resources res = getResources();
		SharedPreferences settings = getActivity().getSharedPreferences("MapPrefs", Activity.MODE_PRIVATE);
		String appIdent = res.getString(R.string.app_ident);

		GoogleMap map = getMap();
		// Shows the location dot but hides the built-in location button and zoom controls. Marker,
		// info window and map taps go to the inner listener classes.
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setOnMarkerClickListener(new MarkerClickListener());
		map.setOnInfoWindowClickListener(new InfoClickListener());
		map.setOnMapClickListener(new MapClickListener());
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (followMe) {
					// Acts only while following. One event after a fragment-made move is consumed
					// by clearing the flag; any other change, such as the user panning, ends
					// follow-me. Example: a location update sets the flag and moves the camera,
					// and this call clears the flag; a later drag finds it false and turns
					// follow-me off.
					synchronized (locationAnimated) {
						if (locationAnimated) {
							locationAnimated = false;
						} else {
							followMe = false;
							locationButton.setImageResource(R.drawable.nofollow_location);
						}
					}
				}
			}
		});

		// Forecast time selector from the activity layout. Every mode except FORECAST_MODE
		// collapses it to zero height.
		RelativeLayout selectorView = (RelativeLayout) getActivity().findViewById(R.id.selector_view);

		if (mode == TRANSIT_MODE) {
			selectorView.getLayoutParams().height = 0;
			
			Map<String, ItemMarker> tmpItemOverlays = new HashMap<String, ItemMarker>();
			Map<String, Integer> tmpLayerIcons = new HashMap<String, Integer>();
			
			HashMap<String, Boolean> tmpRouteSelections = new HashMap<String, Boolean>(); 
			
			SharedPreferences settings1 = getActivity().getSharedPreferences(
					"Transit", Activity.MODE_PRIVATE);

			// Goes through every stored Transit selection and notes in lastRoute a key stored as
			// true.
			Map<String, ?> allTransitPrefs = settings1.getAll();
			Set<String> allTransitKeySet = allTransitPrefs.keySet();
			Iterator<String> allTransitIterator = allTransitKeySet.iterator();

			while (allTransitIterator.hasNext()) {
				String transitIdent = allTransitIterator.next();
				
				tmpRouteSelections.put(transitIdent, settings1.getBoolean(transitIdent, false));
				
				if (settings1.getBoolean(transitIdent, false)) {
					lastRoute = transitIdent;
				}
			}
			

			isNewGTFS = true;
			
			// The only icon entry in transit mode. onStop looks for this key to know it must clear
			// the Transit preferences.
			tmpLayerIcons.put(getString(R.string.arrival_times), R.drawable.transit);
			
			// Transit mode has no marker layers, so itemOverlays is empty and onLocationUpdated
			// has nothing to check.
			itemOverlays = tmpItemOverlays;
			itemLayerIcons = tmpLayerIcons;
			
			map.setTrafficEnabled(false);

			// Reset here so shouldShowArrival counts this start's route loads from zero. The menu
			// is due only when the Transit preferences are empty.
			showArrivalMenu = false;
			gtfsLoadedCount = 0;
			
			if (settings1.getAll().size() == 0)
				showArrivalMenu = true;

		} else if (mode == CAMERA_MODE) {
			selectorView.getLayoutParams().height = 0;

			Map<String, ItemMarker> tmpItemOverlays = new HashMap<String, ItemMarker>();
			Map<String, Integer> tmpLayerIcons = new HashMap<String, Integer>();

			// CAMERA
			CameraMarker camera = new CameraMarker(appIdent,
					map, getString(R.string.camera), getString(R.string.camera),
					"http://traffic-data.example/cameras", true, settings
							.getBoolean("Camera", true), 300000,
					res.getDrawable(R.drawable.map_camera));
			
			// Registered with the shared updater, which starts in onResume.
			dataCacher.addDataUpdate(camera);
			
			tmpItemOverlays.put(getString(R.string.camera), camera);

			tmpLayerIcons.put(getString(R.string.camera), R.drawable.camera);
			
			itemOverlays = tmpItemOverlays;
			itemLayerIcons = tmpLayerIcons;
						
			map.setTrafficEnabled(false);
		} else if (mode == FORECAST_MODE) {
			// Only forecast mode shows the time selector, sized to its content.
			selectorView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// Sub-layer ids for current, 15, 30 and 45 minutes. The radio listener maps the
			// checked button to one of them, and any other id to the current layer "0".
			final String[] subLayers = { "0", "1", "2", "3" };
			final String[] subPretty = { "Current", "15m", "30m", "45m" };
			RadioButton currentButton = (RadioButton) getActivity().findViewById(R.id.current);
			// Labels start empty; checkTimeLine fills them with prediction times.
			currentButton.setText("");
			final RadioButton fifteenMinButton = (RadioButton) getActivity().findViewById(R.id.fifteen);
			fifteenMinButton.setText("");
			final RadioButton thirtyMinButton = (RadioButton) getActivity().findViewById(R.id.thirty);
			thirtyMinButton.setText("");
			final RadioButton fortyFiveMinButton = (RadioButton) getActivity().findViewById(R.id.fortyfive);
			fortyFiveMinButton.setText("");
			RadioGroup segmentedRadioGroup = (RadioGroup) getActivity().findViewById(R.id.segmentedRadioGroup1);
			segmentedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Uses icmsTiledOverlay, which is assigned below. Checks only arrive later
					// through taps, after the assignment.
					if (fifteenMinButton.getId() == checkedId)
						icmsTiledOverlay.updateLayer(subLayers[1]);
					else if (thirtyMinButton.getId() == checkedId)
						icmsTiledOverlay.updateLayer(subLayers[2]);
					else if (fortyFiveMinButton.getId() == checkedId)
						icmsTiledOverlay.updateLayer(subLayers[3]);
					else
						icmsTiledOverlay.updateLayer(subLayers[0]);
				}
			});

					// Forecast tile layer with the four sub-layers, starting on "0". It takes its
					// visibility from the stored I-15 ICM Traffic value, which onStop writes back,
					// and gets this fragment as its first argument.
					icmsTiledOverlay = new IcmsTiledOverlay(this, map, getString(R.string.i_15_icm_traffic),
							subLayers, subPretty, "0", "http://traffic-data.example/prediction_tiles",
							"http://traffic-data.example/cgi-bin/mapserv", 600000,
							settings.getBoolean("I-15 ICM Traffic", true), 255, 512, 512);
			dataCacher.addDataUpdate(icmsTiledOverlay);

			Map<String, ItemMarker> tmpItemOverlays = new HashMap<String, ItemMarker>();
			Map<String, Integer> tmpLayerIcons = new HashMap<String, Integer>();

			// INCIDENTS
			MessageMarker incidents = new MessageMarker(appIdent,
					map, getString(R.string.incident), getString(R.string.incident),
					"http://traffic-data.example/incidents",	true, settings
							.getBoolean("Incident", true), 300000,
					res.getDrawable(R.drawable.map_incidentlight));

			dataCacher.addDataUpdate(incidents);
					
			tmpItemOverlays.put(getString(R.string.incident), incidents);
			tmpLayerIcons.put(getString(R.string.incident), R.drawable.incidentlight);

			// ROAD WORK
			MessageMarker roadwork = new MessageMarker(appIdent,
					map, getString(R.string.construction), getString(R.string.construction),
					"http://traffic-data.example/construction", true, settings
							.getBoolean("Road Work", true), 300000,
					res.getDrawable(R.drawable.map_road_work));

			dataCacher.addDataUpdate(roadwork);
					
			tmpItemOverlays.put(getString(R.string.construction), roadwork);

			tmpLayerIcons.put(getString(R.string.construction), R.drawable.road_work);
			
			itemOverlays = tmpItemOverlays;
			itemLayerIcons = tmpLayerIcons;			
						
			map.setTrafficEnabled(false);
			
			((MainActivity) getActivity()).showProgressDialog(getString(R.string.loading_corridor));
			// Shows the loading dialog for a fixed 3 seconds; the timer thread then dismisses it.
			Timer timer = new Timer("Forecast Progress");
			TimerTask task1 = new TimerTask() {

				@Override
				public void run() {
					// the user may have left the app within the 3 s
					Activity activity = getActivity();
					if (activity != null)
						((MainActivity) activity).dismissProgressDialog();
				}
			};
			timer.schedule(task1, new Date(System.currentTimeMillis() + 3000));
		} else {
			// Traffic mode, and any unknown mode: incidents, road work, tolls and cameras.
			selectorView.getLayoutParams().height = 0;

			// OTHERS

			Map<String, ItemMarker> tmpItemOverlays = new HashMap<String, ItemMarker>();
			Map<String, Integer> tmpLayerIcons = new HashMap<String, Integer>();
			
			// INCIDENTS
			MessageMarker incidents = new MessageMarker(appIdent, 
					map, getString(R.string.incident), getString(R.string.incident),
					"http://traffic-data.example/incidents", true, settings
							.getBoolean("Incident", true), 300000,
					res.getDrawable(R.drawable.map_incidentlight));
			dataCacher.addDataUpdate(incidents);
			
			tmpItemOverlays.put(getString(R.string.incident), incidents);

			tmpLayerIcons.put(getString(R.string.incident), R.drawable.incidentlight);

			// ROAD WORK
			MessageMarker roadwork = new MessageMarker(appIdent,
					map, getString(R.string.construction), getString(R.string.construction),
					"http://traffic-data.example/construction", true, settings
							.getBoolean("Road Work", true), 300000,
					res.getDrawable(R.drawable.map_road_work));
			dataCacher.addDataUpdate(roadwork);
			
			tmpItemOverlays.put(getString(R.string.construction), roadwork);

			tmpLayerIcons.put(getString(R.string.construction), R.drawable.road_work);
			
			// TOLLS
			MessageMarker tolls = new MessageMarker(appIdent,	
					map, getString(R.string.toll), getString(R.string.toll),
					"http://traffic-data.example/toll_info", true, settings
							.getBoolean("Toll", true), 300000,
					res.getDrawable(R.drawable.map_toll));
			dataCacher.addDataUpdate(tolls);
			
			tmpItemOverlays.put(getString(R.string.toll), tolls);
			
			tmpLayerIcons.put(getString(R.string.toll), R.drawable.toll);
			
			// CAMERA
			CameraMarker camera = new CameraMarker(appIdent,
					map, getString(R.string.camera), getString(R.string.camera),
					"http://traffic-data.example/cameras", true, settings
							.getBoolean("Camera", true), 300000,
					res.getDrawable(R.drawable.map_camera));			
			dataCacher.addDataUpdate(camera);
			
			tmpItemOverlays.put(getString(R.string.camera), camera);

			tmpLayerIcons.put(getString(R.string.camera), R.drawable.camera);

			itemOverlays = tmpItemOverlays;
			itemLayerIcons = tmpLayerIcons;

			// Only traffic mode shows the built-in traffic layer. It is restored from the value
			// onStop saved while the map was in traffic mode.
			map.setTrafficEnabled(settings.getBoolean("Google Traffic", true));

		}

		// Resource defaults used when no camera position is stored yet. Each string must parse as
		// a float, or parseFloat throws NumberFormatException.
		float mapCenterLat = Float.parseFloat(res.getString(R.string.map_default_lat));
		float mapCenterLon = Float.parseFloat(res.getString(R.string.map_default_lon));
		float mapZoom = Float.parseFloat(res.getString(R.string.map_default_zoom));

		// A camera saved by onStop takes precedence over the defaults.
		double centerLat = settings.getFloat("center_lat", mapCenterLat);
		double centerLon = settings.getFloat("center_lon", mapCenterLon);
		float zoomScale = settings.getFloat("zoom", mapZoom);

		LatLng position = new LatLng(centerLat, centerLon);
		CameraPosition camera = new CameraPosition.Builder().zoom(zoomScale).target(position).build();

		map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

		// Restores the follow-me flag and its icon, both saved in onStop.
		followMe = settings.getBoolean("follow_me", false);

		if (followMe) {
			locationButton.setImageResource(R.drawable.follow_location);
		} else {
			locationButton.setImageResource(R.drawable.nofollow_location);
		}

		ttsOn = settings.getBoolean("tts_on", true);

		ttsDistanceMiles = settings.getFloat("tts_distance", 0.5f);

		// The map now holds this mode's state, which onStop saves when no setMapMode came first.
		prevMode = mode;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Layer data updates run only while the fragment is resumed.
		dataCacher.startTimer();
		
		// Example: a GTFS value of "gtfs_mts", in any letter case, gives "sdmts"; any other stored
		// key gives "nctd".
		currentAgency = "nctd";
		if (Globals.getPreference(getActivity(), "GTFS").equalsIgnoreCase("gtfs_mts")) {
			currentAgency = "sdmts";
		}

		// Re-registers as delegate, since onPause cleared it, and reloads the active routes of
		// both agencies. Each report reaches activeRoutesLoaded, which may open the menu. A route
		// kept across the pause is fetched again and its timer restarted.
		if (mode == TRANSIT_MODE) {
			NewGTFSManager.getInstance(getActivity()).setDelegate(this);
			NewGTFSManager.getInstance(getActivity()).fetchActiveRoutes("sdmts");
			NewGTFSManager.getInstance(getActivity()).fetchActiveRoutes("nctd");
			if (currentNewGTFSRouteId != null && currentNewGTFSRouteId.length() > 0)
				refreshRoute(currentNewGTFSRouteId);
    	}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops layer updates while paused.
		dataCacher.stopTimer();
		
		// The route refresh stops while paused; onResume starts it again for the same route.
		String routeId = currentNewGTFSRouteId;
		stopRefreshRoute();
		currentNewGTFSRouteId = routeId;
		
		// Clears the delegate that onResume sets.
		NewGTFSManager.getInstance(getActivity()).setDelegate(null);
	}
	
	@Override
	public void activeRoutesLoaded(String agency) {
		// Reports outside transit mode are ignored. In transit mode each report counts toward
		// shouldShowArrival, and the report that qualifies opens the first-time prompt and menu.
		if (mode == TRANSIT_MODE) {
			if (shouldShowArrival())
				showArrivalFirstTime();
        }
	}
	
	/**
	 * Its list holds one placeholder, so it yields one row: an agency selector with two radio
	 * buttons. Picking a button stores the feed, updates currentAgency and rebuilds the menu for
	 * that agency.
	 */
	public class GTFSSelectionAdapter extends ArrayAdapter<String> {
        public GTFSSelectionAdapter(Context context) {
            super(context, R.layout.gtfs_selection_heading, dummyGTFSSelectionList);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given. Either way, the buttons are relabelled and
            // rechecked from the preference.
            View view = convertView;
            if (view == null) {
            	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            	view = inflater.inflate(R.layout.gtfs_selection_heading, null);
            }
            
            RadioButton gtfsButton1 = (RadioButton) view.findViewById(R.id.gtfs_radio_1);
            gtfsButton1.setText("MTS");
            RadioButton gtfsButton2 = (RadioButton) view.findViewById(R.id.gtfs_radio_2);
            gtfsButton2.setText("NCTD");
            
            // Checks the button of the stored feed before this call attaches the listeners.
            if (Globals.getPreference(getContext(), "GTFS").equalsIgnoreCase("gtfs_mts")) {
            	gtfsButton1.toggle();
            } else {
            	gtfsButton2.toggle();
            }
            
            CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	// Any change stops the route refresh and clears the current route. No refresh
                	// then keeps running with an id from the previously selected agency.
                	stopRefreshRoute();
                	
                	// Fires for a button turning off as well as one turning on. Only the button
                	// turning on saves the feed, mapping its label to a preference key through
                	// Globals.
                	if (buttonView.isChecked()) {
                        	
                		Globals.setPreference(getContext(), "GTFS", Globals.getGTFSKeyForPrettyName(buttonView.getText().toString()));
                		currentAgency = Globals.getPreference(getActivity(), "GTFS").equalsIgnoreCase("gtfs_mts") ? "sdmts" : "nctd";
                		switchGTFSFeed();
                	}
                }
            };
            
        	gtfsButton1.setOnCheckedChangeListener(check);
        	gtfsButton2.setOnCheckedChangeListener(check);
            
            return view;
        }
    }
	
	/**
	 * Turns the route shape into a blue polyline of width 5, in transit mode only. One malformed
	 * coordinate drops the whole line, because the catch covers the whole loop.
	 */
	public void processShape(ArrayList<Object> result) {
		if (mode != TRANSIT_MODE)
			return;
		
		try {
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			
			// Coordinates come as [longitude, latitude]
			for (Object coord : result) {
				// Each element must be a JSONArray holding at least two numbers.
				JSONArray oneCoord = (JSONArray) coord;
				points.add(new LatLng(oneCoord.getDouble(1), oneCoord.getDouble(0)));
			}
			
	        PolylineOptions polyLineOptions = new PolylineOptions()
	        	.addAll(points)
	        	.color(Color.BLUE)
	        	.width(5);
	        
	        newGTFSLine = getMap().addPolyline(polyLineOptions);
		} catch (Exception ex) {
			
		}
	}
	
	public void processStops(ArrayList<Object> result) {
		if (mode != TRANSIT_MODE)
			return;
		
		// Replaced on each call, so the lookup only knows the stops of the latest load.
		// routeComponentInfoLoaded has already cleared the older markers from the map.
		newGTFSStops = new ArrayList<Marker>();
		markerStopIDLookup = new HashMap<Marker, String>();
		
		for (Object stop : result) {
			try {
				JSONObject oneStopFeature = (JSONObject) stop;
				JSONObject properties = oneStopFeature.getJSONObject("properties");
				
				JSONObject stopGeometry = oneStopFeature.getJSONObject("geometry");
				JSONArray coordinates = stopGeometry.getJSONArray("coordinates");
				
			    // Title and snippet stay empty; doNewArrivalDisplay sets the title to the stop
			    // name when the stop is tapped.
			    Marker newMarker = getMap().addMarker(new MarkerOptions()
			    	.position(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))
			    	.title("")
			    	.snippet("")
			    	.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.transit)).getBitmap())));
			    
			    // Links the marker to its stop so a tap can find that stop's arrivals.
			    markerStopIDLookup.put(newMarker, properties.getString("stop_id"));   
			    
			    newGTFSStops.add(newMarker);
			} catch (Exception ex) {
				// Failed marker
			}
		}
	}
	
	public void processArrivals(ArrayList<Object> result) {
		if (mode != TRANSIT_MODE)
			return;
		
		// Kept as it arrives; doNewArrivalDisplay parses it when a stop is tapped.
		newGTFSArrivals = result;
	}
	
	@Override
	public void routeComponentInfoLoaded(String agency, String routeID, ArrayList<Object> shapeResult, ArrayList<Object> stopsResult, ArrayList<Object> arrivalsResult) {
		if (mode != TRANSIT_MODE)
			return;
		
		// Clears every overlay, including the previous line and stops, before drawing. The order
		// matters: processStops rebuilds the lookup that stop taps rely on.
		getMap().clear();
		
		processShape(shapeResult);
		processStops(stopsResult);
		processArrivals(arrivalsResult);
	}
	
	private void refreshRoute(final String routeId) {
		// Stored before posting, because the timer task reads this field and so keeps refreshing
		// this route.
		currentNewGTFSRouteId = routeId;
		
		// Posted to the UI thread because refreshRoute is also called from the timer's own thread.
		getActivity().runOnUiThread(new Runnable() {            
			@Override
			public void run() {
			    // Requests the route's shape, stops and arrivals for currentAgency. The results
			    // come back through routeComponentInfoLoaded.
			    NewGTFSManager.getInstance(getActivity()).getRouteComponentInfo(currentAgency, currentNewGTFSRouteId, "180");

			    // Only the first call creates the timer; later calls, including those from the
			    // task, reuse it. Example: a pick at time 0 fetches at once, then the task fetches
			    // again at 30 s, 60 s and so on until stopRefreshRoute.
			    if (refreshRouteTimer == null) {
			    	refreshRouteTimer = new Timer();
			    	
			    	refreshRouteTask = new TimerTask() {
						
						@Override
						public void run() {
							refreshRoute(currentNewGTFSRouteId);
						}
					};
					
			    	refreshRouteTimer.schedule(refreshRouteTask, REFRESH_ROUTE_INTERVAL, REFRESH_ROUTE_INTERVAL);
			    }
			}
		});
	}

	/**
	 * Cancels the timer and task and clears the route id, so the next refreshRoute starts a fresh
	 * timer. Callers that keep the route, such as onPause, save and restore the id around this
	 * call.
	 */
	private void stopRefreshRoute() {
		if (refreshRouteTimer != null) {
			refreshRouteTimer.cancel();
			refreshRouteTimer.purge();
			refreshRouteTimer = null;
		}
		
		if (refreshRouteTask != null) {
			refreshRouteTask.cancel();
			refreshRouteTask = null;
		}
		
		currentNewGTFSRouteId = "";
	}
	
	@Override
	public void onStop() {
		// Saves camera target and zoom, follow-me, speech settings and layer visibility to
		// MapPrefs, where onStart reads them back.
		super.onStop();

		GoogleMap map = getMap();
		CameraPosition camera = map.getCameraPosition();
		float zoomScaleFloat = camera.zoom;
		LatLng latLon = camera.target;

		SharedPreferences settings = getActivity().getSharedPreferences("MapPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putFloat("zoom", zoomScaleFloat);
		editor.putFloat("center_lat", (float) latLon.latitude);
		editor.putFloat("center_lon", (float) latLon.longitude);

		// Other modes turn traffic off in onStart, so saving here in those modes would overwrite
		// the user's choice with false. Example: onStart in traffic mode, then
		// setMapMode(TRANSIT_MODE), then onStop; prevMode is still TRAFFIC_MODE, so the traffic
		// map's toggle is saved.
		if (prevMode == TRAFFIC_MODE) {
			editor.putBoolean("Google Traffic", map.isTrafficEnabled());
		}

		editor.putBoolean("follow_me", followMe);
		editor.putBoolean("tts_on", ttsOn);
		editor.putFloat("tts_distance", ttsDistanceMiles);

		// Non-null after any forecast-mode start. Its visibility goes under the key that onStart
		// reads.
		if (icmsTiledOverlay != null) {
			editor.putBoolean("I-15 ICM Traffic", icmsTiledOverlay.isVisible());
		}

		// Saves each marker layer's visibility under its display name.
		if (itemOverlays != null) {
			Set<String> itemNameSet = itemOverlays.keySet();
			Iterator<String> itemNameIterator = itemNameSet.iterator();

			while (itemNameIterator.hasNext()) {
				String mapLayer = itemNameIterator.next();
				ItemMarker itemMarker = itemOverlays.get(mapLayer);
				
				editor.putBoolean(mapLayer, itemMarker.isVisible());
			}
		}

		if (tiledGroups != null) {
			Set<String> tiledGroupNameSet = tiledGroups.keySet();
			Iterator<String> tiledGroupNameIterator = tiledGroupNameSet.iterator();

			while (tiledGroupNameIterator.hasNext()) {
				String tiledGroup = tiledGroupNameIterator.next();
				TiledOverlay overlay = tiledGroups.get(tiledGroup);
				editor.putString(tiledGroup, overlay.getCurrentSublayer());
			}
		}
		
		editor.commit();
		
		// Clear the stored transit route selections
		if (itemLayerIcons != null && itemLayerIcons.containsKey(getString(R.string.arrival_times))) {
			// Only transit mode puts the arrival-times key into itemLayerIcons, so other modes
			// leave the Transit preferences alone.
			SharedPreferences settings1 = getActivity().getSharedPreferences(
					"Transit", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor1 = settings1.edit();

			editor1.clear();

			editor1.commit();
		}
		
		// Removes all overlays, and the next onStart rebuilds the layers. Nulling itemOverlays
		// also stops onLocationUpdated from checking layers that are gone.
		map.clear();
		
		// Drops the layers registered with the updater during this start.
		dataCacher.removeDataUpdate();
		
		itemOverlays = null;
		tiledGroups = null;
	}

	/**
	 * Takes effect at the next onStart. Meanwhile, prevMode keeps the mode the current map was
	 * built for, which onStop relies on.
	 */
	public void setMapMode(int inMapMode) {
		prevMode = mode;
		mode = inMapMode;
	}

	/**
	 * Labels the four forecast buttons with prediction times in h:mm a form, or "No Data" where
	 * the entry or its time is missing. subLayerNames must hold the current, 15, 30 and 45 minute
	 * ids in that order. A null layerTimes clears all four labels.
	 */
	public void checkTimeLine(List<String> subLayerNames, Map<String, IcmsTiledOverlay.LayerInfo> layerTimes) {
		if (layerTimes != null) {
			IcmsTiledOverlay.LayerInfo currentInfo = layerTimes.get(subLayerNames.get(0));
			RadioButton currentButton = (RadioButton) getActivity().findViewById(R.id.current);

			if (currentButton != null && currentInfo != null && currentInfo.getPredictionTime() != null)
				currentButton.setText(dateFormat.format(currentInfo.getPredictionTime()));
			else
				currentButton.setText("No Data");

			IcmsTiledOverlay.LayerInfo fifteenMinInfo = layerTimes.get(subLayerNames.get(1));
			RadioButton fifteenMinButton = (RadioButton) getActivity().findViewById(R.id.fifteen);

			if (fifteenMinButton != null && fifteenMinInfo != null && fifteenMinInfo.getPredictionTime() != null)
				fifteenMinButton.setText(dateFormat.format(fifteenMinInfo.getPredictionTime()));
			else
				fifteenMinButton.setText("No Data");

			IcmsTiledOverlay.LayerInfo thirtyMinInfo = layerTimes.get(subLayerNames.get(2));
			RadioButton thirtyMinButton = (RadioButton) getActivity().findViewById(R.id.thirty);

			if (thirtyMinButton != null && thirtyMinInfo != null && thirtyMinInfo.getPredictionTime() != null)
				thirtyMinButton.setText(dateFormat.format(thirtyMinInfo.getPredictionTime()));
			else
				thirtyMinButton.setText("No Data");

			IcmsTiledOverlay.LayerInfo fortyFiveMinInfo = layerTimes.get(subLayerNames.get(3));
			RadioButton fortyFiveMinButton = (RadioButton) getActivity().findViewById(R.id.fortyfive);

			if (fortyFiveMinButton != null && fortyFiveMinInfo != null && fortyFiveMinInfo.getPredictionTime() != null)
				fortyFiveMinButton.setText(dateFormat.format(fortyFiveMinInfo.getPredictionTime()));
			else
				fortyFiveMinButton.setText("No Data");
		} else {
			((RadioButton) getActivity().findViewById(R.id.current)).setText("");
			((RadioButton) getActivity().findViewById(R.id.fifteen)).setText("");
			((RadioButton) getActivity().findViewById(R.id.thirty)).setText("");
			((RadioButton) getActivity().findViewById(R.id.fortyfive)).setText("");
		}
	}

	/**
	 * Fills the menu with a MergeAdapter whose sections depend on mode, in this order: marker
	 * layers, tiled groups, traffic heading and row, agency selector, trip planning, routes,
	 * speech distances. It then sets each row's check state from live state. Finally it installs
	 * one click listener that acts on a row according to its keys and title.
	 */
	private void setMapLayersMenu(final ListView lv) {
		Resources res = getResources();
		
		MergeAdapter adapter = new MergeAdapter();

		if (itemOverlays != null) {
			List<Map<String, String>> mainHeadings = new ArrayList<Map<String, String>>();
			Map<String, String> mainHeadingInfo = new HashMap<String, String>();
			mainHeadingInfo.put(TITLE, res.getString(R.string.map_layers_heading));
			mainHeadings.add(mainHeadingInfo);

			adapter.addAdapter(new SimpleAdapter(getActivity(), mainHeadings, R.layout.list_header, new String[] { TITLE },
					new int[] { R.id.title }));

			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			Set<String> itemNameSet = itemOverlays.keySet();
			Iterator<String> itemNameIterator = itemNameSet.iterator();

			while (itemNameIterator.hasNext()) {
				String mapLayer = itemNameIterator.next();
				// Each layer name must have an icon in itemLayerIcons.
				int mapIcon = itemLayerIcons.get(mapLayer);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(TITLE, mapLayer);
				item.put(IMAGE, mapIcon);
				items.add(item);
			}
			adapter.addAdapter(new SimpleAdapter(getActivity(), items, R.layout.list_check, new String[] { TITLE, IMAGE },
					new int[] { R.id.item_title, R.id.item_image }));
		}

		if (tiledGroups != null) {
			Set<String> tiledGroupNameSet = tiledGroups.keySet();
			Iterator<String> tiledGroupNameIterator = tiledGroupNameSet.iterator();

			while (tiledGroupNameIterator.hasNext()) {
				String headerIndex = tiledGroupNameIterator.next();
				String headerPretty = tiledPrettyNames.get(headerIndex);
				TiledOverlay overlay = tiledGroups.get(headerIndex);

				List<Map<String, String>> subHeadings = new ArrayList<Map<String, String>>();
				Map<String, String> subHeadingInfo = new HashMap<String, String>();
				subHeadingInfo.put(TITLE, headerPretty);
				subHeadings.add(subHeadingInfo);

				adapter.addAdapter(new SimpleAdapter(getActivity(), subHeadings, R.layout.list_header, new String[] { TITLE },
						new int[] { R.id.title }));

				List<String> subLayerNames = overlay.getSubLayerNames();
				List<String> subLayerPrettyNames = overlay.getSubLayerPrettyNames();
				List<Map<String, String>> subLayers = new ArrayList<Map<String, String>>();

				// Each group starts with a None row whose index is "none". The click handler turns
				// that row into hiding the overlay.
				Map<String, String> noneLayerInfo = new HashMap<String, String>();
				noneLayerInfo.put(TITLE, "None");
				noneLayerInfo.put(INDEX, "none");
				noneLayerInfo.put(GROUP, headerIndex);
				subLayers.add(noneLayerInfo);

				for (int i = 0; i < subLayerNames.size(); i++) {
					String subLayerIdent = subLayerNames.get(i);
					String subLayerPrettyName = subLayerPrettyNames.get(i);
					Map<String, String> subLayerInfo = new HashMap<String, String>();
					subLayerInfo.put(TITLE, subLayerPrettyName);
					subLayerInfo.put(INDEX, subLayerIdent);
					subLayerInfo.put(GROUP, headerIndex);
					subLayers.add(subLayerInfo);
				}

				adapter.addAdapter(new SimpleAdapter(getActivity(), subLayers, R.layout.list_radio, new String[] { TITLE },
						new int[] { R.id.item_title }));
			}
		}

		if (mode == TRAFFIC_MODE || mode == FORECAST_MODE) {
			List<Map<String, String>> trafficHeadings = new ArrayList<Map<String, String>>();
			Map<String, String> trafficHeadingInfo = new HashMap<String, String>();
			trafficHeadingInfo.put(TITLE, getResources().getString(R.string.traffic_layers));
			trafficHeadings.add(trafficHeadingInfo);

			adapter.addAdapter(new SimpleAdapter(getActivity(), trafficHeadings, R.layout.list_header,
					new String[] { TITLE }, new int[] { R.id.title }));
		}

		// Added in every mode, but empty outside traffic and forecast modes, so it adds no rows
		// there.
		List<Map<String, String>> trafficLayers = new ArrayList<Map<String, String>>();
		
		if (mode == TRAFFIC_MODE) {
			Map<String, String> googleTrafficLayer = new HashMap<String, String>();
			googleTrafficLayer.put(TITLE, getString(R.string.google_traffic));
			trafficLayers.add(googleTrafficLayer);
		} else if (mode == FORECAST_MODE) {
			Map<String, String> icmsTrafficLayer = new HashMap<String, String>();
			icmsTrafficLayer.put(TITLE, getString(R.string.i_15_icm_traffic));
			trafficLayers.add(icmsTrafficLayer);
		}

		adapter.addAdapter(new SimpleAdapter(getActivity(), trafficLayers, R.layout.list_check, new String[] { TITLE },
				new int[] { R.id.item_title }));

		if (mode == TRANSIT_MODE) {
			List<Map<String, String>> gtfsSelectionHeading = new ArrayList<Map<String, String>>();
			Map<String, String> gtfsSelectionHeadings = new HashMap<String, String>();
			
			gtfsSelectionHeadings.put(TITLE_BLANK, "Transit");
			gtfsSelectionHeading.add(gtfsSelectionHeadings);
	
			// The agency selector row. Its item is a plain String, which the check loop skips.
			adapter.addAdapter(new GTFSSelectionAdapter(context));
			
			// PLAN YOUR TRIP
			List<Map<String, String>> transitPlanYourTripOption = new ArrayList<Map<String, String>>();
			Map<String, String> transitPlanYourTripOptions = new HashMap<String, String>();
			
			transitPlanYourTripOptions.put(TITLE, getString(R.string.plan_trip));
			transitPlanYourTripOption.add(transitPlanYourTripOptions);

			adapter.addAdapter(new SimpleAdapter(getActivity(), transitPlanYourTripOption, R.layout.list_detail_disc_item,
					new String[] { TITLE }, new int[] { R.id.title }));

			// Active routes of the current agency
			if (isNewGTFS) {
				// Routes of the current agency as loaded by the manager. While this is null no
				// route rows appear, and a route missing properties.name or id is skipped.
				ArrayList<JSONObject> routes = NewGTFSManager.getInstance(getActivity()).getActiveRoutes(currentAgency);
				if (routes != null) {
					List<Map<String, String>> routeList = new ArrayList<Map<String, String>>();
					
					for(JSONObject one : routes) {
						try {
							HashMap<String, String> item = new HashMap<String, String>();
							item.put(TITLE, one.getJSONObject("properties").getString("name"));
							item.put(INDEX, one.getJSONObject("properties").getString("id"));
							// The value "transit" marks route rows for the check loop and the
							// click handler.
							item.put(TYPE, "transit");
							routeList.add(item);
						} catch (Exception ex) {
							// jump to next
						}
					}
					
					adapter.addAdapter(new SimpleAdapter(getActivity(), routeList, R.layout.list_check, new String[] {TITLE}, new int[] { R.id.item_title }));
				}				
			}				
		}

		if (mode == TRAFFIC_MODE || mode == FORECAST_MODE) {
			List<Map<String, String>> ttsHeadings = new ArrayList<Map<String, String>>();
			Map<String, String> ttsHeadingInfo = new HashMap<String, String>();
			ttsHeadingInfo.put(TITLE, getString(R.string.audible_reporting_settings));
			ttsHeadings.add(ttsHeadingInfo);

			adapter.addAdapter(new SimpleAdapter(getActivity(), ttsHeadings, R.layout.list_header, new String[] { TITLE },
					new int[] { R.id.title }));

			// Speech rows: Off plus four distances. The clicked row's TITLE text selects the
			// distance.
			List<Map<String, String>> ttsItems = new ArrayList<Map<String, String>>();
			Map<String, String> ttsItemOff = new HashMap<String, String>();
			ttsItemOff.put(TITLE, getString(R.string.off));
			ttsItemOff.put(TYPE, "tts");
			ttsItems.add(ttsItemOff);
			
			Map<String, String> ttsItemQuater = new HashMap<String, String>();
			ttsItemQuater.put(TITLE, quarterMile);
			ttsItemQuater.put(TYPE, "tts");
			ttsItems.add(ttsItemQuater);
			
			Map<String, String> ttsItemHalf = new HashMap<String, String>();
			ttsItemHalf.put(TITLE, halfMile);
			ttsItemHalf.put(TYPE, "tts");
			ttsItems.add(ttsItemHalf);
			
			Map<String, String> ttsItemThreeQuater = new HashMap<String, String>();
			ttsItemThreeQuater.put(TITLE, threeQuartersMile);
			ttsItemThreeQuater.put(TYPE, "tts");
			ttsItems.add(ttsItemThreeQuater);
			
			Map<String, String> ttsItemOne = new HashMap<String, String>();
			ttsItemOne.put(TITLE, fullMile);
			ttsItemOne.put(TYPE, "tts");
			ttsItems.add(ttsItemOne);

			adapter.addAdapter(new SimpleAdapter(getActivity(), ttsItems, R.layout.list_radio, new String[] { TITLE },
					new int[] { R.id.item_title }));
		}

		lv.setAdapter(adapter);
		// Multiple choice lets rows in different sections stay checked together. The click handler
		// enforces single choice by hand for speech, sub-layer and route rows.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

		// Sets each row's starting check state. Route rows follow the current route id and speech
		// rows follow ttsOn and the distance. Traffic rows follow the map or the forecast overlay,
		// sub-layer rows follow their group's current sub-layer, and marker rows follow layer
		// visibility.
		for (int i = 0; i < lv.getCount(); i++) {
			// Skip plain String rows such as the GTFS selection heading
			if (lv.getItemAtPosition(i) instanceof String == false) {
				@SuppressWarnings("unchecked")
				Map<String, Object> listItem = (Map<String, Object>) lv.getItemAtPosition(i);

				if (listItem.containsKey(TYPE) && listItem.get(TYPE).toString().equalsIgnoreCase("transit")) {
					if (isNewGTFS) {						
						String routeId = (String) listItem.get(INDEX);
						
						if (currentNewGTFSRouteId != null && currentNewGTFSRouteId.equals(routeId))
							lv.setItemChecked(i, true);
						else
							lv.setItemChecked(i, false);
					}
				} else if (listItem.containsKey(TYPE) && listItem.get(TYPE).toString().equalsIgnoreCase("tts")) {
					if (!ttsOn) {
						if (listItem.get(TITLE).toString().equalsIgnoreCase(getString(R.string.off)))
							lv.setItemChecked(i, true);
						else
							lv.setItemChecked(i, false);
					} else {					
						// Exact float comparison matches because menu picks store 0.25, 0.5, 0.75
						// or 1, all exact in binary. A stored distance of any other value leaves
						// every distance row unchecked.
						if (ttsDistanceMiles == 0.25 && listItem.get(TITLE).toString().equalsIgnoreCase(quarterMile))
							lv.setItemChecked(i, true);
						else if (ttsDistanceMiles == 0.5 && listItem.get(TITLE).toString().equalsIgnoreCase(halfMile))
							lv.setItemChecked(i, true);
						else if (ttsDistanceMiles == 0.75 && listItem.get(TITLE).toString().equalsIgnoreCase(threeQuartersMile))
							lv.setItemChecked(i, true);
						else if (ttsDistanceMiles == 1.0 && listItem.get(TITLE).toString().equalsIgnoreCase(fullMile))
							lv.setItemChecked(i, true);
						else
							lv.setItemChecked(i, false);
					}
				} else if (listItem.get(TITLE).toString().equalsIgnoreCase(getString(R.string.google_traffic))) {
					lv.setItemChecked(i, getMap().isTrafficEnabled());
				} else if (icmsTiledOverlay != null && listItem.get(TITLE).toString().equalsIgnoreCase(getString(R.string.i_15_icm_traffic))) {
					lv.setItemChecked(i, icmsTiledOverlay.isVisible());
				} else if (listItem.containsKey(GROUP) && tiledGroups != null && tiledGroups.containsKey(listItem.get(GROUP).toString())) {
					TiledOverlay tiledOverlay = tiledGroups.get(listItem.get(GROUP));
					if (tiledOverlay.getCurrentSublayer().equalsIgnoreCase(listItem.get(INDEX).toString())) {
						lv.setItemChecked(i, true);
					} else {
						lv.setItemChecked(i, false);
					}
				} else if (itemOverlays != null && itemOverlays.containsKey(listItem.get(TITLE))) {
					lv.setItemChecked(i, itemOverlays.get(listItem.get(TITLE)).isVisible());
				}
			}
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) lv.getItemAtPosition(position);

				// Opens the trip planner of the selected agency in a browser.
				if (item.get(TITLE).toString().equalsIgnoreCase(getString(R.string.plan_trip))) {
					
					// Open the trip planner of the selected agency
					Intent browserIntent = null;
					if (Globals.getPreference(getActivity(), "GTFS").equalsIgnoreCase("gtfs_mts")) {
						browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sdmts.com/index.asp"));
					} else {
						browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gonctd.com/trip-planner"));
					}
	
					startActivity(browserIntent);
				} 
				
				else if (item.containsKey(TYPE) && item.get(TYPE).toString().equalsIgnoreCase("transit")) {
					// Clears the map at once; the new route redraws it when its components load.
					getMap().clear();
					
					if (isNewGTFS) {
						// Unchecks the previous route row so only the picked route stays checked.
						// The ListView has already toggled the clicked row itself.
						if (lastRouteIndex != position){
							lv.setItemChecked(lastRouteIndex, false);
						}
						
						lastRouteIndex = position;
				        
				        String routeId = (String) item.get(INDEX);			        
				        
				        // Stops the old route's timer first, so refreshRoute creates a new one for
				        // this route.
				        stopRefreshRoute();
				        
				        refreshRoute(routeId);
					} 
				}
				
				else if (item.containsKey(TYPE) && item.get(TYPE).toString().equalsIgnoreCase("tts")) {
				    // Unchecks every speech row, then checks the clicked one, so the group acts as
				    // a single choice.
				    for (int i = 0; i < lv.getCount(); i++) {
						@SuppressWarnings("unchecked")
						Map<String, String> tmpItem = (Map<String, String>) lv.getItemAtPosition(i);
				        
						if (tmpItem.containsKey(TYPE) && tmpItem.get(TYPE).equalsIgnoreCase("tts")) {
					        lv.setItemChecked(i, false);
				        }
				    }

			        lv.setItemChecked(position, true);
			        
					// Off disables speech and keeps the old distance; a distance row enables
					// speech and sets that distance. Example: tapping the 3/4 row sets ttsOn to
					// true and ttsDistanceMiles to 0.75.
					if (item.get(TITLE).toString().equalsIgnoreCase(getString(R.string.off))) {
						ttsOn = false;
					} else {
						ttsOn = true;					
						if (item.get(TITLE).toString().equalsIgnoreCase(quarterMile))
							ttsDistanceMiles = 0.25f;
						else if (item.get(TITLE).toString().equalsIgnoreCase(halfMile))
							ttsDistanceMiles = 0.5f;
						else if (item.get(TITLE).toString().equalsIgnoreCase(threeQuartersMile))
							ttsDistanceMiles = 0.75f;
						else if (item.get(TITLE).toString().equalsIgnoreCase(fullMile))
							ttsDistanceMiles = 1f;
					}
				} else if (item.get(TITLE).toString().equalsIgnoreCase(getString(R.string.google_traffic))) {
					// Flips the built-in traffic layer; onStop saves the result while in traffic
					// mode.
					getMap().setTrafficEnabled(!getMap().isTrafficEnabled());
				} else if (icmsTiledOverlay != null && item.get(TITLE).toString().equalsIgnoreCase(getString(R.string.i_15_icm_traffic))) {
					icmsTiledOverlay.setVisible(!icmsTiledOverlay.isVisible());
				} else if (item.containsKey(GROUP) && tiledGroups != null && tiledGroups.containsKey(item.get(GROUP).toString())) {
					TiledOverlay tiledOverlay = tiledGroups.get(item.get(GROUP).toString());
					String selectedGroup = item.get(GROUP).toString();
					String selectedIndex = item.get(INDEX).toString();
					// The None row stores "none" as the sub-layer and hides the overlay; any other
					// row shows it.
					tiledOverlay.setCurrentSubLayer(selectedIndex);

					if (selectedIndex.equalsIgnoreCase("none"))
						tiledOverlay.setVisible(false);
					else
						tiledOverlay.setVisible(true);

					// Rechecks the rows of the same group so only the picked sub-layer stays
					// checked.
					for (int i = 0; i < lv.getCount(); i++) {
						@SuppressWarnings("unchecked")
						Map<String, Object> tmpItem = (Map<String, Object>) lv.getItemAtPosition(i);

						if (tmpItem.containsKey(GROUP) && tmpItem.containsKey(INDEX)) {
							String tmpGroup = tmpItem.get(GROUP).toString();
							String tmpIndex = tmpItem.get(INDEX).toString();

							if (selectedGroup.equalsIgnoreCase(tmpGroup)) {
								if (selectedIndex.equalsIgnoreCase(tmpIndex))
									lv.setItemChecked(i, true);
								else
									lv.setItemChecked(i, false);
							}
						}
					}
				} else if (itemOverlays != null && itemOverlays.containsKey(item.get(TITLE))) {
			        // In multiple choice mode the ListView has already toggled this row, so its
			        // checked state is the new visibility. The layer is then refreshed to apply
			        // it.
			        boolean select = lv.isItemChecked(position);
					lv.setItemChecked(position, select);
					ItemMarker markerLayer = itemOverlays.get(item.get(TITLE));
					markerLayer.setVisible(select);
					markerLayer.refresh();
				}
			}
		});
	}

	/**
	 * Clears the map and rebuilds the open menu for the new agency. Needs currentMenuView from an
	 * earlier showArrival.
	 */
	private void switchGTFSFeed() {
		getMap().clear();
		
		ListView lv = (ListView) currentMenuView.findViewById(R.id.menu_list);
		
		setMapLayersMenu(lv);
	}
	
	/**
	 * Builds a fresh menu view, fills it and shows it through the activity. The view is kept in
	 * currentMenuView for later rebuilds.
	 */
	private void showArrival() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View menuHolderView = inflater.inflate(R.layout.map_menu_layout, null);
		// Alpha 175 out of 255 makes the menu background partly see-through.
		menuHolderView.getBackground().setAlpha(175);
		
		currentMenuView = menuHolderView;
		ListView lv = (ListView) menuHolderView.findViewById(R.id.menu_list);

		setMapLayersMenu(lv);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Menu width is three quarters of the screen width; 1080 px gives 810.
		int width = (int) (size.x * 0.75);

		// Hides a menu that is already open, so only the new one shows.
		if (((PopupDialog) getActivity()).isMenuShowing())
			((PopupDialog) getActivity()).hideMenuDialog();
			
		((PopupDialog) getActivity()).showMenuDialog(menuHolderView, width);
	}
	
	/**
	 * Called when shouldShowArrival allows it: a prompt dialog first, then the menu.
	 */
	public void showArrivalFirstTime() {
		((MainActivity) getActivity()).showDialog(getString(R.string.route_select) + " (" + getString(R.string.route_change) + ")");
		
		showArrival();
	}

	/**
	 * Abbreviates direction names, ignoring case: North becomes N, Clockwise becomes CW, and so
	 * on. "N/A", "null", "1" and "0" become empty, and any other text is returned unchanged.
	 */
	private String getShortDirection(String dir) {
		if(dir.equalsIgnoreCase("North")){
			dir = "N";
		}
		else if(dir.equalsIgnoreCase("South")){
			dir = "S";
		}
		else if(dir.equalsIgnoreCase("East")){
			dir = "E";
		}
		else if(dir.equalsIgnoreCase("West")){
			dir = "W";
		}
		else if(dir.equalsIgnoreCase("Clockwise")){
			dir = "CW";
		}
		else if(dir.equalsIgnoreCase("Counterclockwise")){
			dir = "CCW";
		}
		else if(dir.equalsIgnoreCase("N/A")){
			dir = "";
		}
		else if(dir.equalsIgnoreCase("null")){
			dir = "";
		}
		else if(dir.equalsIgnoreCase("1")){
			dir = "";
		}
		else if(dir.equalsIgnoreCase("0")){
			dir = "";
		}
		
		return dir;
	}
	
	/**
	 * Builds the arrivals popup for a tapped stop marker from the stored arrival features. Any
	 * JSON or time-parsing failure drops the whole popup silently.
	 */
	private void doNewArrivalDisplay(Marker marker) {
		try {
			// Nothing can be shown until a route's arrivals have loaded.
			if (newGTFSArrivals == null)
				return;
			MergeAdapter madapter = new MergeAdapter();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			
			String stopID = markerStopIDLookup.get(marker);
			
			JSONObject stopArrivalInfo = null;
			
			// Linear search: the first feature whose properties.stop_id equals the marker's stop
			// wins. With no match, no popup is shown.
			for (Object stopItem : newGTFSArrivals) {
				JSONObject stop = (JSONObject) stopItem;
				JSONObject properties = stop.getJSONObject("properties");
				String itemStopID = properties.getString("stop_id");
				
				if (itemStopID.equals(stopID)) {
					stopArrivalInfo = stop;
					break;
				}
			}
			
			if (stopArrivalInfo != null) {
				JSONObject properties = stopArrivalInfo.getJSONObject("properties");
				JSONArray arrivals = properties.getJSONArray("arrivals");
				
				String stopName = properties.getString("stop_name");
				
				// Gives the marker the stop name; processStops left the title empty.
				marker.setTitle(stopName);
				
				LayoutInflater layoutInflator = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				imageHolderView = layoutInflator.inflate(R.layout.map_schedule_detail_layout, null);
				
				ListView listView = (ListView) imageHolderView.findViewById(R.id.detail_list);
				TextView title = (TextView) imageHolderView.findViewById(R.id.detail_title);
				title.setText(Globals.getGTFSPrettyName(Globals.getPreference(getActivity(), "GTFS")) + " " + getString(R.string.arrival_times));
	
				TextView descText = (TextView) imageHolderView.findViewById(R.id.detail_desc);
				descText.setText("#" + stopID + " " + stopName);
				
				TextView descDet = (TextView) imageHolderView.findViewById(R.id.detail_details);
				ProgressBar progress = (ProgressBar) imageHolderView.findViewById(R.id.detail_progress);
				progress.setVisibility(View.INVISIBLE);
		
				ImageButton closeButton = (ImageButton) imageHolderView.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PopupDialog) getActivity()).hideMessageDialog();
					}
				});
				
				// Fares are taken from the first arrival only.
				if (arrivals.length() > 0) {
					List<Map<String, String>> shape = new ArrayList<Map<String, String>>();
					Map<String, String> item = new HashMap<String, String>();
					JSONObject oneArrival = arrivals.getJSONObject(0);
					descDet.setText(getString(R.string.fares) + ": " + oneArrival.getString("fares"));
				}
		        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
		
				// Arrival times are read as Los Angeles local times, then shown through dateFormat
				// in the device's default zone.
				fullArrivalFormatLosAngeles.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		        
		        for (int a = 0; a < arrivals.length(); a++) {
		        	JSONObject oneArrival = arrivals.getJSONObject(a);
		        	String fullTime = oneArrival.getString("arrival_time");
		        	
		        	// Times past midnight come as hours 24 and above
		        	int hour = Integer.parseInt(fullTime.substring(0, 2));
		        	// Expects a two-digit hour at the start. Example: "25:10:00" becomes
		        	// "1:10:00". Parsing ignores pattern width for numbers, so the one-digit hour
		        	// still parses.
		        	if(hour >= 24){
		        		fullTime = (hour - 24) + fullTime.substring(2, fullTime.length()); 
		        	}
		        	
		        	// Today's date is used even for times after midnight. Only the time of day is
		        	// shown, so the date matters only for the zone conversion.
		        	String tempPlusDateNow = plusArrivalFormat.format(new Date());
		        	
		        	String newTime = tempPlusDateNow + "T" + fullTime;
		        	String newDelayed = "false";
		        	
		        	int delayInSeconds = oneArrival.getInt("delay");
		        	
		        	// Only positive delays count. A zero or negative delay adds no minutes and
		        	// marks the row as not delayed.
		        	if(delayInSeconds > 0) {
		        		newDelayed = "true";
		        		
		        		// Round the delay up to whole minutes
		        		if((delayInSeconds % 60) != 0){
		        			// Rounds up to whole minutes. Example: 125 s leaves remainder 5,
		        			// adding 55 gives 180, and 180 / 60 gives +3 min. Exactly 120 s gives
		        			// +2 min.
		        			int remainder = delayInSeconds % 60;
		        			int newSeconds = 60 - remainder;
		        			delayInSeconds = delayInSeconds + newSeconds;
		        		}
		        		
		        		delayInSeconds = delayInSeconds / 60;
		        	}
	        		
		        	HashMap<String, String> atime = new HashMap<String, String>();
		        	
		        	// Example: 14:05:00 shows as 2:05 PM on a device in the Los Angeles zone. A
		        	// delayed row gets a second line such as "+3 min".
		        	String arrival_time = dateFormat.format(fullArrivalFormatLosAngeles.parse(newTime));
		        	
		        	if(delayInSeconds > 0){
		        		arrival_time += "\n+" + delayInSeconds + " min";
		        	}
		        	
		        	atime.put("arrival_time", arrival_time);
		        	// Row keys for GTFSArrivalAdapter: route_name and direction are stored as
		        	// route_id and direction_name.
		        	atime.put("route_id", oneArrival.getString("route_name"));
		        	atime.put("direction_name", getShortDirection(oneArrival.getString("direction")));
		        	atime.put(HEADSIGN, oneArrival.getString(HEADSIGN));
		        	atime.put(DELAY, newDelayed);
		        	
		        	values.add(atime);
		        }
		        
		        madapter.addAdapter(new GTFSArrivalAdapter(getActivity(), values));

				listView.setAdapter(madapter);

				// The popup is 88% of the screen width and half its height; 1080 x 1920 gives 950
				// x 960.
				width = (int) (width * 0.88);
				height = (height / 2);
				
	        	((PopupDialog) getActivity()).showTextMessageDialog(imageHolderView, width, height);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Binds one arrival row map to the route, direction, headsign and time views of
	 * list_schedule_item.
	 */
	private class GTFSArrivalAdapter extends ArrayAdapter<HashMap<String, String>> {

		public GTFSArrivalAdapter(Context context, ArrayList<HashMap<String, String>> objects) {
			super(context, R.layout.list_schedule_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_schedule_item, parent, false);
			}

			HashMap<String, String> schedule = getItem(position);

			TextView tv = (TextView) v.findViewById(R.id.route_id);
			tv.setText(schedule.get("route_id"));
			
			TextView tvd = (TextView) v.findViewById(R.id.direciton);
			tvd.setText(schedule.get("direction_name"));
			
			TextView tvh = (TextView) v.findViewById(R.id.headsign);
			tvh.setText(schedule.get(HEADSIGN));
			
			TextView tvt = (TextView) v.findViewById(R.id.arrival_time);
			tvt.setText(schedule.get("arrival_time"));
			
			// Delayed arrivals are shown in red
			tvt.setTextColor(Color.GREEN);
			// Green is set on every bind because rows are recycled; without it, a reused row that
			// was red would stay red for an on-time arrival.
			if (schedule.get(DELAY).equals("true"))
				tvt.setTextColor(Color.RED);

			return v;
		}
	}

	/**
	 * Opens the popup for a tapped marker: arrivals for stop markers, or a message, camera or
	 * error popup chosen by the marker's layer.
	 */
	private void createDetailView(Marker marker) {
		
		// Stop markers, found in markerStopIDLookup, go to the arrivals popup; every other marker
		// gets a layer popup.
		if (markerStopIDLookup != null && markerStopIDLookup.containsKey(marker)) {
			doNewArrivalDisplay(marker);
		} else {
		
		if (((PopupDialog) getActivity()).isMessageShowing())
			((PopupDialog) getActivity()).hideMessageDialog();
		
		// Cancels a download still pending from an earlier camera popup, so its onPostExecute does
		// not run against the new view.
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}

		// Markers carry their layer's name as title, and that title is the key into itemOverlays.
		String markerLayerName = marker.getTitle();
		ItemMarker markerLayer = itemOverlays.get(markerLayerName);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;

		LayoutInflater layoutInflator = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View holderView;
		
		if (markerLayer instanceof MessageMarker) {
			MessageMarker messageMarker = (MessageMarker) markerLayer;

			holderView = layoutInflator.inflate(R.layout.map_text_detail_layout, null);
			TextView title = (TextView) holderView.findViewById(R.id.detail_title);
			title.setText(marker.getTitle());

			TextView descText = (TextView) holderView.findViewById(R.id.detail_desc);
			descText.setText(marker.getSnippet());

			ScrollView messageScrollView = (ScrollView) holderView.findViewById(R.id.detail_scrollView);
			
			ImageButton closeButton = (ImageButton) holderView.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PopupDialog) getActivity()).hideMessageDialog();
				}
			});
			
			TextView messageText = (TextView) holderView.findViewById(R.id.detail_details);

			// The message text is HTML; a missing message shows a not-available notice.
			String message = messageMarker.getMessage(marker);

			if (message != null)
				messageText.setText(Html.fromHtml(message));
			else
				messageText.setText(getString(R.string.not_available) + "...");
			
			TextView timeText = (TextView) holderView.findViewById(R.id.detail_time);

			// The timestamp is in epoch milliseconds, formatted with the default date-and-time
			// style; a missing one shows n/a.
			Long timestamp = messageMarker.getTimestamp(marker);

			if (timestamp != null)
				timeText.setText(DateFormat.getDateTimeInstance().format(new Date(timestamp)));
			else
				timeText.setText("n/a");

			// With speech on, tapping a message marker also speaks it, tagged as a tap.
			if (ttsOn) {
				String tts = messageMarker.getTts(marker);

				((SpeechHandler) getActivity()).sendJabber(markerLayerName, marker.getTitle(), marker.getSnippet(), tts,
						marker.getId(), true, marker.getPosition(), "tap", null);
			}

			FrameLayout.LayoutParams measurableParams = new FrameLayout.LayoutParams(width, height);
			holderView.setLayoutParams(measurableParams);
			holderView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));

			int titleMeasuredHeight = title.getMeasuredHeight();
			int descMeasuredHeight = descText.getMeasuredHeight();
			int messageScrollViewMeasuredHeight = messageScrollView.getMeasuredHeight();
			int timeMeasuredHeight = timeText.getMeasuredHeight();

			// Example: a 1080 x 1920 screen gives an 864 x 960 popup.
			width = (int) (width * 0.8);
			height = (height / 2);

			((PopupDialog) getActivity()).showTextMessageDialog(holderView, width, height);
		} else if (markerLayer instanceof CameraMarker) {
			CameraMarker imageMarker = (CameraMarker) markerLayer;
			// With a null url the popup shows a not-available notice and hides the progress bar.
			// Otherwise ImageTask loads the image and fills the view later.
			String url = imageMarker.getUrl(marker);
			
			holderView = layoutInflator.inflate(R.layout.map_image_detail_layout, null);
			TextView title = (TextView) holderView.findViewById(R.id.detail_title);
			title.setText(marker.getTitle());

			TextView descText = (TextView) holderView.findViewById(R.id.detail_desc);
			descText.setText(marker.getSnippet());
			
			ImageButton closeButton = (ImageButton) holderView.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PopupDialog) getActivity()).hideMessageDialog();
				}
			});

			ZoomView zoomView = (ZoomView) holderView.findViewById(R.id.detail_image);
			// Tapping the image closes the popup.
			zoomView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PopupDialog) getActivity()).hideMessageDialog();
				}
			});
			
			if (url != null) {
				imageTask = new ImageTask().execute(new String[] { url });
			} else {
				TextView detailMessage = (TextView) holderView.findViewById(R.id.detail_details);
				detailMessage.setText(getString(R.string.not_available) + "...");

				ProgressBar progress = (ProgressBar) holderView.findViewById(R.id.detail_progress);
				progress.setVisibility(View.INVISIBLE);
			}

			// ImageTask.onPostExecute writes into this view.
			imageHolderView = holderView;
			
			((PopupDialog) getActivity()).showImageMessageDialog(holderView);
		} else {
			// Markers whose layer is neither a message nor a camera layer, including markers with
			// no layer in itemOverlays, get an error popup.
			holderView = layoutInflator.inflate(R.layout.map_text_detail_layout, null);
			TextView title = (TextView) holderView.findViewById(R.id.detail_title);
			title.setText(marker.getTitle());
			
			TextView descText = (TextView) holderView.findViewById(R.id.detail_desc);
			descText.setText(marker.getSnippet());

			TextView messageText = (TextView) holderView.findViewById(R.id.detail_details);
			messageText.setText(getString(R.string.error_occurred) + "...");
			
			ImageButton closeButton = (ImageButton) holderView.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PopupDialog) getActivity()).hideMessageDialog();
				}
			});

			int titleMeasuredHeight = title.getMeasuredHeight();
			int descMeasuredHeight = descText.getMeasuredHeight();
			int imageMeasuredHeight = messageText.getMeasuredHeight();

			// Example: width 1080 gives min(550, 810) = 550, width 700 gives min(550, 525) = 525,
			// and widths of 550 or less stay as they are.
			if (width > 550)
				width = Math.min(550, (int) (width * 0.75));

			// Height is the three measured text heights plus 50 px.
			height = titleMeasuredHeight + descMeasuredHeight + imageMeasuredHeight + 50;

			((PopupDialog) getActivity()).showTextMessageDialog(holderView, width, height);
		}

		holderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swallow clicks on the detail view itself
			}
		});
		}
	}

	@Override
	public void onLocationUpdated(Location currentLocation) {
		// Keeps the location for the follow-me button, recenters the map while following, and lets
		// each marker layer check for nearby items to speak about.
		this.currentLocation = currentLocation;

		if (followMe) {
			synchronized (locationAnimated) {
				// Set before moveCamera so the camera event from this jump does not end follow-me.
				// This jump has no animation, unlike the one from the button.
				locationAnimated = true;
				GoogleMap map = getMap();
				float newZoom = map.getCameraPosition().zoom;
				LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, newZoom);
				map.moveCamera(update);
			}
		}

		// itemOverlays is null between onStop and the next onStart, so no layer is checked then.
		if (ttsOn && itemOverlays != null) {
			Set<String> itemNameSet = itemOverlays.keySet();
			Iterator<String> itemNameIterator = itemNameSet.iterator();

			while (itemNameIterator.hasNext()) {
				String key = itemNameIterator.next();
				ItemMarker markerLayer = itemOverlays.get(key);
				// Each layer gets the location, the chosen distance in miles and the activity's
				// speech object.
				markerLayer.checkTts(currentLocation, ttsDistanceMiles, ((MainActivity) getActivity()).getSpeech());
			}
		}
	}

	/**
	 * Downloads a camera image in the background and shows it, or a not-found notice, in
	 * imageHolderView.
	 */
	private class ImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];

			// Runs on a background thread; a failed download or a response without an image yields
			// null.
			ImageResponse response = Download.readImage(url, null);

			if (response != null && response.getResponseImage() != null)
				return response.getResponseImage();

			return null;
		}

		@Override
		public void onPostExecute(Bitmap image) {
			// Runs on the UI thread and fills whichever view imageHolderView holds at that moment.
			if (imageHolderView != null) {
				ProgressBar progress = (ProgressBar) imageHolderView.findViewById(R.id.detail_progress);
				progress.setVisibility(View.INVISIBLE);

				if (image == null) {
					TextView detailMessage = (TextView) imageHolderView.findViewById(R.id.detail_details);
					detailMessage.setText(getString(R.string.image_not_found) + "...");
				} else {
					ZoomView imageView = (ZoomView) imageHolderView.findViewById(R.id.detail_image);
					imageView.setImageBitmap(image);
				}
			}
		}
	}

	private class InfoClickListener implements GoogleMap.OnInfoWindowClickListener {
		@Override
		public void onInfoWindowClick(Marker marker) {
			// Tapping an info window opens the same detail popup as tapping the marker.
			createDetailView(marker);
		}
	}

	private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
		@Override
		public boolean onMarkerClick(Marker marker) {
			createDetailView(marker);

			// Returning false lets the map also run its default marker handling after the popup
			// opens.
			return false;
		}
	}
	
	/**
	 * A tap on the empty map closes any open menu or popup.
	 */
	private class MapClickListener implements GoogleMap.OnMapClickListener {
		@Override
		public void onMapClick(LatLng point) {
			if (((PopupDialog) getActivity()).isMenuShowing()) {
				((PopupDialog) getActivity()).hideMenuDialog();
			}
			
			if (((PopupDialog) getActivity()).isMessageShowing()) {
				((PopupDialog) getActivity()).hideMessageDialog();
			}
		}
	}

}
