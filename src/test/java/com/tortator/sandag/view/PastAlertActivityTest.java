/*
 * Checks that PastAlertActivity, opened after this device registered and three alerts were
 * delivered to its jid, lists their bodies newest first with creation times shown in the default
 * time zone.
 */
package com.tortator.sandag.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortator.iterislibrary.clearpath.ClearPathServer;
import com.tortator.iterislibrary.clearpath.Registration;
import com.tortator.sandag.Host;
import com.tortator.sandag.R;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PastAlertActivityTest {

	/**
	 * The default zone is JVM-wide, so it is saved here and restored after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void listsTheDeliveriesOfThisDevicesMethodNewestFirstWithLocalTimes() throws Exception {
		// A fixed zone makes the expected local times independent of the machine running the test.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		// The activity is only created, so registration and deliveries happen before it starts.
		ActivityController<PastAlertActivity> controller = Robolectric.buildActivity(PastAlertActivity.class).create();
		ClearPathServer.register(controller.get());
		String destination = ClearPathRegistrationSingleton.getInstance(controller.get()).getDestination();
		// The jid of the registered method whose destination matches this device's destination.
		String jid = ClearPathServer.byDestination(Registration.getInstance(controller.get()).getMethods(), destination).getString("jid");
		List<JSONObject> sent = new ArrayList<>();
		for (String body : new String[] {"Crash on I-5 N", "Lane closed on SR-52", "Fire near I-15"}) {
			// Inserting at the front leaves sent newest first: Fire near I-15, Lane closed on
			// SR-52, Crash on I-5 N.
			sent.add(0, ClearPathServer.deliver(jid, body));
		}

		// opened after the app registered and alerts were delivered
		controller.start().resume().visible();
		ListView list = controller.get().findViewById(R.id.past_list_view);
		// The list fills asynchronously, so this waits until the adapter holds all three rows.
		Host.waitFor("past alerts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress).getVisibility());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat local = new SimpleDateFormat("h:mm a");
		for (int i = 0; i < 3; i++) {
			// A null convertView makes the adapter build a fresh row.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(sent.get(i).getJSONObject("message").getString("body"), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
			// Creation times are UTC text; for example 17:05:00 becomes 10:05 AM in Los Angeles
			// during daylight time and 9:05 AM outside it.
			String time = local.format(utc.parse(sent.get(i).getString("creation_time")));
			assertEquals(time, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		}
		controller.pause().stop().destroy();
	}
}
