package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortator.sandag.R;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.ImageResponse;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.Data;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.data.DataUpdateHandler;
import com.tortator.sandag.view.PopupDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video list screen that also acts as its own data layer: Data polls getDataPath() and hands each
 * response to actionUpdateEvent, which rebuilds the list.
 */
public class VideoFragment extends Fragment implements DataUpdateHandler {
	
	private String url;
	private ListView videoList;
	private VideoAdapter videoAdapter;
	private Data dataCacher;
	/**
	 * -1 means no data has arrived yet; onStart shows the loading dialog only while it is -1.
	 */
	private long lastUpdateTime = -1;
	private List<VideoObject> videos;
	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * The url goes into the arguments bundle so the framework can rebuild the fragment with it;
	 * onCreate reads it back from there.
	 */
	public static final VideoFragment newInstance(String inUrl) {
		VideoFragment videoFragment = new VideoFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("url", inUrl);
		videoFragment.setArguments(bundle);
		return videoFragment;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Requires the fragment to come from newInstance; with no arguments getArguments() is null
		// and this throws.
		url = getArguments().getString("url");
		dataCacher = new Data();
		dataCacher.addDataUpdate(this);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		// A retained instance is kept across configuration changes, so videos, lastUpdateTime and
		// dataCacher survive while the view is rebuilt.
		setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.video_fragment, container, false);
		
		// find the list view in the layout
		videoList = (ListView)rootView.findViewById(R.id.video_list);
				
