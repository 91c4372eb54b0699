/*
 * Stand-in for Play services' GoogleCloudMessaging. register(senderId) hands back this install's
 * token for the sender: a random install id, kept in the app's private preferences, joined to the
 * sender id, so the same install and sender get the same token again. Pushes reach the app as the
 * GCM host sends them: the com.google.android.c2dm.intent.RECEIVE broadcast with the message as
 * extras; getMessageType reads its "message_type" extra, which normal messages leave out.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREFS = "gcm_stand_in";
	private static final String INSTALL_ID = "install_id";

	private final Context context;

	private GoogleCloudMessaging(Context inContext) {
		context = inContext;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The token is senderId + ":" + install id. Called off the main thread, as the real call blocks.
	 */
	public String register(String senderId) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String installId = prefs.getString(INSTALL_ID, null);
			if (installId == null) {
				installId = UUID.randomUUID().toString();
				prefs.edit().putString(INSTALL_ID, installId).commit();
			}
			return senderId + ":" + installId;
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
