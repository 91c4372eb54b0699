package com.tortator.sandag.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.tortator.iterislibrary.Connection.ITIDownload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that downloads each agency's active route list and, for one route at a time, its
 * shape, stops and arrivals. Results reach the delegate.
 */
public class NewGTFSManager
{
	
	private static final String GTFS_DOMAIN = 		"http://transit-data.example/";
	private static final String PATH_ACTIVE_ROUTE_LIST = "/active_route_list/%s";			// %s is the agency code
	private static final String PATH_GET_ROUTE_PATH = 		"/routes/%s/%s";				// agency code, route ID
	private static final String PATH_GET_ROUTE_STOPS = 		"/stops_in_active_route/%s/%s";	// agency code, route ID
	private static final String PATH_GET_ROUTE_ARRIVALS = 	"/route_arrivals/%s/%s/%s";		// agency code, route ID, time offset
	/**
	 * Used both as the first delay and as the period: 60000 ms is one minute between refreshes of
	 * every loaded agency.
	 */
	private static final int REFRESH_INTERVAL_MILLISECONDS = 60000;
	
	private NewGTFSDelegate _delegate;
	private ArrayList<AsyncTask> currentTasks;
	ConcurrentHashMap<String, ArrayList<JSONObject>> agencyRoutes = new ConcurrentHashMap<String, ArrayList<JSONObject>>();
	
	Timer refreshTimer;		// Timer that invokes the array refresher
	TimerTask refreshTask;	// Task that refreshes the array
	
	private ArrayList<Object> coordinates;
	private ArrayList<Object> stops;
	private ArrayList<Object> arrivals;
		
	private static NewGTFSManager instance = null;
	private static Context lastContext = null;
	
	/**
	 * Always returns the same instance. The context is stored on every call and replaces the
	 * previous one.
	 */
	public static NewGTFSManager getInstance(Activity context)
	{
		if (instance == null)
		{
	        instance = new NewGTFSManager();
	    }
	
	    lastContext = context;
	    return instance;
	}
	
	protected NewGTFSManager()
	{
		currentTasks = new ArrayList<AsyncTask>();
	}
	
	public void setDelegate(NewGTFSDelegate delegate)
	{
		_delegate = delegate;
	}
	
	/**
	 * Called at regular intervals to refresh the arrays
	 */
	private void refreshAllAgencies()
	{
		// A key exists only after a successful fetch, so only agencies that have loaded at least
		// once are refreshed.
		Set<String> keys = agencyRoutes.keySet();
		for (String key : keys)
		{
			fetchActiveRoutes(key);
		}
	}
	
	/**
	 * Fetch a route list.
	 * @param agencyCode
	 */
	public void fetchActiveRoutes(String agencyCode)
	{
		// Start the timer if it hasn't yet been started.
		if (refreshTimer == null)
		{
			refreshTimer = new Timer();
			refreshTask = new TimerTask()
			{
				@Override
				public void run() {
					refreshAllAgencies();
				}			
			};
			// The first run comes one interval after scheduling, then one every interval. The task
			// runs on the Timer's background thread, not the UI thread.
			refreshTimer.schedule(refreshTask, REFRESH_INTERVAL_MILLISECONDS, REFRESH_INTERVAL_MILLISECONDS);
		}
		
		// The timer is created only on the first call. Later calls just start another fetch.
		new FetchActiveRoutesTask().execute( agencyCode);		
	}
	
	/** 
	 * Called when the fetch is complete
	 * @param agencyCode
	 */
	private void finishFetchActiveRoutes(String agencyCode)
	{
		if (_delegate != null)
		{
			_delegate.activeRoutesLoaded(agencyCode);
		}
	}
	
	/** 
	 *  Fetch a list of active routes for an agency
	 */
	private class FetchActiveRoutesTask extends AsyncTask<String, Void, Boolean> 
	{
		String agency;
		