		return rootView;
	}
	
	public void onStart() {
		super.onStart();
		
		// check if this is the first run or not
        if (lastUpdateTime == -1) {
        	
        	// display the progress dialog
        	LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View dialogLayout = vi.inflate(R.layout.progress_detail_layout, null);
        	TextView detailText  = (TextView)dialogLayout.findViewById(R.id.detail_title);
        	detailText.setText("Loading Video Data");
        	((PopupDialog)getActivity()).showTextMessageDialog(dialogLayout, 300, 200);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Polling runs only between onResume and onPause, so no updates arrive while the fragment
		// is paused.
		dataCacher.startTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		dataCacher.stopTimer();
	}
	
	public void refreshList() {
		
		// Each refresh shows the list of its own update, even when a later update swapped videos
		// again before this runs.
		final List<VideoObject> newVideos = videos;
		// Runs on the main looper because actionUpdateEvent can be called from another thread and
		// views may only be changed on the main thread.
		Handler threadHandler = new Handler(Looper.getMainLooper());
		threadHandler.post(new Runnable() {
			public void run() {
				// An update that ends after the fragment left its activity has no list to show.
				if (getActivity() == null) {
					return;
				}
				videos = newVideos;
				
				// remove the old elements
				if (videoAdapter != null) {
					// The adapter is backed by the list it was built with, and videos holds this
					// refresh's list. So clear() empties only the old list and leaves the new one
					// intact.
					videoAdapter.clear();
					videoAdapter.notifyDataSetChanged();
				}
				
				// create the new adapter using the new array that is returned
				VideoAdapter adapter = new VideoAdapter(getActivity());
				videoList.setAdapter(adapter);
				videoAdapter = adapter;
				videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
						// The row's video comes from the adapter that shows it.
						String url = ((VideoObject) adapter.getItemAtPosition(position)).url;
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} 
				});
				
				// hide the progress dialog once the list is loaded
				if (((PopupDialog)getActivity()).isMessageShowing()) {
					((PopupDialog)getActivity()).hideMessageDialog();
				}
			}
		});
	}

	/**
	 * Get the last update time of the current layer in millseconds since the epoch
	 * @return long with the last update time
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * Set the last update time of the layer
	 * @param inLastUpdateTime - last time layer was updated
	 */
	public void setLastUpdateTime(long inLastUpdateTime) {
		lastUpdateTime = inLastUpdateTime;
	}
	
	/**
	 * Determine if the layer is cached in the application
	 * @return boolean indicating if layer is to be cached
	 */
	public boolean isCached() {
		// Caching and timeout are fixed for this layer; setCacheable and setTimeout ignore their
		// arguments.
		return true;
	}
	
	/**
	 * Set if the layer should be cached or not
	 * @param cacheable - set of the layer is to be cached
	 */
	public void setCacheable(boolean cacheable) {
	}
	
	/**
	 * Get the timeout of the layer
	 * @return int with the layers timeout
	 */
	public int getTimeout() {
		return 600000;
	}
	
	/**
	 * Set the timeout of the layer
	 * @param inTimeout - timeout to set layer to
	 */
	public void setTimeout(int inTimeout) {
	}
	
	/**
	 * Get the name of the target layer
	 * @return String with layer name
	 */
	public String getLayerName() {
		return "Video List";
	}
	
	/**
	 * Override to get the names of the sub layers if available
	 * @return List of Strings with sub layer names
	 */
	public List<String> getSubLayerNames() {
		return null;
	}
	
	/**
	 * Get the path that data is loaded from
	 * @return String with data path value
	 */
	public String getDataPath() {
		return url;
	}
	
	/**
	 * Action event to update the layer with new data
	 * @param de - DataEvent containing layer data
	 */
	public void actionUpdateEvent(DataEvent de) {
		
		// get the response from the data event
		StringResponse response = (StringResponse)de.getResponse();
		
		// assemble the video objects from the json object
		List<VideoObject> tmpVideos = new ArrayList<VideoObject>();
		// A JSON error stops parsing at the failing feature. The videos read so far, possibly
		// none, still replace the current list.
		try {
			
			// create the json object
			JSONObject jsonString = new JSONObject(response.getResponseString());
			JSONArray features = jsonString.getJSONArray("features");
			for (int i =0; i < features.length(); i++) {
				
				// pull out the needed fields
				JSONObject feature = features.getJSONObject(i);
				JSONObject props = feature.getJSONObject("properties");
				VideoObject vidObj = new VideoObject();
				vidObj.description = props.getString("description");
				vidObj.imageUrl = props.getString("image");
				String dateString = props.getString("last_updated");
				try {
					vidObj.videoDate = dateFormat.parse(dateString);
				} catch (ParseException perror) {
					// An unparseable timestamp falls back to the current time, so the row shows
					// the download time instead.
					vidObj.videoDate = new Date(System.currentTimeMillis());
				}
				vidObj.duration = props.getString("duration");
				vidObj.title = props.getString("link_designator");
				vidObj.url = props.getString("url");
				
				// read the image data
				ImageResponse imageResponse = Download.readImage(vidObj.imageUrl, null);
				if (imageResponse != null) {
					vidObj.image = imageResponse.getResponseImage();
				} else {
					vidObj.image = null;
				}
				
				// add the video to the list
				tmpVideos.add(vidObj);
			}

		} catch (JSONException jsone) {
		}
		
		// switch out the sets of videos
		videos = tmpVideos;
		
		// refresh the list
		refreshList();
	}
	
	private class VideoObject {
		public String title;
		public String description;
		public String url;
		public String duration;
		public String imageUrl;
		public Bitmap image;
		public Date videoDate;
	}
	
	public class VideoAdapter extends ArrayAdapter<VideoObject> {
		
		public VideoAdapter(Context context) {
			// Passing videos makes it the adapter's backing list, so item count and getView
			// positions follow this field's list at creation time.
			super(context, R.layout.video_item, videos);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(R.layout.video_item, null);
			}
			
			VideoObject videoObject = getItem(position);
			
			// set the title, description, duration and date
			TextView titleView = (TextView)view.findViewById(R.id.video_title);
			titleView.setText(videoObject.title);
			TextView descView = (TextView)view.findViewById(R.id.video_desc);
			descView.setText(videoObject.description);
			TextView durationView = (TextView)view.findViewById(R.id.video_duration);
			durationView.setText(videoObject.duration);
			TextView dateView = (TextView)view.findViewById(R.id.video_date);
			dateView.setText(DateFormat.getDateTimeInstance().format(videoObject.videoDate));
			
			ImageView imageView = (ImageView)view.findViewById(R.id.video_image);
			imageView.setImageBitmap(videoObject.image);
			
			return view;
		}
	}
}
