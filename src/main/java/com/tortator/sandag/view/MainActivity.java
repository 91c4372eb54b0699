/*
 * Hosts the tabbed main screen. onCreate builds five action bar tabs from parallel title and icon
 * arrays, shows a splash dialog once per process that after three seconds may lead into a
 * disclaimer prompt, and starts the location client and the registration singleton. The tab
 * callbacks swap three lazily created fragments in one container: a single map fragment shared by
 * the traffic, forecast and transit tabs through its map mode, a travel-time fragment and a "more"
 * fragment. The same container also holds overlay views that the PopupDialog methods add and track
 * in menuView and detailView; the back key and tab changes remove them. Fused location updates are
 * forwarded to the map fragment, and speech requests go to a SpeechManager created in onStart and
 * destroyed in onDestroy.
 */
package com.tortator.sandag.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.m4b.maps.model.LatLng;
import com.tortator.iterislibrary.GoogleAnalytics.GAnalytics;
import com.tortator.iterislibrary.GoogleAnalytics.GAnalyticsDelegate;
import com.tortator.sandag.R;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;
import com.tortator.sandag.fragment.MappingFragment;
import com.tortator.sandag.fragment.MoreFragment;
import com.tortator.sandag.fragment.MyDialogFragment;
import com.tortator.sandag.fragment.ProgressDialogFragment;
import com.tortator.sandag.fragment.TravelTimeFragment;
import com.tortator.sandag.speech.SpeechHandler;
import com.tortator.sandag.speech.SpeechManager;

