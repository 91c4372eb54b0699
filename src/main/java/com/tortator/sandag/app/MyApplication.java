/*
 * Application subclass whose startup only runs the framework's default initialisation.
 */
package com.tortator.sandag.app;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
