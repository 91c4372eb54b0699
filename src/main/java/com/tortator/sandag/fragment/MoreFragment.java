/*
 * Builds a sectioned menu list and sends each tap either into an in-place detail pane or to a
 * separate screen or outside app. onCreateView turns single-key title maps into header and item
 * rows. It stacks them, section by section, as SimpleAdapters in one MergeAdapter and ends the
 * list with a sponsor logo grid. The click listener reads the tapped row's title and dispatches by
 * comparing it, ignoring case, with the same literal or resource strings used to build the rows.
 * If the inflated layout has a detail container, twoPanel is set and most entries fill that
 * container; otherwise they start their own activities. MyStartActivity and setWebView are shared
 * helpers for launching intents that may have no handler and for setting up embedded web pages.
 */
package com.tortator.sandag.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tortator.iterislibrary.clearpath.ClearpathSettingsActivity;
import com.tortator.iterislibrary.widget.mergeadapter.MergeAdapter;
import com.tortator.sandag.R;
import com.tortator.sandag.view.AboutView;
import com.tortator.sandag.view.DisclaimerView;
import com.tortator.sandag.view.LegendView;
import com.tortator.sandag.view.LicenseInfoView;
import com.tortator.sandag.view.PartnerImageAdapter;
import com.tortator.sandag.view.PastAlertActivity;
import com.tortator.sandag.view.TwitterView;
import com.tortator.sandag.view.WebLinkView;
import com.tortator.sandag.widget.HeightAdjustingGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment keeps the host activity, the layout mode and the menu list as fields, and all three
 * are reassigned on each onCreateView, so they always describe the most recently built view.
 */
@SuppressWarnings("deprecation")
public class MoreFragment extends Fragment {
	
	/**
	 * Map key holding each row's display text. Every adapter binds it to R.id.title, and the click
	 * dispatch reads it back, so a row's text is also its dispatch key.
	 */
	private static final String TITLE = "title";
	/**
	 * Key for drawable resource ids in the legend rows. The values are Integers, which
	 * SimpleAdapter binds to an ImageView as an image resource.
	 */
	private static final String IMAGE = "image";
	/**
	 * Key for a row's secondary text. It is only shown where an adapter's from-array lists it, as
	 * the last legend group's adapter does.
	 */
	private static final String DESC = "desc";
	
	/**
	 * Captured in onCreateView. It is used as the Intent context for the alert screens and as the
	 * argument for reading the license text.
	 */
	private Activity context;
	/**
	 * This is set from the layout inflated in each onCreateView.
	 */
	private boolean twoPanel = false;
	/**
	 * Kept as a field because the click listener reads the tapped row from it with
	 * getItemAtPosition.
	 */
	private ListView listView;
	
	/**
	 * Returns a plain instance with no arguments; everything the fragment shows is built later in
	 * onCreateView.
	 */
	public static final MoreFragment newInstance() {
		MoreFragment moreFrag = new MoreFragment();
		return moreFrag;
	}
	