public class MainActivity extends Activity 
		implements ActionBar.TabListener, PopupDialog, 
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SpeechHandler, GAnalyticsDelegate {


	/**
	 * Bundle key for the selected tab index; onSaveInstanceState writes it and
	 * onRestoreInstanceState reads it back.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	/**
	 * Static, so the splash state outlives recreation of the activity; cleared in the timer
	 * callback once the splash is dismissed.
	 */
	private static Dialog splashView;
	/**
	 * Static flag that makes onCreate skip the splash on later creations in the same process; only
	 * the decline button resets it to false.
	 */
	private static boolean splashShown = false;
	/**
	 * Side menu view currently added to the container, or null; set by showMenuDialog and cleared
	 * by the two menu hide methods.
	 */
	private View menuView;
	/**
	 * Message view currently added to the container, or null; set by the show*MessageDialog
	 * methods and cleared by the two message hide methods.
	 */
	private View detailView;
	private SpeechManager speechManager;
	private String[] tabTitles;
	private Drawable[] tabIcons;
	private MappingFragment mapFragment;
	private MoreFragment moreFragment;
	private TravelTimeFragment travelTimeFragment;
	/**
	 * Built in initLocationServices, connected in onStart and disconnected in onStop.
	 */
	GoogleApiClient mGoogleApiClient;
	/**
	 * Latest fix from onLocationChanged; stays null until the first update arrives.
	 */
	Location mLastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Parallel to tabIcons: entry i of each array becomes tab i, so both arrays must keep the
		// same length and order, and onTabSelected picks fragments by comparing against these same
		// title strings.
		tabTitles = new String[] {
			getResources().getString(R.string.traffic),
			getResources().getString(R.string.forecast),
			getResources().getString(R.string.transit),
			getResources().getString(R.string.travel_times),
			getResources().getString(R.string.more),
		};
				
		tabIcons = new Drawable[] {
				getResources().getDrawable(R.drawable.ic_tab_map_unselected),
				getResources().getDrawable(R.drawable.ic_forecast),
				getResources().getDrawable(R.drawable.ic_transit),
				getResources().getDrawable(R.drawable.driver),
				getResources().getDrawable(R.drawable.ic_more),
		};	
		
		// onResume registers this delegate again and onPause clears it.
		GAnalytics.getInstance(MainActivity.this).setDelegate(this);

		SharedPreferences settings = getSharedPreferences("MainPrefs", MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// Defaults to true when the key has never been written, so the disclaimer prompt follows
		// the splash.
		final boolean showLegal = settings.getBoolean("legal", true);
			
		// Checked against the static flag, so a rotation or other recreation in the same process
		// does not show the splash again.
		if (!splashShown)
		{
			splashView = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
			splashView.requestWindowFeature(Window.FEATURE_NO_TITLE);
			splashView.setContentView(R.layout.detail_default_layout);
			// Not cancelable, so the back key cannot close the splash before the timer fires.
			splashView.setCancelable(false);
			splashView.show();
			Handler handler = new Handler();
			// After 3000 ms the splash is dismissed and its static reference dropped; only then is
			// the disclaimer dialog built, if showLegal was true when onCreate ran.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() 
				{
					splashView.dismiss();
					splashView = null;
					if (showLegal)
					{
						View checkBoxView = View.inflate(MainActivity.this, R.layout.dialog_checkbox_view, null);
		    			
		    			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		    			builder.setTitle(R.string.disclaimer);
		    			builder.setView(checkBoxView);
		    			
		    			// Agreeing only closes the dialog and writes no preference.
		    			builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    				}
		    			});
		    			
		    			// Declining writes legal=true, resets splashShown so the next launch in
		    			// this process shows the splash again, and finishes the activity.
		    			builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					editor.putBoolean("legal", true);
		    	                editor.commit();
		    	                splashShown = false;
		    	                MainActivity.this.finish();		
		    				}
		    			});
		    			
		    			builder.show();
					}

				}
			}, 3000);
			// Set right away rather than when the timer fires, so a recreation during those three
			// seconds cannot start a second splash.
			splashShown = true;
		}
		
		// activity_main provides R.id.container, which hosts both the tab fragments and the
		// overlay views.
		setContentView(R.layout.activity_main);

		initLocationServices();

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		
		// Set before the tabs are built, since adding the first tab to the action bar selects it
		// and runs onTabSelected.
		Download.setAppIdent(getResources().getString(R.string.app_ident));
		//build tabs
		for(int i = 0; i < tabTitles.length; i++)
		{
			Drawable tabIcon = tabIcons[i];
			String tabTitle = tabTitles[i];
			ActionBar.Tab newTab = actionBar.newTab();
			// This activity listens to every tab, so all selection changes arrive in onTabSelected
			// and onTabUnselected.
			newTab.setTabListener(this);
			newTab.setText(tabTitle);
			newTab.setIcon(tabIcon);
			actionBar.addTab(newTab);
		}
		ClearPathRegistrationSingleton.getInstance(this).start();
	}

	private void initLocationServices(){
		// Create a GoogleApiClient instance
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Connecting leads to onConnected, which starts the location updates.
		mGoogleApiClient.connect();
		// The manager survives stop and start; a new one is made only on the first start or after
		// onDestroy has cleared it.
		if(speechManager == null)
		{
			speechManager = new SpeechManager(this);
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Disconnecting ends location updates while the activity is not visible.
		mGoogleApiClient.disconnect();
		if(speechManager != null)
		{
			speechManager.stop();
		}

		// The stop animations only make the overlays invisible: the views stay in the container
		// and the fields stay set, so the back key can still remove them later.
		if(menuView != null)
		{
			menuFadeOutAnimation();
		}

		if(detailView != null)
		{
			fadeOutAnimation();
		}

	}

	public void onResume()
	{
		super.onResume();
		// The analytics delegate is set only while the activity is in the foreground.
		GAnalytics.getInstance(MainActivity.this).setDelegate(this);
	}

	public void onPause()
	{
		super.onPause();
		GAnalytics.getInstance(MainActivity.this).setDelegate(null);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The speech manager is destroyed and dropped here; the overlay references are cleared as
		// well.
		if(this.speechManager != null)
		{
			this.speechManager.destruct();
			this.speechManager = null;
		}
		this.menuView = null;
		this.detailView = null;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{

		// Only a tab index that was actually saved is restored.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM))
		{
			getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Only the selected tab index is stored; the fragments and overlays are not saved here.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Only the side menu is resized: its width becomes 75% of the display width, capped at 500
		// px; for example 1080 px gives 810, which is capped to 500, while 600 px gives 450.
		if(menuView != null)
		{
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = (int) (size.x * 0.75);
			if(width > 500)
			{
				width = 500;
			}
			// The cast holds because showMenuDialog added menuView to the container with
			// FrameLayout.LayoutParams.
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
			params.width = width;
			params.height = FrameLayout.LayoutParams.MATCH_PARENT;

			menuView.setLayoutParams(params);
		}
	}

	/**
	 * Clears both overlays without animation and detaches every fragment that exists, then adds or
	 * attaches the one for the chosen tab; each fragment is created on its first selection and
	 * reused after that.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
		hideMenuDialogNoAnimation();
		hideMessageDialogNoAnimation();
		if(mapFragment != null)
		{
			fragmentTransaction.detach(mapFragment);
		}
		if(moreFragment != null)
		{
			fragmentTransaction.detach(moreFragment);
		}
		
		if(travelTimeFragment != null)
		{
			fragmentTransaction.detach(travelTimeFragment);
		}

		// Tabs are matched by their title text, case-insensitively, against the same strings used
		// to build them.
		String tabName = tab.getText().toString();
		if(tabName.equalsIgnoreCase(getResources().getString(R.string.traffic)) || 
				tabName.equalsIgnoreCase(getResources().getString(R.string.forecast)) || 
					tabName.equalsIgnoreCase(getResources().getString(R.string.transit)) )
		{
			// On the first map-tab selection the fragment is created and added without any
			// setMapMode call; the mode is set only when the existing fragment is reattached.
			if (mapFragment == null)
			{
				mapFragment = MappingFragment.newInstance();
				fragmentTransaction.add(R.id.container, mapFragment, "map_frag");		
				GAnalytics.getInstance(MainActivity.this).sendView("/Map/Traffic");
			}
			else
			{
				
				if(tabName.equalsIgnoreCase(getResources().getString(R.string.traffic)))
				{
					mapFragment.setMapMode(MappingFragment.TRAFFIC_MODE);
					GAnalytics.getInstance(MainActivity.this).sendView("/Map/Traffic");
				}
				else if(tabName.equalsIgnoreCase(getResources().getString(R.string.transit)))
				{
					mapFragment.setMapMode(MappingFragment.TRANSIT_MODE);
					GAnalytics.getInstance(MainActivity.this).sendView("/Map/Transit");
				}
				else if(tabName.equalsIgnoreCase(getResources().getString(R.string.forecast)))
				{
					mapFragment.setMapMode(MappingFragment.FORECAST_MODE);
					GAnalytics.getInstance(MainActivity.this).sendView("/Map/Forecast");
				}
				else
				{
					mapFragment.setMapMode(MappingFragment.TRAFFIC_MODE);
					GAnalytics.getInstance(MainActivity.this).sendView("/Map/Traffic");
				}

				// Attached only after its mode has been set for the new tab.
				fragmentTransaction.attach(mapFragment);
			}
		}
		else if(tabName.equalsIgnoreCase(getResources().getString(R.string.more)))
		{
			GAnalytics.getInstance(MainActivity.this).sendView("/More");
			if (moreFragment == null)
			{
				moreFragment = MoreFragment.newInstance();
				fragmentTransaction.add(R.id.container, moreFragment, "more_frag");		
			}
			else
			{
				fragmentTransaction.attach(moreFragment);
			}
		}
		else if(tabName.equalsIgnoreCase(getResources().getString(R.string.travel_times)))
		{
			GAnalytics.getInstance(MainActivity.this).sendView("/TravelTimes");			
			if (travelTimeFragment == null)
			{
				travelTimeFragment = TravelTimeFragment.newInstance();
				fragmentTransaction.add(R.id.container, travelTimeFragment, "travel_time_frag");
			}
			else
			{
				fragmentTransaction.attach(travelTimeFragment);
			}
		}
	}

	/**
	 * Clears both overlays without animation and, if the top back stack entry is named
	 * "image_frag", pops that one entry; other entries stay in place.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
		hideMenuDialogNoAnimation();
		hideMessageDialogNoAnimation();

		FragmentManager manager = getFragmentManager();
		int backStackCount = manager.getBackStackEntryCount();
		if(backStackCount > 0)
		{
			FragmentManager.BackStackEntry backEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
			if(backEntry.getName().equalsIgnoreCase("image_frag"))
			{
				manager.popBackStack();
			}
		}

		String tabName = tab.getText().toString();
		if(tabName.equalsIgnoreCase(getResources().getString(R.string.traffic)) || 
				tabName.equalsIgnoreCase(getResources().getString(R.string.forecast)) || 
					tabName.equalsIgnoreCase(getResources().getString(R.string.transit)) )
		{
			// Going from one map tab to another detaches the shared map fragment here, and
			// onTabSelected then reattaches it in the new mode.
			fragmentTransaction.detach(mapFragment);
		}
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

	/**
	 * Back first closes the menu, then the message view, and only when neither is tracked falls
	 * through to the default handling; true means the key was consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean retValue = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	if(menuView != null)
	    	{
	    		hideMenuDialog();
	    	}
	    	else if(detailView != null)
	    	{
	    		hideMessageDialog();
	    	}
	    	else
	    	{
	    		retValue = super.onKeyDown(keyCode, event);
	    	}
	    }    
	    else
	    {
        	retValue = super.onKeyDown(keyCode, event);
	    }
	    
	    return retValue;
	}
	
	/**
	 * Returns null before the first onStart and after onDestroy.
	 */
	public SpeechManager getSpeech()
	{
		return this.speechManager;
	}
	
	private void menuFadeInAnimation()
	{	
		// Slides the menu horizontally over 500 ms from one full width to a quarter width right of
		// its laid-out place; a 400 px menu moves from a 400 px offset to 100 px.
		Animation transAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.25f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnimation.setDuration(500);   
		menuView.setVisibility(View.VISIBLE);
		menuView.startAnimation(transAnimation);
	}

	private void menuFadeOutAnimation()
	{	
		// The reverse slide, a quarter width to one full width; the view is set invisible right
		// after the animation starts.
		Animation transAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.25f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnimation.setDuration(500);   
		menuView.startAnimation(transAnimation);
		menuView.setVisibility(View.INVISIBLE);
	}
    
	private void fadeOutAnimation()
	{
		// Fades the message out over 600 ms while it slides up by its own height over 750 ms; the
		// view is only made invisible here, and removing it is left to the callers.
		AnimationSet outSet = new AnimationSet(true);
		
		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(600);   
		outSet.addAnimation(fadeOutAnimation);
		
		Animation transAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		transAnimation.setDuration(750);   
		outSet.addAnimation(transAnimation);

		detailView.startAnimation(outSet);
		detailView.setVisibility(View.INVISIBLE);
	}
	
	private void fadeInAnimation()
	{
		// Fades the message in over 600 ms while it slides down over 750 ms from one height above
		// its place.
		AnimationSet set = new AnimationSet(true);
		
		Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeAnimation.setDuration(600);   
		set.addAnimation(fadeAnimation);
		
		Animation transAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnimation.setDuration(750);   
		set.addAnimation(transAnimation);

		detailView.setVisibility(View.VISIBLE);
		detailView.startAnimation(set);
	}
	
	@Override
	public void showMenuDialog(View view, int width) 
	{	
		// The menu is pinned to the right at the caller's width and full height;
		// onConfigurationChanged later replaces that width with the 75%-capped value.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT); 
		params.gravity = Gravity.RIGHT;
		
		FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
		frameLayout.addView(view, params);
		
		this.menuView = view;
		
		menuFadeInAnimation();
	}

	@Override
	public void showTextMessageDialog(View view, int width, int height) 
	{
		// The message is centered horizontally at the given size.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height); 
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
		frameLayout.addView(view, params);
				
		// An alpha of 225 out of 255 leaves the background slightly see-through; the view must
		// have a background.
		view.getBackground().setAlpha(225);	

		this.detailView = view;
		
		fadeInAnimation();
	}
	
	@Override
	public void showTextMessageDialog(View view) 
	{
		FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
		// Added with the container's default layout params instead of an explicit size.
		frameLayout.addView(view);
		view.getBackground().setAlpha(225);	
		
		this.detailView = view;
		
		fadeInAnimation();
	}
	
	
	
	@Override
	public void showImageMessageDialog(View view) 
	{
		//set onTouchListener for image
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				fadeOutAnimation();
				return true;
			}
		});
		
		FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
		frameLayout.addView(view);
		view.getBackground().setAlpha(225);	

		this.detailView = view;
		
		fadeInAnimation();
	}	

	@Override
	public boolean isMenuShowing() 
	{
		// False once the stop animation has made the view invisible, even while menuView is still
		// set.
		return (this.menuView != null && this.menuView.getVisibility() == View.VISIBLE);
	}

	@Override
	public boolean isMessageShowing() 
	{
		// False once the view is invisible, even while detailView is still set.
		return (this.detailView != null && this.detailView.getVisibility() == View.VISIBLE);
	}
	
	@Override
	public void hideMessageDialog()
	{
		if(this.detailView != null)
		{
			// The fade-out is started and the view is then removed and dropped at once, in the
			// same call.
			fadeOutAnimation();
			
			FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
			frameLayout.removeView(this.detailView);
			
			this.detailView = null;
		}
	}
	
	@Override
	public void hideMenuDialog() 
	{
		if(this.menuView != null)
		{
			menuFadeOutAnimation();
			FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
			frameLayout.removeView(this.menuView);
			this.menuView = null;
		}
	}
	
	/**
	 * Same removal as hideMessageDialog without the animation; used when tabs change.
	 */
	public void hideMessageDialogNoAnimation()
	{
		if(this.detailView != null)
		{
			FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
			frameLayout.removeView(this.detailView);
			
			this.detailView = null;
		}
	}
	
	public void hideMenuDialogNoAnimation() 
	{
		if(this.menuView != null)
		{
			FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.container);
			frameLayout.removeView(this.menuView);
			this.menuView = null;
		}
	}
	
	public void showProgressDialog(String message)
	{
		// Shown under tag "progress_dialog" with its text in the "message" argument; it is not
		// cancelable, so it stays until dismissProgressDialog finds it by that tag.
		ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialogFragment.setCancelable(false);
		dialogFragment.setArguments(args);
		dialogFragment.show(this.getFragmentManager(), "progress_dialog");
	}
	
	public void dismissProgressDialog()
	{
		ProgressDialogFragment progressFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress_dialog");
		// Does nothing when no dialog with that tag is present.
		if(progressFragment != null)
		{
			progressFragment.dismiss();
		}
	}
	
	public void showDialog(String message)
	{
		// Uses tag "alert_dialog", the tag that dismissDialog looks up.
		MyDialogFragment dialogFragment = new MyDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialogFragment.setArguments(args);
		dialogFragment.show(this.getFragmentManager(), "alert_dialog");
	}
	
	public void dismissDialog()
	{
		MyDialogFragment dialogFrag = (MyDialogFragment) getFragmentManager().findFragmentByTag("alert_dialog");
		if(dialogFrag != null)
		{		
			dialogFrag.dismiss();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Once connected, asks for high-accuracy updates about every 10 s and at most every 5 s,
		// delivered to onLocationChanged.
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(10 * 1000);
		locationRequest.setFastestInterval(5 * 1000);

		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int i) {
		
	}

	public void onDisconnected()
	{
		
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;

		// Passed on whenever the map fragment exists, whether it is currently attached or not.
		if (mapFragment != null)
		{
			mapFragment.onLocationUpdated(location);
		}
	}

	@Override
	public void sendJabber(String layerName, String title, String snippet, 
			String message, String ident, boolean force,
			LatLng point, String source, Location current) 
	{
		
		// Speech requests are dropped when there is no speech manager, before onStart or after
		// onDestroy.
		if(this.speechManager != null)
		{
			this.speechManager.speak(layerName, title, snippet, message, ident, force, point, source, current);
		}
	}

	@Override
	public int getTrackerXmlID() {
		// XML resource that configures the analytics tracker.
		return R.xml.tracker;
	}

	public void ClearPathReady() {
	}

}
