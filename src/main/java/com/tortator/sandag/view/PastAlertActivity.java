/*
 * Lists past alert deliveries, newest first. onResume clears the alert notification, registers
 * this screen with the registration singleton and starts it. When clearpathReady fires, it finds
 * the registered method whose destination matches the device destination and asks Registration for
 * that method's deliveries. deliveriesLoaded then stores the JSON, fills the list and hides the
 * spinner. Exceptions in either step are caught and ignored.
 */
package com.tortator.sandag.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.tortator.iterislibrary.clearpath.ClearpathReadyDelegate;
import com.tortator.iterislibrary.clearpath.DeliveryDelegate;
import com.tortator.iterislibrary.clearpath.Registration;
import com.tortator.sandag.GcmIntentService;
import com.tortator.sandag.R;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

public class PastAlertActivity extends Activity implements DeliveryDelegate, ClearpathReadyDelegate{

	private ListView _listView;
	/**
	 * JSON object from deliveriesLoaded whose values are the individual delivery objects.
	 */
	private JSONObject _deliveries;
	private ProgressBar progressSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.past_alert_activity);
	    
	    _listView = (ListView) findViewById(R.id.past_list_view);
	    
	    progressSpinner = (ProgressBar) findViewById(R.id.progress);
	    
	}
	
	public void onResume()
	{
		super.onResume();
		
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(GcmIntentService.NOTIFICATION_ID);		

		// The delegate is set before start so the readiness callback reaches this activity.
		ClearPathRegistrationSingleton.getInstance(this).setClearPathReadyDelegate(this);
		ClearPathRegistrationSingleton.getInstance(this).start();
	}
	
	private void populate()
	{
		// Collects every value of _deliveries into a list, whatever its key.
		ArrayList<JSONObject> tempList = new ArrayList<JSONObject>();
		try {
			Iterator<String> iter = _deliveries.keys();
			while(iter.hasNext())
			{	
				tempList.add(_deliveries.getJSONObject(iter.next()));
			}
			Collections.sort(tempList, 
					new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject lhs, JSONObject rhs) {
							int ret = 0;
							try
							{
								// rhs minus lhs sorts by message_id from high to low: ids 7 and 9
								// put 9 first; if either object lacks the id, the pair compares
								// equal.
								ret = (rhs.getInt("message_id") - lhs.getInt("message_id"));
							}
							catch(Exception e)
							{
								
							}
							return ret;
						}
					}
			);
			
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			 
			
			// creation_time is read as "yyyy-MM-dd HH:mm:ss" in UTC and shown as "h:mm a" in the
			// device zone; 18:05:00 UTC shows as 11:05 AM in a zone seven hours behind.
			SimpleDateFormat formatImport = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			formatImport.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			SimpleDateFormat formatExport = new SimpleDateFormat("h:mm a");
			formatExport.setTimeZone(TimeZone.getDefault());
			for(final JSONObject jsonObj : tempList)
			{
				HashMap<String, String> map = new HashMap<String, String>();			
				map.put("TITLE", jsonObj.getJSONObject("message").getString("body"));
				//format time					
				map.put("TIME", formatExport.format(formatImport.parse(jsonObj.getString("creation_time"))));
				list.add(map);
			}
			
	 
			// TITLE and TIME map to text1 and text2 of the two-line row; the adapter is only set
			// if every delivery parsed.
			SimpleAdapter simpleAdpt = new SimpleAdapter(this, list,
					            android.R.layout.simple_list_item_2,
			                    new String[] {"TITLE", "TIME"},
			                    new int[] {android.R.id.text1, android.R.id.text2});
			
			_listView.setAdapter(simpleAdpt);
		}
		catch(Exception e)
		{
			
		}
		
		
	}
	
	@Override
	public void deliveriesLoaded(JSONObject jsonObject) {
		_deliveries  = jsonObject;
		populate();
		// The spinner is hidden even when populate failed.
		progressSpinner.setVisibility(View.GONE);
	}

	@Override
	public void clearpathReady() 
	{
		try
		{				
				// Uses the first method whose destination matches the device destination, ignoring
				// case; with no match no request is made and the spinner stays visible.
				JSONObject jsonObj = Registration.getInstance(this).getMethods();
				JSONObject deviceMethod = null;
				Iterator<String> iter = jsonObj.keys();
				while(iter.hasNext())
				{
					String key = iter.next();
					JSONObject obj = jsonObj.getJSONObject(key);
					if(obj.getString("destination").equalsIgnoreCase(Registration.getInstance(this).getDestination()))
					{
						deviceMethod = obj;
						break;
					}
				}

				if(deviceMethod != null)
				{
					// The delegate is set before the request so deliveriesLoaded reaches this
					// activity.
					Registration.getInstance(this).setDeliveryDelegate(this);
					Registration.getInstance(this).getDeliveries(deviceMethod.getString("jid"));
				}
				

		}
		catch(Exception e)
		{
			
		}
		
	}
	
	
}
