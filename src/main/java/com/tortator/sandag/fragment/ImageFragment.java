/*
 * Shows one camera image with its title and capture time, downloading the bitmap on an AsyncTask
 * and fetching it again every five minutes while the fragment is started. newInstance packs the
 * camera's title, time and URL into the arguments, and onCreate reads them back and starts the
 * first download behind a loading dialog. FetchData stores the bitmap in the image field, then
 * onPostExecute hides the dialog and calls updateView. onStart and onStop create and tear down the
 * refresh Timer, and the host activity must implement PopupDialog because it is cast to it.
 */
package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortator.sandag.R;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.ImageResponse;
import com.tortator.sandag.view.PopupDialog;
import com.tortator.sandag.widget.ZoomView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ImageFragment extends Fragment {

	private ZoomView imageView;

	private String title;
	private long time;
	private String url;
	private Bitmap image;

	private Timer timer;
	private TimerTask updateTimer;

	/**
	 * Task to download the image...
	 */
	private AsyncTask<Void, Void, Boolean> task;	

	/**
	 * The keys written here must match the ones onCreate reads; time is passed on as the
	 * millisecond value later given to Date.
	 */
	public static final ImageFragment newInstance(CameraFragment.CameraData cameraData) {
		ImageFragment cameraFrag = new ImageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", cameraData.getTitle());
		bundle.putLong("time", cameraData.getTime());
		bundle.putString("url", cameraData.getUrl());
		cameraFrag.setArguments(bundle);
		return cameraFrag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceBundle) {
		View rootView = inflater.inflate(R.layout.image_fragment, container, false);
		imageView = (ZoomView) rootView.findViewById(R.id.image_content);

		TextView titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText(title);

		TextView timeView = (TextView) rootView.findViewById(R.id.time);
		// Shows the capture time as a date followed by a time, each in the default locale's
		// format.
		timeView.setText(DateFormat.getDateInstance().format(new Date(time)) +
				" " + DateFormat.getTimeInstance().format(new Date(time)));

		// Retaining the instance keeps the fragment object, and with it the downloaded bitmap in
		// the image field, when the activity is re-created.
		setRetainInstance(true);
		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			url = bundle.getString("url");
			time = bundle.getLong("time");
			title = bundle.getString("title");
		}

		// A download and the loading dialog start only when no bitmap is held yet; otherwise the
		// held bitmap is shown at once.
		if (image == null) {
			task = new FetchData();
			task.execute();

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressView = inflater.inflate(R.layout.progress_detail_layout, null);
			TextView message = (TextView) progressView.findViewById(R.id.detail_title);
			message.setText(getString(R.string.loading_camera_data));

			((PopupDialog) getActivity()).showTextMessageDialog(progressView, 300, 200);
		} else {
			updateView();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new Timer is built on every start because onStop cancels the old one, and a cancelled
		// Timer cannot schedule again.
		timer = new Timer("Image View Update Timer");
		updateTimer = new TimerTask() {
			@Override
			public void run() {
				task = new FetchData().execute();
			}
		};
		// The first refresh comes after 300000 ms (five minutes) and then every five minutes, each
		// one starting a fresh FetchData.
		timer.schedule(updateTimer, 300000L, 300000L);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	public void updateView() {
		if (image != null) {
			imageView.setImageBitmap(image);
		}
	}

	/**
	 * Downloads the camera image...
	 *
	 */
	private class FetchData extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs off the UI thread; image is replaced only when the download returned a bitmap, so a
		 * failed refresh keeps the previous image.
		 */
		public Boolean doInBackground(Void... arg0) {


			boolean success = false;
			ImageResponse imageResponse = Download.readImage(url, null);
			if (imageResponse.getResponseImage() != null) {
				image = imageResponse.getResponseImage();
				success = true;
			}

			return success;
		}

		public void onPostExecute(Boolean result) {
			// the user may have left the screen while the image downloaded
			if (getActivity() == null) {
				return;
			}
			// Closes the loading dialog if it is still up; when no dialog is showing, only the
			// image is updated.
			if (((PopupDialog) getActivity()).isMessageShowing()) {
				((PopupDialog) getActivity()).hideMessageDialog();
			}

			updateView();
		}
	}
}
