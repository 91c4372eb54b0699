/*
 * Activity that only inflates and shows the sponsor_view layout when created, with no state or
 * logic of its own.
 */
package com.tortator.sandag.view;

import android.app.Activity;
import android.os.Bundle;

import com.tortator.sandag.R;

public class SponsorView extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.sponsor_view);
	    
	}
	
}
