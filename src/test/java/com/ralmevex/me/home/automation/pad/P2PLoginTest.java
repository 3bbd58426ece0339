/*
 * Covers logins by gateway uid over the P2P tunnel, switching through all five tabs, a refused
 * password, and GCM registration. The registration is checked by reading the gateway's stored data
 * back through stored().
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs that go through the stand-ins of the P2P SDK, the pager adapter and GCM. */
public class P2PLoginTest extends GatewayDataTestBase {

	/** Ends the activity, which stops its P2P tunnel, so that the next test can map the port again. */
	@After
	public void finish() {
		if (controller != null) {
			// Runs the lifecycle in order: pause, stop, destroy. The null check covers a test that
			// built no activity.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void logsInByUidThroughTheTunnelAndShowsEachPage() {
		MainActivity activity = login("GATEWAY0000000000001", "admin");
		// After a uid login the app talks to a localhost address, the local end of the tunnel, not
		// to the uid.
		assertEquals("127.0.0.1:42271", NetworkManager.ip);
		assertTrue(activity.getSensorListView().getSensors().size() > 5);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		int[] tabs = { R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule };
		for (int i = 0; i < 5; i++) {
			((android.view.View) activity.findViewById(tabs[i]).getParent().getParent()).performClick();
			pump(100);
			assertEquals(i, pager.getCurrentItem());
			for (int j = 0; j < 5; j++) {
				// Every page must already be attached to the pager, and only the selected page may
				// carry the user-visible hint.
				Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(j);
				assertEquals(pager, page.getView().getParent());
				assertEquals(i == j, page.getUserVisibleHint());
			}
		}
		// logged in again from the login screen, as after a password change: the new tunnel maps the
		// port that the first one holds
		MainActivity again = login("GATEWAY0000000000001", "admin");
		waitFor(() -> again.getSensorListView().getSensors().size() > 5);
	}

	@Test
	public void aWrongPasswordGoesBackToTheLoginScreen() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("uid", "GATEWAY0000000000001");
		intent.putExtra("password", "wrong");
		// Built directly with a wrong password, the activity must give up during setup. It
		// finishes, starts LoginActivity and toasts the reason.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertTrue(controller.get().isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Cannot connect to gateway, please check your username/password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gcmRegistrationReachesTheGatewaysRegisteredDevices() throws Exception {
		// Set before login because the registration entry records this name as gateway_name.
		GatewayManager.name = "Home";
		MainActivity activity = login();
		final SharedPreferences prefs = activity.getSharedPreferences("MainActivity", 0);
		// Registration runs asynchronously, so both the stored device list and the saved token
		// must exist before they are compared.
		waitFor(() -> stored().contains("registeredDevices") && prefs.contains("registration_id"));
		JSONArray devices = new JSONObject(stored()).getJSONArray("registeredDevices");
		assertEquals(1, devices.length());
		String token = prefs.getString("registration_id", "");
		assertTrue(token.length() > 0);
		// The token sent to the gateway must be the one saved in the MainActivity preferences.
		assertEquals(token, devices.getJSONObject(0).getString("token"));
		assertEquals("Home", devices.getJSONObject(0).getString("gateway_name"));
	}
}