		public Boolean doInBackground(String ...params)
		{
			try
			{
				agency = params[0];
				
				String buffer = ITIDownload.readStreamToString(String.format(GTFS_DOMAIN + PATH_ACTIVE_ROUTE_LIST, agency), null, null);
				JSONObject tmpJSON = new JSONObject(buffer);
				// The routes are expected under "features". If that key is missing, this throws
				// and the fetch reports false.
				JSONArray routesAsJSONArray = tmpJSON.getJSONArray("features");
				
				// Put the routes into an ArrayList
				ArrayList<JSONObject> orderedArray = new ArrayList<JSONObject>();
				for (int i=0; i<routesAsJSONArray.length(); i++)
				{
					orderedArray.add(routesAsJSONArray.getJSONObject(i));
				}
				
				// Sort the array by route ID
				Collections.sort(orderedArray, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						
						// The sort is ascending by numeric properties.id, so ids 12 and 3 sort as
						// 3, 12, not string order. A route without an int id compares as 0 to
						// every other route.
						int result = 0;
						try {
							int leftID = lhs.getJSONObject("properties").getInt("id");
		        			int rightID = rhs.getJSONObject("properties").getInt("id");
		        			result = leftID - rightID;
						} catch (Exception e) {
							// Fail silently, return 0.
						}
						
						return result;
					}

					
					
				});
				
				// The list is replaced only after download, parse and sort all succeed. A failed
				// fetch leaves the previous list in place.
				agencyRoutes.put(agency, orderedArray);
				
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		@Override
		public void onPostExecute(Boolean result)
		{
			// Runs even when doInBackground returned false, so the delegate also hears of failed
			// fetches.
			finishFetchActiveRoutes(agency);
		}
	}
	
	/**
	 * Null until the agency's first successful fetch.
	 */
	public ArrayList<JSONObject> getActiveRoutes(String agencyCode) { return agencyRoutes.get(agencyCode); }
	
	/**
	 * Get the route from the array
	 * @param agencyCode
	 * @param routeID
	 * @return the matching route, or null
	 */
	public JSONObject getRoute(String agencyCode, String routeID)
	{
		try
		{
			// For an agency never loaded, iterating throws and is swallowed, so the result is
			// null, the same as for an id with no match.
			ArrayList<JSONObject> routeList = agencyRoutes.get(agencyCode);
			
			for (JSONObject route : routeList)
			{
				if (route.getJSONObject("properties").getString("id").equalsIgnoreCase(routeID))
					return route;
			}
		}
		catch (Exception e)
		{
			// Fail silently
		}
		
		return null;
	}
	
	/**
	 * Fetch a route polyline
	 * @param agencyCode
	 * @param routeID
	 */
	private AsyncTask getRouteShape(String agencyCode, String routeID)
	{
		return new FetchRouteShapeTask().execute(agencyCode, routeID);
	}

	/** 
	 * Fetch the route polyline
	 */
	private class FetchRouteShapeTask extends AsyncTask<String, Void, Boolean> 
	{
		String agency;
		String routeID;
		
