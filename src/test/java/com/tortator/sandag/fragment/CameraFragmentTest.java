package com.tortator.sandag.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.view.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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
		String first = host(activity);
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

	/** Adds the camera list, checks it lists the served cameras sorted by title, taps the first and returns its title. */
	private static String host(MainActivity activity) throws Exception {
		activity.getFragmentManager().beginTransaction().add(R.id.container, CameraFragment.newInstance(), "camera_frag").commit();
		Host.waitFor("camera list", () -> activity.findViewById(R.id.camera_list) != null
				&& ((ListView) activity.findViewById(R.id.camera_list)).getAdapter() != null);
		ListView list = (ListView) activity.findViewById(R.id.camera_list);
		JSONArray features = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/transit/cameras.json")), "UTF-8"))
				.getJSONArray("features");
		List<String> served = new ArrayList<String>();
		for (int i = 0; i < features.length(); i++) {
			served.add(features.getJSONObject(i).getJSONObject("properties").getString("link_designator"));
		}
		Collections.sort(served);
		ListAdapter adapter = list.getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(served, shown);
		list.performItemClick(null, 0, 0);
		return served.get(0);
	}

	private static void assertShowsImage(MainActivity activity, View screen, String title) {
		assertEquals(title, ((TextView) screen.findViewById(R.id.title)).getText().toString());
		ImageView image = (ImageView) screen.findViewById(R.id.image_content);
		Host.waitFor("camera image", () -> image.getDrawable() != null);
		assertFalse("loading message closed", activity.isMessageShowing());
	}
}
