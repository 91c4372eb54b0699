/*
 * Activity that shows the travel time layout and adds a new TravelTimeFragment to its container.
 */
package com.tortator.sandag.view;

import android.app.Activity;
import android.os.Bundle;

import com.tortator.sandag.R;
import com.tortator.sandag.fragment.TravelTimeFragment;

/**
 * Hosts {@link TravelTimeFragment}
 *
 */
public class TravelTimeView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.travel_time_view);
		
		// This must run after setContentView, so that the container view exists when the
		// transaction commits.
		getFragmentManager().beginTransaction()
			.add(R.id.travel_time_container, new TravelTimeFragment()).commit();
	}
}
