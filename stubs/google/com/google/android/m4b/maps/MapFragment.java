/*
 * Stand-in for the Maps SDK's MapFragment: holds a GoogleMap stand-in from its creation on (so
 * getMap() is never null) and shows a plain coloured view in the map's place; no rendering.
 */
package com.google.android.m4b.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xffe8e4d8);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
