/*
 * Fills the about_view layout with the platform release and this package's versionName, each after
 * its label, and shows the unknown string in place of the app version when the package lookup
 * fails.
 */
package com.tortator.sandag.view;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.tortator.sandag.R;

/**
 * Shows the Android version and the app version, as MoreFragment fills about_fragment in
 * two-panel mode.
 */
public class AboutView extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.about_view);

	    TextView androidVersion = (TextView) findViewById(R.id.android_version_text);
	    androidVersion.setText(getString(R.string.android_version) + ": " + Build.VERSION.RELEASE);

	    TextView appVersion = (TextView) findViewById(R.id.app_version_text);
	    try {
	    	// Flag 0 asks for no extra package data; versionName comes with the basic info.
	    	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	appVersion.setText(getString(R.string.application_version) + ": " + info.versionName);
	    } catch (NameNotFoundException e) {
	    	appVersion.setText(getString(R.string.application_version) + ": " + getString(R.string.unknown));
	    }
	}
	
}