	/**
	 * Rebuilds the whole menu on every call: inflate, detect one or two panels, fill the
	 * MergeAdapter in display order, then attach the click dispatcher. The lint suppression covers
	 * the inflations with a null parent used for views that are attached later by hand.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		// The retained instance survives a configuration change with its fields, but the view is
		// still recreated, so this method runs again and must reset any state it derives.
		setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.more_fragment, container, false);
		// Reset first because a retained instance may carry true from a previous two-panel layout,
		// and the new layout may lack the detail container.
		twoPanel = false;
		// The mode comes only from which layout resource was inflated: if it contains more_detail,
		// taps fill that pane instead of starting activities.
		if (rootView.findViewById(R.id.more_detail) != null) {
			twoPanel = true;
		}
		
		listView = (ListView) rootView.findViewById(R.id.more_list);
		// Each section adds a one-row header adapter and then an item adapter, so the order of the
		// addAdapter calls below is the order shown on screen.
		MergeAdapter mergeAdapter = new MergeAdapter();
		
// build notifications
		List<Map<String, String>> notificationHeaders = new ArrayList<Map<String, String>>();
		Map<String, String> notificationHeader = new HashMap<String, String>();
		notificationHeader.put(TITLE, getString(R.string.notifications));
		notificationHeaders.add(notificationHeader);
		// Header rows use list_header and item rows use list_more_item. Headers still reach the
		// click listener, but most header titles match no branch, so tapping them does nothing.
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), notificationHeaders, R.layout.list_header,
				new String[] { TITLE }, new int[] { R.id.title }));
		
		List<Map<String, String>> notificationsItems = new ArrayList<Map<String, String>>();
		Map<String, String> notification = new HashMap<String, String>();
		// Alert rows use resource strings; the dispatcher compares against the same resources, so
		// the comparison holds in any locale.
		notification.put(TITLE, getString(R.string.set_up_new_alert));
		notificationsItems.add(notification);
		Map<String, String> notification2 = new HashMap<String, String>();
		notification2.put(TITLE, getString(R.string.view_past_notifications));
		notificationsItems.add(notification2);
		
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), notificationsItems, R.layout.list_more_item,
				new String[] { TITLE }, new int[] { R.id.title }));
// twitter begin ------------------------
		List<Map<String, String>> twitterHeaders = new ArrayList<Map<String, String>>();
		Map<String, String> twitterHeader = new HashMap<String, String>();
		// This header title is a literal, and no branch tests for it, so taps on it are ignored.
		twitterHeader.put(TITLE, "Twitter");
		twitterHeaders.add(twitterHeader);
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), twitterHeaders, R.layout.list_header,
				new String[] { TITLE }, new int[] { R.id.title }));
		
		List<Map<String, String>> twitterItems = new ArrayList<Map<String, String>>();
		Map<String, String> twitter = new HashMap<String, String>();
		// Handle titles are literals that must match the literal lists in both dispatch branches
		// exactly (ignoring case). The two-panel branch also drops the leading character to form
		// the account path, so renaming a row means changing all three places.
		twitter.put(TITLE, "@511sd");
		twitterItems.add(twitter);
		Map<String, String> twitter2 = new HashMap<String, String>();
		twitter2.put(TITLE, "@SDCaltrans");
		twitterItems.add(twitter2);
		Map<String, String> twitter3 = new HashMap<String, String>();
		twitter3.put(TITLE, "@sdmts");
		twitterItems.add(twitter3);
		Map<String, String> twitter4 = new HashMap<String, String>();
		twitter4.put(TITLE, "@GoNCTD");
		twitterItems.add(twitter4);
		Map<String, String> twitter5 = new HashMap<String, String>();
		twitter5.put(TITLE, "@SANDAG");
		twitterItems.add(twitter5);
		Map<String, String> twitter6 = new HashMap<String, String>();
		twitter6.put(TITLE, "@iCommuteSD");
		twitterItems.add(twitter6);
		
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), twitterItems, R.layout.list_more_item,
				new String[] { TITLE }, new int[] { R.id.title }));
		
// twitter end ------------------------

// Road information begin ------------------------
		List<Map<String, String>> informations = new ArrayList<Map<String, String>>();
		Map<String, String> informationHeader = new HashMap<String, String>();
		informationHeader.put(TITLE, getString(R.string.information_511));
		informations.add(informationHeader);
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), informations, R.layout.list_header,
				new String[] { TITLE }, new int[] { R.id.title }));
		
		List<Map<String, String>> informationItems = new ArrayList<Map<String, String>>();
		Map<String, String> link1 = new HashMap<String, String>();
		// These titles are dispatch keys too. Each must appear in the two-panel title-to-address
		// chain and in its own single-panel branch, or a tap on it does nothing.
		link1.put(TITLE, "Carpool");
		informationItems.add(link1);
		Map<String, String> link2 = new HashMap<String, String>();
		link2.put(TITLE, "Vanpool");
		informationItems.add(link2);
		Map<String, String> link3 = new HashMap<String, String>();
		link3.put(TITLE, "FasTrak");
		informationItems.add(link3);
		Map<String, String> link4 = new HashMap<String, String>();
		link4.put(TITLE, "Free Roadside Assistance");
		informationItems.add(link4);
		Map<String, String> link6 = new HashMap<String, String>();
		link6.put(TITLE, "Transit");
		informationItems.add(link6);
		Map<String, String> link7 = new HashMap<String, String>();
		link7.put(TITLE, "Compass Card");
		informationItems.add(link7);
		Map<String, String> link8 = new HashMap<String, String>();
		link8.put(TITLE, "Bike to Work");
		informationItems.add(link8);
		Map<String, String> link9 = new HashMap<String, String>();
		link9.put(TITLE, "Walk, Ride, and Roll to School");
		informationItems.add(link9);
		
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), informationItems, R.layout.list_more_item,
				new String[] { TITLE }, new int[] { R.id.title }));

// Road information end ------------------------
		
// Feedback begin ------------------------	
		List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
		Map<String, String> feedback = new HashMap<String, String>();
		feedback.put(TITLE, getString(R.string.feedback));
		feedbacks.add(feedback);
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), feedbacks, R.layout.list_header,
				new String[] { TITLE }, new int[] { R.id.title }));
		
		
		List<Map<String, String>> feedbacksItems = new ArrayList<Map<String, String>>();
		Map<String, String> rateThisApp = new HashMap<String, String>();
		// Single row; its tap opens a store page through an ACTION_VIEW intent instead of any
		// in-app view.
		rateThisApp.put(TITLE, getString(R.string.rate_this_app));
		feedbacksItems.add(rateThisApp);
		
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), feedbacksItems, R.layout.list_more_item,
				new String[] { TITLE }, new int[] { R.id.title }));
// Feedback end ------------------------	
		
// About begin ------------------------
		List<Map<String, String>> abouts = new ArrayList<Map<String, String>>();
		Map<String, String> about = new HashMap<String, String>();
		// This header uses the same about string as the last item of the section, so a tap on the
		// header reaches the same branch as that item.
		about.put(TITLE, getString(R.string.about));
		abouts.add(about);
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), abouts, R.layout.list_header,
				new String[] { TITLE }, new int[] { R.id.title }));
		
		List<Map<String, String>> aboutItems = new ArrayList<Map<String, String>>();
		Map<String, String> mapLegend = new HashMap<String, String>();
		mapLegend.put(TITLE, getString(R.string.map_legend));
		aboutItems.add(mapLegend);
		Map<String, String> legal = new HashMap<String, String>();
		legal.put(TITLE, getString(R.string.disclaimer));
		aboutItems.add(legal);
		Map<String, String> licenseInfo = new HashMap<String, String>();
		licenseInfo.put(TITLE, getString(R.string.license_info));
		aboutItems.add(licenseInfo);
		Map<String, String> aboutItem = new HashMap<String, String>();
		aboutItem.put(TITLE, getString(R.string.about));
		aboutItems.add(aboutItem);
		
		mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), aboutItems, R.layout.list_more_item,
				new String[] { TITLE }, new int[] { R.id.title }));
		
// About end ------------------------

// sponsor logo begin ------------------------
		View gridViewParent = inflater.inflate(R.layout.sponsor_view_new ,null);
		HeightAdjustingGridView gridView = (HeightAdjustingGridView) gridViewParent.findViewById(R.id.gridView1);
		gridView.setExpanded(true);
		gridView.setAdapter(new PartnerImageAdapter(getActivity()));
		mergeAdapter.addView(gridViewParent);
// sponsor logo end ------------------------
		listView.setAdapter(mergeAdapter);
		listView.setFocusable(true);
	
		// Each mode is one if/else chain in which the first matching title wins; a title that
		// matches no test falls through silently.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Relies on every row adapter being backed by maps keyed by TITLE; the title
				// string is all the dispatcher ever looks at.
				Map<String, String> item = (Map<String, String>) listView.getItemAtPosition(position);
				if (twoPanel) {
					// Looked up through the activity rather than rootView, so it finds the detail
					// pane wherever the activity's hierarchy holds it. Each branch below clears it
					// with removeAllViews before adding new content, so only one detail view is
					// shown at a time.
					RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.more_detail);
					
					if (item.get(TITLE).equalsIgnoreCase(getString(R.string.disclaimer))) {
						layout.removeAllViews();
						
						View disclaimerView = inflater.inflate(R.layout.disclaimer_fragment, null, false);
						TextView privacyPolicyView = (TextView) disclaimerView.findViewById(R.id.privacy_policy_link);
						// The anchor text is built with Html.fromHtml, but the document is opened
						// by the touch listener below rather than by a link movement method.
						privacyPolicyView.setText(Html.fromHtml("<a href=http://www.regional-agency.example/uploads/publicationid/publicationid_1590_13064.pdf>" + getString(R.string.privacy_policy) + "</a>"));
						
						// open the privacy policy pdf on touch
		      privacyPolicyView.setOnTouchListener(new OnTouchListener()
		      {

		          @Override
		          public boolean onTouch(View v, MotionEvent event)
		          {
		              // Only the press is handled: it starts an ACTION_VIEW of the document
		              // address and returns true to consume the event. Moves and releases return
		              // false and pass through.
		              if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                  String pdf = "http://www.regional-agency.example/uploads/publicationid/publicationid_1590_13064.pdf";
		         		String googleViewUrl = "http://docs.google.com/gview?embedded=true&url=" + pdf;

		         		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
				    	startActivity(webIntent);		                  
		                  
		                  return true;                   
		              }

		          return false;
		          }
		      });
						
						// MATCH_PARENT params make the inflated content fill the detail pane; the
						// map legend, license and About branches pass the same params.
						layout.addView(disclaimerView, new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.license_info))) {
						layout.removeAllViews();
						
						// This local rootView shadows the method's variable; the view returned by
						// onCreateView is unaffected.
						View rootView = inflater.inflate(R.layout.license_info_fragment, null, false);
						TextView licenseTextView = (TextView) rootView.findViewById(R.id.license_text);
						// getOpenSourceSoftwareLicenseInfo returns license info as a string
						String licenseText = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(context);
						licenseTextView.setText(licenseText);

						// Black text on white is set explicitly, and ScrollingMovementMethod lets
						// the TextView scroll its own long text without a ScrollView.
						licenseTextView.setTextColor(Color.BLACK);
						licenseTextView.setBackgroundColor(Color.WHITE);
						licenseTextView.setMovementMethod(new ScrollingMovementMethod());
						
						layout.addView(rootView, new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.map_legend))) {
						layout.removeAllViews();
						
						View legendView = inflater.inflate(R.layout.legend_fragment, null, false);
						// The local listView and mergeAdapter shadow the menu's, so the setAdapter
						// call below fills the legend list and leaves the main menu alone.
						ListView listView = (ListView) legendView.findViewById(R.id.legendView);
						MergeAdapter mergeAdapter = new MergeAdapter();
						
						List<Map<String, String>> mapControlsHeaders = new ArrayList<Map<String, String>>();
						Map<String, String> mapControlHeader = new HashMap<String, String>();
						mapControlHeader.put(TITLE, getString(R.string.map_controls));
						mapControlsHeaders.add(mapControlHeader);
						mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), mapControlsHeaders, R.layout.list_header,
								new String[] { TITLE }, new int[] { R.id.title }));
						
						// Values are Objects so a single map can hold a String title and an
						// Integer drawable id for SimpleAdapter to bind.
						List<Map<String, Object>> mapControlsItems = new ArrayList<Map<String, Object>>();
						Map<String, Object> settingsItem = new HashMap<String, Object>();
						settingsItem.put(TITLE, getString(R.string.settings_content_desc));
						settingsItem.put(IMAGE, R.drawable.settings);
						mapControlsItems.add(settingsItem);
						Map<String, Object> followItem = new HashMap<String, Object>();
						followItem.put(TITLE, getString(R.string.follow_me));
						// DESC is stored here, but this group's adapter binds only TITLE and
						// IMAGE, so it is never shown.
						followItem.put(DESC, "");
						followItem.put(IMAGE, R.drawable.follow_location);
						mapControlsItems.add(followItem);
						
						mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), mapControlsItems, R.layout.list_image,
								new String[] { TITLE, IMAGE }, new int[] { R.id.title, R.id.image }));
						
						List<Map<String, String>> trafficHeaders = new ArrayList<Map<String, String>>();
						Map<String, String> trafficHeader = new HashMap<String, String>();
						trafficHeader.put(TITLE, getString(R.string.traffic_legend));
						trafficHeaders.add(trafficHeader);
						mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), trafficHeaders, R.layout.list_header,
								new String[] { TITLE }, new int[] { R.id.title }));
						
						List<Map<String, Object>> trafficItems = new ArrayList<Map<String, Object>>();
						Map<String, Object> trafficItem1 = new HashMap<String, Object>();
						trafficItem1.put(TITLE, getString(R.string.no_congestion));
						trafficItem1.put(IMAGE, R.drawable.level1);
						trafficItems.add(trafficItem1);
						Map<String, Object> trafficItem4 = new HashMap<String, Object>();
						trafficItem4.put(TITLE, getString(R.string.moderate_congestion));
						trafficItem4.put(IMAGE, R.drawable.level4);
						trafficItems.add(trafficItem4);
						Map<String, Object> trafficItem7 = new HashMap<String, Object>();
						trafficItem7.put(TITLE, getString(R.string.heavy_congestion));
						trafficItem7.put(IMAGE, R.drawable.level7);
						trafficItems.add(trafficItem7);
						
						// Traffic rows use their own list_traffic layout but bind the same two
						// keys as the map-control rows.
						mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), trafficItems, R.layout.list_traffic,
								new String[] { TITLE, IMAGE }, new int[] { R.id.title, R.id.image }));
						
						List<Map<String, String>> mapHeaders = new ArrayList<Map<String, String>>();
						Map<String, String> mapHeader = new HashMap<String, String>();
						mapHeader.put(TITLE, getString(R.string.map_icons));
						mapHeaders.add(mapHeader);
						mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), mapHeaders, R.layout.list_header,
								new String[] { TITLE }, new int[] { R.id.title }));
						
						List<Map<String, Object>> mapItems = new ArrayList<Map<String, Object>>();
						Map<String, Object> transitStop = new HashMap<String, Object>();
						transitStop.put(TITLE, getString(R.string.transit_stop));
						transitStop.put(DESC, "");
						transitStop.put(IMAGE, R.drawable.transit);
						mapItems.add(transitStop);
						Map<String, Object> camera = new HashMap<String, Object>();
						camera.put(TITLE, getString(R.string.camera));
						camera.put(DESC, getString(R.string.caltrans_camera));
						camera.put(IMAGE, R.drawable.camera);
						mapItems.add(camera);
						Map<String, Object> construction = new HashMap<String, Object>();
						construction.put(TITLE, getString(R.string.construction));
						construction.put(DESC, getString(R.string.icms_reported_construction));
						construction.put(IMAGE, R.drawable.road_work);
						mapItems.add(construction);
						Map<String, Object> incident = new HashMap<String, Object>();
						incident.put(TITLE, getString(R.string.incident));
						incident.put(DESC, getString(R.string.icms_reported_incident));
						incident.put(IMAGE, R.drawable.incidentlight);
						mapItems.add(incident);
						Map<String, Object> toll = new HashMap<String, Object>();
						toll.put(TITLE, getString(R.string.toll));
						toll.put(DESC, getString(R.string.icms_toll_info));
						toll.put(IMAGE, R.drawable.toll);
						mapItems.add(toll);
						
						// Only this group binds all three keys, filling R.id.desc with the source
						// text; the transit stop's empty DESC leaves that line blank.
						mergeAdapter.addAdapter(new SimpleAdapter(getActivity(), mapItems, R.layout.list_image,
								new String[] { TITLE, DESC, IMAGE }, new int[] { R.id.title, R.id.desc, R.id.image }));
						
						listView.setAdapter(mergeAdapter);
						
						layout.addView(legendView, new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					} else if (item.get(TITLE).equalsIgnoreCase("@SDCaltrans")
							|| item.get(TITLE).equalsIgnoreCase("@sdmts")
							|| item.get(TITLE).equalsIgnoreCase("@GoNCTD")
							|| item.get(TITLE).equalsIgnoreCase("@SANDAG")
							|| item.get(TITLE).equalsIgnoreCase("@511sd")
							|| item.get(TITLE).equalsIgnoreCase("@iCommuteSD")) {
						layout.removeAllViews();
						
						View twitterView = inflater.inflate(R.layout.twitter_fragment, null, false);
						// Declared final so the WebViewClient below can capture it.
						final WebView webview = (WebView) twitterView.findViewById(R.id.twitter_web);
						
						// strip the leading '@' to get the account name
						String twitterName = item.get(TITLE).substring(1, item.get(TITLE).length());
						// myUrl is the account page used for the in-view navigation check.
						// myOtherUrl adds a query parameter and is what actually loads. For a
						// handle like @sdmts, a later navigation whose address contains the base
						// address plus sdmts stays in the WebView; any other address is sent out
						// as an ACTION_VIEW intent.
						String myUrl = "https://mobile.twitter.com/" + twitterName;
						String myOtherUrl = "https://mobile.twitter.com/" + twitterName + "?skip_interstitial=true";
						// JavaScript and DOM storage are turned on the same way setWebView turns
						// them on for the information pages.
						webview.getSettings().setJavaScriptEnabled(true);
						webview.getSettings().setDomStorageEnabled(true);
						// links outside the account page open in an external app
						webview.setWebViewClient(new WebViewClient()
						{
							@Override
						    public boolean shouldOverrideUrlLoading(WebView view, String url)  {
						    	if(url.contains(myUrl))
						    		return false;
						        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						        // Returns true whether or not an app took the intent, so the
						        // WebView never loads the outside address itself.
						        MyStartActivity(intent);
						        return true;
						    }
						});
						// Load the url into the webview
						webview.loadUrl(myOtherUrl);
						
						// Added without explicit params, so the RelativeLayout's defaults apply
						// instead of the MATCH_PARENT used in the other branches.
						layout.addView(twitterView);
					} else if (item.get(TITLE).equalsIgnoreCase("Carpool")
							   || item.get(TITLE).equalsIgnoreCase("Vanpool")
						       || item.get(TITLE).equalsIgnoreCase("FasTrak")
						       || item.get(TITLE).equalsIgnoreCase("Free Roadside Assistance")
						       || item.get(TITLE).equalsIgnoreCase("Call Box Program") // unused
						       || item.get(TITLE).equalsIgnoreCase("Transit")
						       || item.get(TITLE).equalsIgnoreCase("Compass Card")
						       || item.get(TITLE).equalsIgnoreCase("Bike to Work")
						       || item.get(TITLE).equalsIgnoreCase("Transit Pass/FasTrak Sweepstakes")
						       || item.get(TITLE).equalsIgnoreCase("Walk, Ride, and Roll to School")) {
						layout.removeAllViews();
						
						// The information pages reuse the handles' layout only for its WebView;
						// the inner chain maps each title to its page address.
						View layoutView = inflater.inflate(R.layout.twitter_fragment, null, false);
						WebView webView = (WebView) layoutView.findViewById(R.id.twitter_web);
						String url = "";
						
						if(item.get(TITLE).equalsIgnoreCase("Carpool"))
							url = "http://commute-program.example/mobile/m_carpool";
						else if(item.get(TITLE).equalsIgnoreCase("Vanpool"))
							url = "http://commute-program.example/mobile/m_vanpool";
						else if(item.get(TITLE).equalsIgnoreCase("FasTrak"))
							url = "http://commute-program.example/mobile/m_fastrak";
						else if(item.get(TITLE).equalsIgnoreCase("Free Roadside Assistance"))
							url = "http://commute-program.example/mobile/m_aid";
						else if(item.get(TITLE).equalsIgnoreCase("Transit"))
							url = "http://commute-program.example/mobile/m_transit";
						else if(item.get(TITLE).equalsIgnoreCase("Compass Card"))
							url = "http://commute-program.example/mobile/m_compasscard";
						else if(item.get(TITLE).equalsIgnoreCase("Bike to Work"))
							url = "http://commute-program.example/mobile/m_biketowork";
						else if(item.get(TITLE).equalsIgnoreCase("Walk, Ride, and Roll to School"))
							url = "http://commute-program.example/mobile/m_schoolpool";
						else if(item.get(TITLE).equalsIgnoreCase("Transit Pass/FasTrak Sweepstakes"))	
							url = "http://commute-program.example/i15incentive.aspx";
						// Unlike the handles branch, setWebView keeps only an exact match of the
						// loaded address inside the WebView.
						setWebView(MoreFragment.this, webView, url);
						
						layout.addView(layoutView);
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.about))) {
						layout.removeAllViews();
						
						View aboutView = inflater.inflate(R.layout.about_fragment, null, false);
						
						TextView androidVersion = (TextView) aboutView.findViewById(R.id.android_version_text);
						// The platform release string comes from Build.VERSION.RELEASE, so the
						// device and not the app supplies it.
						androidVersion.setText(getString(R.string.android_version) + ": " + Build.VERSION.RELEASE);
						
						TextView appVersion = (TextView) aboutView.findViewById(R.id.app_version_text);
						try {
							PackageManager manager = getActivity().getPackageManager();
							// The version name is read from this app's own package entry; the
							// catch shows the unknown string instead of failing when that lookup
							// throws.
							PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
							appVersion.setText(getString(R.string.application_version) + ": " + info.versionName);
						} catch (NameNotFoundException e) {
							appVersion.setText(getString(R.string.application_version) + ": " + getString(R.string.unknown));
						}
						
						layout.addView(aboutView, new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.rate_this_app))) {
						 // In two-panel mode only the web store page is tried; MyStartActivity
						 // swallows a missing handler, so with no browser the tap simply does
						 // nothing.
						 Intent my_intent = new Intent(Intent.ACTION_VIEW);
						 my_intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tortator.sandag"));

						 if(!MyStartActivity(my_intent)){;
						 }
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.set_up_new_alert))) {
						// Both alert entries start full activities in either mode, using the
						// context captured in onCreateView.
						Intent clearPathSettingsIntent = new Intent(context, ClearpathSettingsActivity.class);
						startActivity(clearPathSettingsIntent);
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.view_past_notifications))) { 
						Intent pastAlertIntent = new Intent(context, PastAlertActivity.class);
						startActivity(pastAlertIntent);
					} 
						
				} else {
					// Single-panel mode maps each entry to its own activity; the detail content is
					// built there instead of here.
					if (item.get(TITLE).equalsIgnoreCase(getString(R.string.disclaimer))) {
						Intent disclaimerIntent = new Intent(getActivity(), DisclaimerView.class);
						startActivity(disclaimerIntent);
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.license_info))) {
						Intent licenseInfoIntent = new Intent(getActivity(), LicenseInfoView.class);
						startActivity(licenseInfoIntent);
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.map_legend))) {
						Intent legendIntent = new Intent(getActivity(), LegendView.class);
						startActivity(legendIntent);
					}  else if (item.get(TITLE).equalsIgnoreCase("@SDCaltrans")
							|| item.get(TITLE).equalsIgnoreCase("@sdmts")
							|| item.get(TITLE).equalsIgnoreCase("@GoNCTD")
							|| item.get(TITLE).equalsIgnoreCase("@SANDAG")
							|| item.get(TITLE).equalsIgnoreCase("@511sd")
							|| item.get(TITLE).equalsIgnoreCase("@iCommuteSD")) {
							Intent twitterIntent = new Intent(getActivity(), TwitterView.class);
							// The handle is passed with its leading character intact under the
							// twitter extra; TwitterView receives the title as shown in the list.
							twitterIntent.putExtra("twitter", item.get(TITLE));
							startActivity(twitterIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Carpool")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						// Each web link passes its page address under the url extra to
						// WebLinkView, which shows the same pages the two-panel chain loads.
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_carpool");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Vanpool")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_vanpool");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("FasTrak")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_fastrak");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Free Roadside Assistance")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_aid");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Transit Pass/FasTrak Sweepstakes")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/i15incentive.aspx");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Transit")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_transit");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Compass Card")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_compasscard");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Bike to Work")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_biketowork");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase("Walk, Ride, and Roll to School")) {
						Intent webLinkIntent = new Intent(getActivity(), WebLinkView.class);
						webLinkIntent.putExtra("url", "http://commute-program.example/mobile/m_schoolpool");
						startActivity(webLinkIntent);
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.about))) {
						Intent aboutIntent = new Intent(getActivity(), AboutView.class);
						startActivity(aboutIntent);
						 
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.rate_this_app))) {
						 Intent my_intent = new Intent(Intent.ACTION_VIEW);
						 // The market: scheme is tried first so an installed store app opens
						 // directly. If nothing handles it, the same intent is retried with the
						 // web store address.
						 my_intent.setData(Uri.parse("market://details?id=com.tortator.sandag"));
						 if(!MyStartActivity(my_intent)){
							 my_intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tortator.sandag"));
							 if(!MyStartActivity(my_intent)){
							 }
						 }
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.set_up_new_alert))) {
						Intent clearPathSettingsIntent = new Intent(context, ClearpathSettingsActivity.class);
						startActivity(clearPathSettingsIntent);
					} else if (item.get(TITLE).equalsIgnoreCase(getString(R.string.view_past_notifications))) { 
						Intent pastAlertIntent = new Intent(context, PastAlertActivity.class);
						startActivity(pastAlertIntent);
					} 
				}
			}
		});
		
		
		
		
		return rootView;
	}
	
    /**
     * Wraps startActivity so a missing handler becomes a false return instead of an
     * ActivityNotFoundException. Any other exception still propagates.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try
            {
            startActivity(aIntent);
            return true;
            }
        catch (ActivityNotFoundException e)
            {
            return false;
            }
    }	
	
	/**
	 * Static so it can serve any fragment: the fragment is needed only to start outside
	 * activities. The page at myUrl loads with JavaScript and DOM storage enabled.
	 */
	static void setWebView(final Fragment fragment, final WebView webview, final String myUrl) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// links other than the loaded page open in an external app
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)  {
		    	// Only the exact loaded address stays in the WebView. Any other address, even
		    	// another page on the same site, is handed to an ACTION_VIEW intent.
		    	if(url.equals(myUrl))
		    		return false;
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        try {
		        	fragment.startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	// no app handles this link
		        }
		        // Returning true cancels the WebView's own load even when no app could open the
		        // link, so the current page stays visible.
		        return true;
		    }
		});
		// Load the url into the webview
		webview.loadUrl(myUrl);
	}
}
