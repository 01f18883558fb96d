/*
 * Robolectric tests of the login screen, run through SignedIn's helpers, which start a CmsService
 * on a free local port before each test and drive the screen by typing into its three fields and
 * clicking Login. They cover the launch layout, a sign-in that opens MainActivity, the remember
 * toggle carrying entries into later launches, the failure toast, the input checks, and
 * webService.GetRoot building the group, car and terminal tree from the service's data. Launches
 * within one test share one application object, so app.mWebService and its queue of started
 * activities carry over from one launch to the next.
 */
package com.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginActivityTest extends SignedIn {

	@Test
	public void appStartsOnTheLoginScreenWithItsVersion() throws Exception {
		// launch() starts whatever activity the manifest names as launcher and casts it, so this
		// test also fails if LoginActivity stops being the launcher.
		LoginActivity login = launch();
		assertNotNull(login.findViewById(R.id.login_server_edit));
		assertNotNull(login.findViewById(R.id.login_username_edit));
		assertNotNull(login.findViewById(R.id.login_password_edit));
		assertEquals("1.0.1", ((TextView) login.findViewById(R.id.appversiontext)).getText().toString());
	}

	@Test
	public void signInOpensTheMainScreenWithThePowersLoaded() throws Exception {
		MainActivity mainActivity = signIn("admin");
		assertNotNull(app.mWebService);
		// Signing in as admin must fill mWebService.powerArray; the test pins only index 1, which
		// must hold "1".
		assertEquals("1", app.mWebService.powerArray[1]);
		// The main screen opens on tab index 1, the preview tab in MainActivityTest's tab order.
		assertEquals(1, mainActivity.getTabHost().getCurrentTab());
	}

	/** Taps Login with the remember toggle set so, and waits for the main screen's start. */
	private void submit(LoginActivity login, boolean remember) {
		((ToggleButton) login.findViewById(R.id.login_remember_toggleButton)).setChecked(remember);
		// Waiting for a started activity shows the sign-in went through, so the next launch sees
		// whatever that sign-in stored.
		login.findViewById(R.id.login_control_login).performClick();
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
	}

	@Test
	public void rememberedSignInIsFilledInNextTime() throws Exception {
		LoginActivity first = launch();
		type(first, server(), "admin", "admin");
		submit(first, true);
		// After a remembered sign-in, the new launch comes back with the server, the password and
		// the toggle already set.
		LoginActivity next = launch();
		assertEquals(server(), ((TextView) next.findViewById(R.id.login_server_edit)).getText().toString());
		assertEquals("admin", ((TextView) next.findViewById(R.id.login_password_edit)).getText().toString());
		assertTrue(((ToggleButton) next.findViewById(R.id.login_remember_toggleButton)).isChecked());

		// Signing in again with remember off: the third launch still shows the server, but the
		// username is empty and the toggle is off, so the server is kept either way.
		submit(next, false);
		LoginActivity third = launch();
		assertEquals(server(), ((TextView) third.findViewById(R.id.login_server_edit)).getText().toString());
		assertEquals("", ((TextView) third.findViewById(R.id.login_username_edit)).getText().toString());
		assertFalse(((ToggleButton) third.findViewById(R.id.login_remember_toggleButton)).isChecked());
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndStays() throws Exception {
		LoginActivity login = login(server(), "admin", "wrong");
		// A toast only appears after the looper has run, so the test polls with waitFor instead of
		// reading it straight away.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.loginfailed), ShadowToast.getTextOfLatestToast());
		// No started activity means MainActivity was never opened.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void eachInputErrorShowsItsToastWithoutCallingTheService() throws Exception {
		// Each row holds server, username, password and the name of the string resource for the
		// expected toast: an empty server, no port, a non-digit port, a port above 65535, an empty
		// port, then an empty username and an empty password.
		String[][] cases = {
				{ "", "admin", "admin", "tip_login_input_server_address" },
				{ "127.0.0.1", "admin", "admin", "tip_login_server_address_format_error" },
				{ "127.0.0.1:80x", "admin", "admin", "tip_login_port_error" },
				{ "127.0.0.1:70000", "admin", "admin", "tip_login_port_over" },
				{ "127.0.0.1:", "admin", "admin", "tip_login_port_null" },
				{ server(), "", "admin", "tip_login_input_username" },
				{ server(), "admin", "", "tip_login_input_password" }, };
		for (String[] c : cases) {
			LoginActivity login = login(c[0], c[1], c[2]);
			// The resource name is turned into an id at run time, and it also serves as the
			// failure message in the assertion.
			int id = login.getResources().getIdentifier(c[3], "string", login.getPackageName());
			assertEquals(c[3], login.getString(id), ShadowToast.getTextOfLatestToast());
			// mWebService staying null shows that validation rejects the input before any
			// webService is built.
			assertNull(app.mWebService);
		}
	}

	@Test
	public void getRootBuildsTheGroupCarTerminalTree() throws Exception {
		// The webService is built directly, without the login screen, from the URL, the
		// credentials, and the host and port as separate arguments.
		webService ws = new webService("http://" + server(), "admin", "admin", "127.0.0.1",
				String.valueOf(service.getPort()));
		List<GroupInfo> roots = ws.GetRoot(true);
		assertEquals(2, roots.size());
		// The two roots come in no fixed order, so the test picks the one whose GroupID is "1".
		GroupInfo city = roots.get(0).GroupID.equals("1") ? roots.get(0) : roots.get(1);
		assertEquals(2, city.getGroupList().size());
		// Each sub-group of that root sits at level 1, and its first car has exactly one terminal
		// that carries the car's own licence.
		for (GroupInfo sub : city.getGroupList()) {
			assertEquals(1, sub.level);
			CarInfo car = sub.getCarList().get(0);
			assertEquals(1, car.terminalList.size());
			assertEquals(car.CarLicense, car.terminalList.get(0).CarLicense);
		}
	}
}