		public Boolean doInBackground(String ...params)
		{
			try
			{
				agency = params[0];
				routeID = params[1];
				
				String buffer = ITIDownload.readStreamToString(String.format(GTFS_DOMAIN + PATH_GET_ROUTE_PATH, agency, routeID), null, null);
				JSONObject tmpJSON = new JSONObject(buffer);
				// Only the first feature's geometry is taken as the route shape.
				JSONObject line1 = tmpJSON.getJSONArray("features").getJSONObject(0);
				JSONArray coordinatesJSON = line1.getJSONObject("geometry").getJSONArray("coordinates");
				
				
				// This is checked after the slow download, so a task cancelled meanwhile does not
				// overwrite a field that a newer request has reset.
				if (isCancelled())
				{
					return false;
				}
				else
				{
					coordinates = JSONArrayToArrayList(coordinatesJSON);
					return true;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		@Override
		public void onPostExecute(Boolean result)
		{
			if (!isCancelled())
			{
				// This also runs after a failed download. Then coordinates stays null and the
				// combined delegate callback is not made.
				routeComponentLoaded(this, agency, routeID);	
			}
			else
			{
				coordinates = null;
			}
			
		}
	}
	
	/**
	 * Fetch the stops on a route
	 * @param agencyCode
	 * @param routeID
	 */
	private AsyncTask getStops(String agencyCode, String routeID)
	{
		return new FetchStopsTask().execute(agencyCode, routeID);
	}

	/** 
	 * Fetch the stops on an active route
	 */
	private class FetchStopsTask extends AsyncTask<String, Void, Boolean> 
	{
		String agency;
		String routeID;
		
		public Boolean doInBackground(String ...params)
		{
			try
			{
				agency = params[0];
				routeID = params[1];
				
				String buffer = ITIDownload.readStreamToString(String.format(GTFS_DOMAIN + PATH_GET_ROUTE_STOPS, agency, routeID), null, null);
				JSONObject tmpJSON = new JSONObject(buffer);
				JSONArray stopsJSON = tmpJSON.getJSONArray("features");				
				
				if (isCancelled())
				{
					return false;
				}
				else
				{
					stops = JSONArrayToArrayList(stopsJSON);
					return true;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		@Override
		public void onPostExecute(Boolean result)
		{
			if (!isCancelled())
			{
				routeComponentLoaded(this, agency, routeID);	
			}
			else
			{
				stops = null;
			}
		}
	}
	
	/**
	 * Fetch the arrivals
	 * @param agencyCode
	 * @param routeID
	 * @param arrivalFutureTime - the amount of time in the future to fetch arrivals
	 */
	private AsyncTask getArrivals(String agencyCode, String routeID, String arrivalFutureTime)
	{
		return new FetchArrivalsTask().execute(agencyCode, routeID, arrivalFutureTime);
	}

	/** 
	 * Fetch the arrivals on an active route
	 */
	private class FetchArrivalsTask extends AsyncTask<String, Void, Boolean> 
	{
		String agency;
		String routeID;
		
		public Boolean doInBackground(String ...params)
		{
			try
			{
				agency = params[0];
				routeID = params[1];
				String future = params[2];
				
				String buffer = ITIDownload.readStreamToString(String.format(GTFS_DOMAIN + PATH_GET_ROUTE_ARRIVALS, agency, routeID, future), null, null);
				JSONObject tmpJSON = new JSONObject(buffer);
				JSONArray arrivalsJSON = tmpJSON.getJSONArray("features");				
				
				if (isCancelled())
				{
					return false;
				}
				else
				{
					arrivals = JSONArrayToArrayList(arrivalsJSON);
					return true;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		@Override
		public void onPostExecute(Boolean result)
		{
			if (!isCancelled())
			{
				routeComponentLoaded(this, agency, routeID);	
			}
			else
			{
				arrivals = null;
			}
		}
	}
	
	/** 
	 * Called when a component is finished loading. Checks to see if all are loaded.
	 */
	private void routeComponentLoaded(AsyncTask task, String agency, String routeID)
	{
		// Each of the three tasks calls this. The delegate fires only once all three fields are
		// set, which happens on whichever task finishes last.
		currentTasks.remove(task);
		if (_delegate != null && coordinates != null && stops != null && arrivals != null)
		{
			_delegate.routeComponentInfoLoaded(agency, routeID, coordinates, stops, arrivals);
		}
	}
	
	/**
	 * Utility to convert JSONArray to ArrayList.
	 * @param array
	 * @return the array's elements as a list
	 */
	private ArrayList<Object> JSONArrayToArrayList(JSONArray array)
	{
		// On a read error, the elements gathered so far are returned. The result is never null.
		ArrayList<Object> result = new ArrayList<Object>();
		
		try
		{
			for (int i=0; i<array.length(); i++)
			{
				result.add(array.get(i));
			}
		}
		catch (Exception e)
		{
			// Let it fail, silently
		}
		
		return result;
	}
	
	/**
	 * Fetch all component information for a route
	 * @param agencyCode
	 * @param routeID
	 * @param arrivalFutureTime - the amount of time in the future to fetch arrivals
	 */
	public void getRouteComponentInfo(String agencyCode, String routeID, String arrivalFutureTime)
	{
		// Stop any existing async tasks
		if (currentTasks != null)
		{
			for (AsyncTask task : currentTasks)
				task.cancel(true);
			
			currentTasks.clear();
		}
		
		// Reset so that routeComponentLoaded cannot combine results from the previous route with
		// the new one.
		coordinates = null;
		stops = null;
		arrivals = null;
		
		// The start order does not set the completion order. The delegate waits for all three.
		currentTasks.add(getStops(agencyCode, routeID));
		currentTasks.add(getRouteShape(agencyCode, routeID));
		currentTasks.add(getArrivals(agencyCode, routeID, arrivalFutureTime));
	}
}
