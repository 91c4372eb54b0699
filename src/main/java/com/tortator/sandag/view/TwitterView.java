package com.tortator.sandag.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortator.sandag.R;

/**
 * Shows the mobile page of the account in the "twitter" extra, which keeps its leading '@'.
 * Links are treated as in MoreFragment's two-panel mode.
 */
public class TwitterView extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.twitter_view);
	    WebView webview = (WebView) findViewById(R.id.twitter_web);

	    // strip the leading '@' to get the account name
	    String twitterName = getIntent().getStringExtra("twitter").substring(1);
	    final String myUrl = "https://mobile.twitter.com/" + twitterName;
	    String myOtherUrl = myUrl + "?skip_interstitial=true";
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
	    		try {
	    			startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			// no app handles this link
	    		}
	    		return true;
	    	}
	    });
	    webview.loadUrl(myOtherUrl);
	}
	
}
