/*
 * Hosts CameraFragment in MainActivity's container and checks the camera list it shows and what a
 * tap on a row opens. The host helper adds the list, compares its rows with the cameras file
 * sorted by title, and taps the first row. The image then appears either in its own fragment
 * tagged "image_frag" or, under the "large" qualifier, in the camera_detail panel. Other tests
 * feed in cameras with missing fields, or remove the image or the list while the image is still
 * downloading; those tests pass as long as nothing throws.
 */
package com.tortator.sandag.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.connection.StringResponse;
import com.tortator.sandag.data.DataEvent;
import com.tortator.sandag.view.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** CameraFragment, which the app's tabs do not open, hosted where the app's screens go (MainActivity's container). */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

	@Test
	public void onAPhoneACameraRowOpensItsImage() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// host returns the first sorted title, which is the title the image screen must show.
		String first = host(activity);
		// The fragment can exist before its view is created, so the test waits for both.
		Host.waitFor("image screen", () -> activity.getFragmentManager().findFragmentByTag("image_frag") != null
				&& activity.getFragmentManager().findFragmentByTag("image_frag").getView() != null);
		View screen = activity.getFragmentManager().findFragmentByTag("image_frag").getView();
		assertShowsImage(activity, screen, first);
		controller.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenACameraRowFillsTheDetailPanel() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		String first = host(activity);
		assertShowsImage(activity, activity.findViewById(R.id.camera_detail), first);
		controller.pause().stop().destroy();
	}

	/** A camera with no time or no title is listed with the others. */
	@Test
	public void camerasWithoutATimeOrATitleAreListed() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		CameraFragment fragment = CameraFragment.newInstance();
		// Added without a tag, because this test never looks the fragment up again.
		activity.getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		Host.waitFor("camera list", () -> activity.findViewById(R.id.camera_list) != null
				&& ((ListView) activity.findViewById(R.id.camera_list)).getAdapter() != null);
		// org.json accepts single-quoted strings, which keeps the JSON inline.
		String geometry = "'geometry':{'coordinates':[-117.1,32.7]}";
		// The response is handed to the fragment directly rather than downloaded. The first camera
		// has a title but no last_updated time; the second has a time but no link_designator
		// title.
		fragment.actionUpdateEvent(new DataEvent(new StringResponse(null, 0, "{'features':[{'properties':{'link_designator':'B'},"
				+ geometry + "},{'properties':{'last_updated':'2025-06-03T08:30:00-0700'}," + geometry + "}]}")));
		// Lets the main looper apply the update before the adapter is read.
		Host.run(50);
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.camera_list)).getAdapter();
		// Both cameras are listed, and the untitled camera sorts ahead of "B".
		assertEquals(Arrays.asList(null, "B"), Arrays.asList(((CameraFragment.CameraData) adapter.getItem(0)).getTitle(),
				((CameraFragment.CameraData) adapter.getItem(1)).getTitle()));
		controller.pause().stop().destroy();
	}

	/** Leaving the image, or the list on a large screen, while the image downloads. */
	@Test
	public void leavingTheImageWhileItDownloads() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		FragmentManager manager = controller.get().getFragmentManager();
		host(controller.get());
		// Applies the pending tap transaction at once, so the pop below undoes the image screen
		// while its download is still running.
		manager.executePendingTransactions();
		manager.popBackStackImmediate();
		// Runs long enough for the download to finish after its screen is gone; any crash would
		// surface here.
		Host.run(1000);
		controller.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenLeavingTheListWhileTheImageDownloads() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		FragmentManager manager = controller.get().getFragmentManager();
		host(controller.get());
		// On a large screen the image shows inside the list's panel, so removing the list fragment
		// takes the image away mid-download.
		manager.beginTransaction().remove(manager.findFragmentByTag("camera_frag")).commit();
		manager.executePendingTransactions();
		Host.run(1000);
		controller.pause().stop().destroy();
	}

	/** Adds the camera list, checks it lists the served cameras sorted by title, taps the first and returns its title. */
	private static String host(MainActivity activity) throws Exception {
		// The tag "camera_frag" lets the large-screen test find this fragment and remove it.
		activity.getFragmentManager().beginTransaction().add(R.id.container, CameraFragment.newInstance(), "camera_frag").commit();
		Host.waitFor("camera list", () -> activity.findViewById(R.id.camera_list) != null
				&& ((ListView) activity.findViewById(R.id.camera_list)).getAdapter() != null);
		ListView list = (ListView) activity.findViewById(R.id.camera_list);
		// The expected titles come from the same cameras file the app is served.
		JSONArray features = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/transit/cameras.json")), "UTF-8"))
				.getJSONArray("features");
		List<String> served = new ArrayList<String>();
		for (int i = 0; i < features.length(); i++) {
			served.add(features.getJSONObject(i).getJSONObject("properties").getString("link_designator"));
		}
		// Natural string order; the shown rows must match this order exactly.
		Collections.sort(served);
		ListAdapter adapter = list.getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is rendered through the adapter and its title view is read, which shows
			// what the user sees rather than the data item.
			shown.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(served, shown);
		// Taps position 0, which is served.get(0) once the sort check has passed.
		list.performItemClick(null, 0, 0);
		return served.get(0);
	}

	private static void assertShowsImage(MainActivity activity, View screen, String title) {
		assertEquals(title, ((TextView) screen.findViewById(R.id.title)).getText().toString());
		ImageView image = (ImageView) screen.findViewById(R.id.image_content);
		// Waits until a drawable is set, which means the download completed and was shown.
		Host.waitFor("camera image", () -> image.getDrawable() != null);
		// The loading message must be closed once the image is shown.
		assertFalse("loading message closed", activity.isMessageShowing());
	}
}
