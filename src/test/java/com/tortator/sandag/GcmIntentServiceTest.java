/*
 * Checks the push path into GcmIntentService. A RECEIVE broadcast must start the service, which
 * then stores the alert in the "Alerts" preferences as comma-separated id and date lists, newest
 * first. It must also post a notification whose tap opens PastAlertActivity with the message id.
 * The second case calls onHandleIntent directly 52 times to check that the stored lists are capped
 * at 50.
 */
package com.tortator.sandag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tortator.sandag.view.PastAlertActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences alerts = app.getSharedPreferences("Alerts", Context.MODE_PRIVATE);

	@Test
	public void pushBroadcastStoresTheAlertAndPostsANotificationOpeningPastAlerts() {
		// In seconds, like the stored dates, so the stored value must fall between before and the
		// time just after handling.
		long before = System.currentTimeMillis() / 1000;
		app.sendBroadcast(push("Crash on I-5 N", "77"));
		Host.run(50);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from the
		// captured intent and runs its start command itself.
		ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("notification", () -> shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
		service.destroy();

		assertEquals("77", alerts.getString("alert_ids", null));
		long stored = Long.parseLong(alerts.getString("alert_dates", null));
		assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
		Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Crash on I-5 N", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		// The pending intent can hold several intents; the last one is the activity that opens.
		Intent alert = opened[opened.length - 1];
		assertEquals(PastAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("77", alert.getStringExtra("message_id"));
	}

	@Test
	public void storeKeepsTheFiftyNewestAlertsNewestFirst() {
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		// After each push the lists hold min(i, 50) entries, with i first and max(1, i − 49) last.
		// For example, at i = 52 the ids run from 52 down to 3.
		for (int i = 1; i <= 52; i++) {
			service.onHandleIntent(push("alert " + i, String.valueOf(i)));
			// The -1 limit keeps trailing empty fields, so a stray comma would change the length.
			String[] ids = alerts.getString("alert_ids", "").split(",", -1);
			String[] dates = alerts.getString("alert_dates", "").split(",", -1);
			assertEquals(Math.min(i, 50), ids.length);
			assertEquals(ids.length, dates.length);
			assertEquals(String.valueOf(i), ids[0]);
			assertEquals(String.valueOf(Math.max(1, i - 49)), ids[ids.length - 1]);
			// The last date must still parse as a number after the list is trimmed.
			assertNotNull(Long.valueOf(dates[dates.length - 1]));
		}
	}

	private static Intent push(String message, String messageId) {
		// The action, category and extras of the push the app's receiver handles.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.tortator.sandag")
				.putExtra("message", message).putExtra("message_id", messageId).putExtra("from", "123456789012");
	}
}
