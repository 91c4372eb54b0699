/*
 * Runs Registration's sign-up flow against the server replacement through Install, a
 * ClearPathRegistrationSingleton that counts calls to getUserURL as registrations, calls to
 * getPathLogin as logins, and calls to registrationCompleted. A fresh token must register a new
 * user and create one method. The same token again must only sign in. A delegate pointed at a base
 * where nothing answers must complete nothing and leave the loaded methods object untouched.
 */
package com.tortator.iterislibrary.clearpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tortator.sandag.Host;
import com.tortator.sandag.data.ClearPathRegistrationSingleton;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** The app's delegate for a token of the test's own, counting what Registration asks and tells. */
	static class Install extends ClearPathRegistrationSingleton {
		int registrations, logins, completed;

		@Override
		public String getUserURL() {
			registrations++;
			return super.getUserURL();
		}

		@Override
		public String getPathLogin() {
			logins++;
			return super.getPathLogin();
		}

		@Override
		public void registrationCompleted() {
			completed++;
		}
	}

	@Test
	public void newUserRegistersExistingUserSignsInMethodIsMadeOnceServerDownChangesNothing() throws Exception {
		Registration registration = Registration.getInstance(RuntimeEnvironment.getApplication());
		int[] ready = {0};
		registration.setClearpathReadyDelegate(() -> ready[0]++);
		// Counting starts from zero only after the delegate is set.
		ready[0] = 0;
		Install install = new Install();
		registration.setRegistrationDelegate(install);
		String token = "sender:" + UUID.randomUUID();
		install.tokenLoaded(token);
		Host.waitFor("registration of a new user", () -> install.completed == 1);
		assertEquals(1, ready[0]);
		assertEquals(1, install.registrations);
		// A new user costs one registration and two logins.
		assertEquals(2, install.logins);
		ClearPathServer server = new ClearPathServer(install.getUsername(), install.getPassword());
		assertEquals(token, server.method(install.getDestination()).getString("token"));
		// Registration's methods must match the server's list exactly.
		assertEquals(registration.getMethods().toString(), server.get("/method/").toString());

		install.tokenLoaded(token);
		Host.waitFor("sign-in of the existing user", () -> install.completed == 2);
		assertEquals(2, ready[0]);
		assertEquals(1, install.registrations);
		assertEquals(3, install.logins);
		// Signing in again with the same token must not add a second method.
		assertEquals(1, server.get("/method/").length());

		// down sends both the login and the user URL to port 9 of the same host. getUserURL swaps
		// the base prefix and keeps the rest of the path.
		Install down = new Install() {
			@Override
			public String getCookieBase() {
				return "https://alerts-api.example:9";
			}

			@Override
			public String getUserURL() {
				return getCookieBase() + super.getUserURL().substring(super.getCookieBase().length());
			}
		};
		Object methods = registration.getMethods();
		registration.setRegistrationDelegate(down);
		down.tokenLoaded("sender:" + UUID.randomUUID());
		Host.waitFor("second sign-in attempt", () -> down.logins == 2);
		// After the second failed login attempt, a further 500 ms gives any late completion or
		// readiness call time to show.
		Host.run(500);
		assertEquals(1, down.registrations);
		assertEquals(0, down.completed);
		assertEquals(2, ready[0]);
		assertSame(methods, registration.getMethods());
		// Registration is a shared instance, so the readiness delegate is cleared to keep this
		// test's counter out of later tests.
		registration.setClearpathReadyDelegate(null);
	}
}
