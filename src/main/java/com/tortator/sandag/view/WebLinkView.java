/*
 * Activity that shows the web link layout and passes the extras of the Intent that started it to a
 * new WebLinkFragment in its container.
 */
package com.tortator.sandag.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tortator.sandag.R;
import com.tortator.sandag.fragment.WebLinkFragment;

/**
 * Hosts {@link WebLinkFragment}
 *
 */
public class WebLinkView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.web_link_view);
		
		// getExtras returns null when the Intent has no extras, and the fragment then gets null
		// arguments.
		Bundle args = getIntent().getExtras();
		
		WebLinkFragment fragment = new WebLinkFragment();		
		fragment.setArguments(args);
		
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().add(R.id.web_container, fragment).commit();
	}
}
