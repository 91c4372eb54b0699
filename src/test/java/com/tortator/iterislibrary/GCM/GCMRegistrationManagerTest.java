/*
 * Checks how GCMRegistrationManager.doRegistration chooses between the stored token and a new one,
 * judged by the stored app version. While that version equals the installed versionCode, the
 * stored token reaches the delegate at once. After the version is lowered, a new token arrives
 * later, prefixed with the sender id, and is saved with the current version. A further call then
 * reuses it.
 */
package com.tortator.iterislibrary.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tortator.sandag.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMRegistrationManagerTest {

	@Test
	public void storedTokenIsReusedWhileTheAppVersionMatchesAndRenewedAfterAnUpdate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		SharedPreferences prefs = app.getSharedPreferences("TORTATOR_GCM", Context.MODE_PRIVATE);
		prefs.edit().putString("registration_id", "stored-token").putInt("appVersion", version).commit();
		// a manager of its own: the app's singleton keeps the context of the run's first test
		GCMRegistrationManager manager = new GCMRegistrationManager(app);
		// A thread-safe list, since the delegate may add from another thread while waitFor polls
		// the size here.
		List<String> tokens = new CopyOnWriteArrayList<>();
		manager.setDelegate(new GCMRegistrationDelegate() {
			@Override
			public void tokenLoaded(String registrationID) {
				tokens.add(registrationID);
			}

			@Override
			public String getSenderID() {
				return "4242";
			}
		});
		manager.doRegistration();
		// No wait: with matching versions the stored token must be delivered during the call
		// itself.
		assertEquals(List.of("stored-token"), tokens);

		// Stored 6 against installed 7, say, no longer matches, which forces a new registration.
		prefs.edit().putInt("appVersion", version - 1).commit();
		manager.doRegistration();
		Host.waitFor("registration after an app update", () -> tokens.size() == 2);
		String renewed = tokens.get(1);
		assertTrue(renewed, renewed.startsWith("4242:"));
		assertEquals(renewed, prefs.getString("registration_id", null));
		assertEquals(version, prefs.getInt("appVersion", 0));
		manager.doRegistration();
		// Delivered without waiting, the renewed token shows it was saved with the current
		// version.
		assertEquals(List.of("stored-token", renewed, renewed), tokens);
	}
}
