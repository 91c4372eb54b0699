/*
 * Polls registered data handlers and passes each fetched result back to them. startTimer runs one
 * check immediately on a new thread and then one every 30 seconds on a Timer. stopTimer cancels
 * both the task and the timer. Each check fetches every handler's data path with gzip, through
 * Download's cache when the handler is cacheable. It then delivers a DataEvent and records the
 * delivery time on that handler.
 */
package com.tortator.sandag.data;

import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.Response;
import com.tortator.sandag.connection.StringResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Data {

	private List<DataUpdateHandler> dataUpdateList = new ArrayList<DataUpdateHandler>();
	private Timer indexTimer;
	private TimerTask indexTask;

	public Data() {
		// Replaces the list already created by the field initialiser, so a new Data starts with no
		// handlers.
		dataUpdateList = new ArrayList<DataUpdateHandler>();
	}

	public void addDataUpdate(DataUpdateHandler duh) {
		dataUpdateList.add(duh);
	}

	/**
	 * Removes every handler at once; no single handler can be removed.
	 */
	public void removeDataUpdate() {
		dataUpdateList.clear();
	}

	public int getDataUpdateCount() {
		return dataUpdateList.size();
	}

	public void stopTimer() {
		if (indexTask != null) {
			indexTask.cancel();
			indexTask = null;
		}
		if (indexTimer != null) {
			indexTimer.cancel();
			indexTimer = null;
		}
	}

	public void startTimer() {
		indexTimer = new Timer("data update timer");
		indexTask = new TimerTask() {
			public void run() {
				checkDatasets(false);
			}
		};
		// The first timed run is 30 s after scheduling, which is why the extra thread below runs a
		// check straight away.
		indexTimer.schedule(indexTask, 30000L, 30000L);
		Thread t = new Thread() {
			public void run() {
				checkDatasets(false);
			}
		};
		t.start();
	}

	public void checkDatasets(boolean force) {
		for (int i = 0; i < dataUpdateList.size(); i++) {
			DataUpdateHandler overlayHandler = dataUpdateList.get(i);
			String location = overlayHandler.getDataPath();
			boolean cacheable = overlayHandler.isCached();
			// Used as a millisecond age limit by Download's cache.
			int timeout = overlayHandler.getTimeout();
			Response response;
			if (cacheable) {
				if (location != null) {
					response = Download.readCachedStreamToString(location, "gzip", timeout);
				} else {
					// A handler with no data path still receives an event, carrying the failure
					// sentinel.
					response = new StringResponse(null, -1, null);
				}
			} else {
				if (location != null) {
					response = Download.readStreamToString(location, "gzip");
				}else {
					response = new StringResponse(null, -1, null);
				}
			}

			// Handlers are called sequentially on the timer or startup thread, so a slow handler
			// delays all later ones.
			overlayHandler.actionUpdateEvent(new DataEvent(response));
			// Stamped after the handler returns, even when the response was a failure.
			overlayHandler.setLastUpdateTime(System.currentTimeMillis());
		}
	}

}
