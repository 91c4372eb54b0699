/*
 * Starts MainActivity under Robolectric and checks that app start registers this install with the
 * ClearPath server and loads its alert data. The server's records for this install are then
 * compared with what the app's ClearPath objects hold: the user record, the push method, the
 * locations and the static templates. The ready delegate must be set before the activity starts so
 * that the test can wait for this start's load.
 */
package com.tortator.sandag.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tortator.iterislibrary.Utility.SHA1;
import com.tortator.iterislibrary.clearpath.ClearPathServer;
import com.tortator.iterislibrary.clearpath.Registration;
import com.tortator.sandag.Host;
import com.tortator.sandag.view.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClearPathRegistrationSingletonTest {

	@Test
	public void appStartRegistersThisInstallAndLoadsItsAlertData() throws Exception {
		Registration registration = Registration.getInstance(RuntimeEnvironment.getApplication());
		// The count is kept in an array so the lambda can change it.
		int[] told = {0};
		// data of an earlier start is handed over at once; only this start's load counts
		registration.setClearpathReadyDelegate(() -> told[0]++);
		told[0] = 0;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Blocks until the delegate has been told at least once after the reset.
		Host.waitFor("ready delegate told", () -> told[0] > 0);
		// The delegate is cleared so that later work cannot call into this test's counter.
		registration.setClearpathReadyDelegate(null);

		ClearPathRegistrationSingleton install = ClearPathRegistrationSingleton.getInstance(controller.get());
		ClearPathServer server = ClearPathServer.asInstall(controller.get());
		JSONObject user = server.get("/user/");
		// The user response is keyed by record; its first key gives the stored user.
		JSONObject stored = user.getJSONObject(user.keys().next());
		assertEquals(install.getUsername(), stored.getString("username"));
		// The stored user must name the expected template.
		assertEquals("65", stored.getString("template_id"));
		JSONObject method = server.method(install.getUsername());
		// the push method carries this install's GCM token, from which the password is derived
		assertEquals(install.getPassword(), SHA1.SHA1(method.getString("token")));
		assertEquals("115", method.getString("method_proxy_id"));

		// JSONObject has no value equality, so the records are compared as strings.
		assertEquals(user.toString(), registration.getUserData().toString());
		// Methods are keyed by their jid, which is how the server's method is found among the
		// app's methods.
		assertEquals(method.toString(), registration.getMethods().getJSONObject(method.getString("jid")).toString());
		assertEquals(2, registration.getLocations().size());
		assertNotNull(registration.getStaticData().getJSONObject("templates").getJSONObject("65"));
		// Runs the activity through the end of its lifecycle.
		controller.pause().stop().destroy();
	}
}
