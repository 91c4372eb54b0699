package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tortator.sandag.R;

/**
 * Shows the page of the "url" argument. Links are treated as in MoreFragment's two-panel mode:
 * only that exact address stays in the view.
 */
public class WebLinkFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.twitter_fragment, container, false);
		MoreFragment.setWebView(this, (WebView) rootView.findViewById(R.id.twitter_web), getArguments().getString("url"));
		return rootView;
	}
}
