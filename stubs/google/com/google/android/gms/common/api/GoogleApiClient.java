/*
 * Stand-in for Play services' GoogleApiClient: there is no services app to bind to, so connect()
 * completes by itself. As with the real client, onConnected runs later on the main looper, not
 * inside connect(); disconnect() ends the connection (and with it the location requests made
 * through this client).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/**
		 * Connecting cannot fail here, so the listener is never called.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(new ArrayList<ConnectionCallbacks>(callbacks));
		}
	}

	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;
	private boolean connected;

	private GoogleApiClient(List<ConnectionCallbacks> inCallbacks) {
		callbacks = inCallbacks;
	}

	public void connect() {
		if (connected || pending != null)
			return;
		pending = new Runnable() {
			public void run() {
				pending = null;
				connected = true;
				for (ConnectionCallbacks callback : callbacks)
					callback.onConnected(null);
			}
		};
		handler.post(pending);
	}

	public void disconnect() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
