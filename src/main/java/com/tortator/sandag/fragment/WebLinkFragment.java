package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortator.sandag.R;

/**
 * Shows the page of the "url" argument. Links are treated as in MoreFragment's two-panel mode:
 * only that exact address stays in the view.
 */
public class WebLinkFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.twitter_fragment, container, false);
		WebView webview = (WebView) rootView.findViewById(R.id.twitter_web);
		final String myUrl = getArguments().getString("url");

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// links other than the loaded page open in an external app
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)  {
				if(url.equals(myUrl))
					return false;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
		});
		webview.loadUrl(myUrl);

		return rootView;
	}
}
