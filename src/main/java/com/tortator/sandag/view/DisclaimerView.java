/*
 * Activity that only inflates and shows the disclaimer_view layout when created, with no state or
 * logic of its own.
 */
package com.tortator.sandag.view;

import android.app.Activity;
import android.os.Bundle;

import com.tortator.sandag.R;

public class DisclaimerView extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.disclaimer_view);
	}
	
}
