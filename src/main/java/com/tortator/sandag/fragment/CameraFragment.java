/*
 * Shows a list of traffic cameras parsed from a JSON feature collection. In the two-panel layout,
 * a tapped camera's image is shown beside the list. The fragment registers itself as a
 * DataUpdateHandler with a Data object, whose timer runs only between onResume and onPause. Each
 * response reaches actionUpdateEvent, which builds CameraData entries, sorts them by title and
 * posts a rebuild of the list to the main thread. A tap opens ImageFragment in the one-panel
 * layout, or starts FetchData, which downloads the image for updateView. The hosting activity must
 * implement PopupDialog, whose loading dialog is hidden once data or an image arrives.
 */
package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortator.sandag.R;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.ImageResponse;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.Data;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.data.DataUpdateHandler;
import com.tortator.sandag.view.PopupDialog;
import com.tortator.sandag.widget.ZoomView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraFragment extends Fragment implements DataUpdateHandler {

	/**
	 * Replaced as a whole by actionUpdateEvent and never changed in place; the adapter and the
	 * click handler both index into it by list position.
	 */
	private List<CameraData> cameraList;
	private ListView listView;
	private ZoomView imageView;
	private TextView titleView, timeView;
	/**
	 * Chooses between opening ImageFragment and drawing the image inline; true only when the
	 * inflated layout has the camera_detail panel.
	 */
	private boolean twoPanel;
	private AsyncTask<String, Void, Boolean> task;
	/**
	 * Written by FetchData on its background thread and drawn by updateView on the main thread;
	 * cleared on each tap.
	 */
	private Bitmap image;
	private Data dataCacher; // Class for handling calling the REST service
	
	/**
	 * -1 means no data has arrived yet, which makes onStart show the loading dialog; it is read
	 * and written through the DataUpdateHandler getter and setter below.
	 */
	private long lastUpdateTime = -1;
					 		
	/**
	 * Handed out by getDataPath as the address the feed is read from.
	 */
	private String url = "http://transit-data.example/cameras";
	
	/**
	 * Z accepts a numeric offset such as -0800, not a literal 'Z'. A time that is missing or fails
	 * to parse is left 0.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	public CameraFragment() {
		twoPanel = false;
	}
	
	public static final CameraFragment newInstance() {
		CameraFragment cameraFrag = new CameraFragment();
		return cameraFrag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once, so one cacher and its registration
        // last for the fragment's lifetime.
        dataCacher = new Data();
        dataCacher.addDataUpdate(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    // Keeps this instance across configuration changes, so cameraList, lastUpdateTime and
	    // dataCacher persist; the views are still inflated again here each time.
	    setRetainInstance(true);
	    View rootView = inflater.inflate(R.layout.camera_fragment, container, false);

	    listView = (ListView)rootView.findViewById(R.id.camera_list);
	    RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.camera_detail);
	    
	    // the detail panel only exists in the two-panel layout
	    twoPanel = false;
	    if(layout != null) {
	    	twoPanel = true;
	    	imageView = (ZoomView)rootView.findViewById(R.id.image_content);
	    	titleView = (TextView)rootView.findViewById(R.id.title);
	    	timeView = (TextView)rootView.findViewById(R.id.time);
	    }
	    return rootView;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// show popup dialog if data hasn't loaded
		if(lastUpdateTime == -1)
		{
			LayoutInflater inflater = 
					(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the view is handed to the activity's dialog rather
			// than placed in this layout.
			View view = inflater.inflate(R.layout.progress_detail_layout, null);
			TextView title = (TextView)view.findViewById(R.id.detail_title);
			title.setText(getString(R.string.loading_camera_data));
			((PopupDialog)getActivity()).showTextMessageDialog(view, 300, 200);		
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// start the data timer
		dataCacher.startTimer();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// stop the data timer
		dataCacher.stopTimer();
	}

	public void refreshList()
	{
		// Update the list view
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Views may only be touched on the UI thread, so the rebuild is posted to the main looper
		// whatever thread delivered the update.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// An update that ends after the fragment left its activity has no list to show.
				if(getActivity() == null)
					return;
			
				// A new adapter over the current cameraList is built on every refresh, replacing
				// the old one.
				CameraAdapter aa = new CameraAdapter(getActivity());
				listView.setAdapter(aa);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position maps straight into cameraList, because the adapter shows
						// that list in the same order.
						CameraData cd = cameraList.get(position);
						if(!twoPanel)
						{
							// In one panel, the image screen replaces the whole container, and the
							// back stack entry lets Back return to the list.
							ImageFragment frag = ImageFragment.newInstance(cd);
							FragmentManager fm = getFragmentManager();
							
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.container, frag, "image_frag");
							ft.addToBackStack("image_frag");
							ft.commit();
						}
						else
						{
							// display camera image
							titleView.setText(cd.title);
							// DateFormat.format accepts a Number as milliseconds since the epoch.
							// A time of 0 therefore shows the epoch date in the local zone.
							timeView.setText(DateFormat.getDateInstance().format(cd.time) + " " 
									+ DateFormat.getTimeInstance().format(cd.time));
							// the previous camera's image is not shown under this camera's title
							image = null;
							imageView.setImageDrawable(null);
							task = new FetchData();
							task.execute(cd.url);
							// This dialog stays up until FetchData.onPostExecute hides it.
							LayoutInflater inflater = 
									(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view2 = inflater.inflate(R.layout.progress_detail_layout, null);
							TextView title = (TextView)view2.findViewById(R.id.detail_title);
							title.setText(getString(R.string.loading_camera_data));
							((PopupDialog)getActivity()).showTextMessageDialog(view2, 300, 200);
						}
						
					}
				});
				// check if popup dialog still showing
				if(((PopupDialog)getActivity()).isMessageShowing())
				{
					// hide popup dialog
					((PopupDialog)getActivity()).hideMessageDialog();
				}
			}
		});
	}

	// async data fetch
	private class FetchData extends AsyncTask<String, Void, Boolean>
	{
        @Override
        public Boolean doInBackground(String... url) 
        {
        	boolean successful = false;
        	// url[0] is the tapped camera's url, which CameraData holds as null when the feed had
        	// none or the text "null".
        	ImageResponse imageResponse = Download.readImage(url[0], null);
            if(imageResponse.getResponseImage() != null) 
            {
            	// On failure, image stays null, so updateView leaves the cleared view as it is.
            	image = imageResponse.getResponseImage();
            	successful = true;
            }
            
            return successful;
        }
        
        @Override
        public void onPostExecute(Boolean result) {
        	// the user may have left the screen while the image downloaded
        	if(getActivity() == null)
        		return;
        	// check if popup dialog still showing
			if(((PopupDialog)getActivity()).isMessageShowing())
			{
				// hide popup dialog
				((PopupDialog)getActivity()).hideMessageDialog();
			}
			// Called whether or not the download succeeded; updateView draws only a non-null
			// image.
			updateView();
		}
	}
	
	public void updateView()
	{
		// update the image view
		if(image != null)
			imageView.setImageBitmap(image);
	}
	
	// Custom array adapter needs to implement view handling for each item
	public class CameraAdapter extends ArrayAdapter<CameraData> { 
	    public CameraAdapter(Context context) { 
	        // The adapter holds the list reference that existed when it was built. A later update
	        // creates a new list and a new adapter rather than changing this one.
	        super(context, R.layout.list_image, cameraList); 
	    } 
   
	    @Override 
	    public View getView(final int position, View convertView, ViewGroup parent) { 
	    	View row = convertView;
	        // A recycled row is reused as it is, and every field below is set again so no stale
	        // camera shows.
	        if (row == null) { 
		        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        row = inflater.inflate(R.layout.list_image, null);
	        }
	        
	        CameraData data = cameraList.get(position);
	        
	        TextView textView = (TextView)row.findViewById(R.id.title);
	        textView.setText(data.title);
	        
	        textView = (TextView)row.findViewById(R.id.desc);
	        textView.setText(DateFormat.getDateInstance().format(new Date(data.time)) + " " 
	        	+ DateFormat.getTimeInstance().format(new Date(data.time)));
	        
	        ImageView imageView = (ImageView)row.findViewById(R.id.image);
	        // Every row shows the same camera icon; a real image is fetched only on tap.
	        imageView.setImageResource(R.drawable.camera);
	        
	        return row;
		}	            
 	} 
	
	// Simple class for maintain individual camera properties
	public class CameraData
	{
		/**
		 * Null when the feed had no url or carried the literal text "null".
		 */
		private String url;
		private String title;
		/**
		 * Milliseconds since the epoch, as parsed from last_updated.
		 */
		private long time;
		
		public CameraData(String inUrl, String inTitle, long inTime)
		{
			url = inUrl;
			title = inTitle;
			time = inTime;
		}

		public String getUrl() {
			return url;
		}

		public String getTitle() {
			return title;
		}

		public long getTime() {
			return time;
		}
	}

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
		// Always reports cacheable; setCacheable ignores its argument, so this cannot change.
		return true;
	}

	@Override
	public void setCacheable(boolean inIsCacheble) {
	}

	@Override
	public int getTimeout() {
		// 5 * 60 * 1000 = 300000 ms, that is five minutes; setTimeout ignores its input, so the
		// value is fixed.
		return 5 * 60 * 1000;
	}

	@Override
	public void setTimeout(int inTimeout) {
	}

	@Override
	public String getLayerName() {
		return "Camera List";
	}

	@Override
	public List<String> getSubLayerNames() {
		return null;
	}

	@Override
	public String getDataPath() {
		return url;
	}

	@Override
	public void actionUpdateEvent(final DataEvent de) {
		// The cast requires the event to carry a StringResponse; any other response type throws
		// ClassCastException.
		StringResponse response = (StringResponse)de.getResponse();
		String responseString = response.getResponseString();
		
		List<CameraData> tmpList = new ArrayList<CameraData>();
		// A null body leaves tmpList empty. It is still sorted and shown, which empties the list
		// and hides the loading dialog.
		if(responseString != null)
		{
	        try {
	            JSONObject json = new JSONObject(responseString);
	            JSONArray features = json.getJSONArray("features");
	            for(int i = 0; i < features.length(); ++i)
            	{
	            	JSONObject feature = features.getJSONObject(i);
	            	// Features without properties, geometry or coordinates are skipped; the
	            	// coordinates themselves are never read.
	            	if(feature.has("properties") && feature.has("geometry") && feature.getJSONObject("geometry")
	            			.has("coordinates"))
            		{
	            		String title = null;
	            		String url = null;
	            		String time = null;
	            		
	            		// Grab properties information
	            		JSONObject props = feature.getJSONObject("properties");
	            		// Any of these three properties that is absent stays null.
	            		if(props.has("link_designator"))
	            			title = props.getString("link_designator");
	            		if(props.has("url"))
	            			url = props.getString("url");
	            		if(props.has("last_updated"))
	            			time = props.getString("last_updated");
	            		
	            		// parse time to get Unix timestamp
	            		long timeUnix = 0;
	            		if(time != null)
            			{
	            			try {
								Date date = dateFormat.parse(time);
								timeUnix = date.getTime();
							} catch (ParseException e) {	}
            			}
	            		
            			// check for "null" url and replace with no url
            			if(url != null && url.equalsIgnoreCase("null"))
            				url = null;
	            		
            			CameraData cameraData = new CameraData(url, title, timeUnix);
            			tmpList.add(cameraData);
            		}
	            }
	        } catch (JSONException jsone) {
	        	// A JSON error partway through keeps the cameras parsed before it, since tmpList
	        	// is still sorted and shown below.
	        	Log.e("regionapp", "JSONError...", jsone);
	        }
		}
		
		// sort list by title
		Collections.sort(tmpList, new Comparator<CameraData>() {
			@Override
			public int compare(CameraData cd1, CameraData cd2) {
				// Case-sensitive order from String.compareTo, so uppercase titles sort before
				// lowercase ones.
				// A camera without a title sorts as an empty one.
				return (cd1.title == null ? "" : cd1.title).compareTo(cd2.title == null ? "" : cd2.title);
			}
		});
		
		// The new list is assigned before refreshList so that the posted rebuild and its click
		// handler see the same entries.
		cameraList = tmpList;
		refreshList();
	}
}
