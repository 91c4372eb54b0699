package com.tortator.sandag.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.fragment.MoreFragmentTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Screens the app's own navigation does not open, started as the host starts a declared activity. */
@RunWith(RobolectricTestRunner.class)
public class HostedScreensTest {

	@Test
	public void travelTimeViewListsTheServedCorridors() throws Exception {
		ActivityController<TravelTimeView> controller = start(TravelTimeView.class);
		String corridor = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/traffic/travel_times.json")), "UTF-8"))
				.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("name");
		View list = controller.get().findViewById(R.id.travel_time_list);
		Host.waitFor("corridors", () -> MoreFragmentTest.shown(list).contains(corridor));
		controller.pause().stop().destroy();
	}

	@Test
	public void sponsorViewShowsTheNineLogos() {
		ActivityController<SponsorView> controller = start(SponsorView.class);
		Set<Integer> logos = new TreeSet<Integer>();
		collectImages(controller.get().findViewById(android.R.id.content), logos);
		Set<Integer> expected = new TreeSet<Integer>();
		for (int id : new int[] { R.drawable.sponsor1, R.drawable.sponsor2, R.drawable.sponsor3, R.drawable.sponsor4,
				R.drawable.sponsor5, R.drawable.sponsor6, R.drawable.sponsor7, R.drawable.sponsor8, R.drawable.sponsor9 }) {
			expected.add(id);
		}
		assertEquals(expected, logos);
		controller.pause().stop().destroy();
	}

	/** Starts the activity by an intent that the manifest must resolve. */
	private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		Intent intent = new Intent().setClassName("com.tortator.sandag", screen.getName());
		assertNotNull(screen + " declared", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static void collectImages(View view, Set<Integer> ids) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			ids.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectImages(((ViewGroup) view).getChildAt(i), ids);
			}
		}
	}
}
