/*
 * Exercises the main screen after an address login against the test gateway: dimmer events
 * updating tile text, include and exclude through the setting menu, clearing all, adding cameras,
 * and a push message. Tests act on the gateway directly with plain GET requests carrying sdk.cgi
 * JSON commands, then wait for the screen to follow. The menu, ok and latest helpers wrap the
 * Robolectric dialog shadows and idle the main looper after clicks, so that listeners have run
 * before an assertion.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmevex.me.define.Sensor;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs: events on the tiles, the setting menu (Settings: SettingFragmentTest), push messages. */
public class MainScreenTest extends AppTestBase {
	private MainActivity activity;

	/**
	 * Finds a tile's sensor by device uid, skipping sensors that have no device. It returns null
	 * when the device is not listed, which tests use to see a device removed.
	 */
	private Sensor sensor(int device) {
		for (Sensor s : activity.getSensorListView().getSensors()) {
			if (s.getDevice() != null && s.getDevice().uid == device) {
				return s;
			}
		}
		return null;
	}

	private boolean tileShows(int device, String text) {
		// Gives false, rather than an exception, while the device has no tile.
		return sensor(device) != null && texts(sensor(device).getSensorView()).contains(text);
	}

	private String gatewayGet(String request) throws Exception {
		return LoginActivityTest.get(gateway.getPort(), request);
	}

	private String devicesOnGateway() throws Exception {
		// A getdevice command for interface 1 returns the gateway's own device list as JSON,
		// whatever the app currently shows.
		return gatewayGet("/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"getdevice\",\"uid\":1}}", "UTF-8"));
	}

	/** Someone switches the dimmer (device 9) at the gateway. */
	private void dim(int val) throws Exception {
		gatewayGet("/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"switch\",\"uid\":9,\"chid\":1,\"val\":" + val + "}}", "UTF-8"));
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the setting menu once the first sync has unlocked it, and picks an item. */
	private AlertDialog menu(int item) {
		// Clicks again on every poll, since a click before the menu is ready does not open it. The
		// five-item check tells the menu apart from any other dialog.
		waitFor(() -> {
			activity.findViewById(R.id.setting_button).performClick();
			return latest() != null && latest().isShowing() && shadowOf(latest()).getItems() != null
					&& shadowOf(latest()).getItems().length == 5;
		});
		shadowOf(latest()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Returns the dialog the item opened, or the menu itself if the item opened none.
		return latest();
	}

	/** Taps a dialog's OK button; its listener runs from the main looper. */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void eventsKeepUpdatingTheTilesAlsoAfterAPause() throws Exception {
		activity = login();
		// Device 9 shows 50% on its tile right after login.
		assertTrue(tileShows(9, "50%"));
		dim(80);
		waitFor(() -> tileShows(9, "80%"));
		// leave for the QR scanner between two polls: a pause that does not end the app
		waitFor(() -> !NetworkManager.isWaitingEventResponse);
		shadowOf(Looper.getMainLooper()).idle();
		activity.mShouldFinish = false;
		// After resume, polling must run again for the later 20% to reach the tile.
		controller.pause();
		pump(500);
		controller.resume();
		dim(20);
		waitFor(() -> tileShows(9, "20%"));
	}

	@Test
	public void includesAndExcludesADevice() throws Exception {
		activity = login();
		final AlertDialog include = menu(0);
		assertEquals(activity.getString(R.string.dialog_list_item_include), message(include));
		// The include dialog shows a numeric countdown while the gateway searches.
		waitFor(() -> ((TextView) include.findViewById(R.id.countdown_text)).getText().toString().matches("\\d+"));
		// the gateway finds the device (1001): "configuring", then it has joined (1002)
		waitFor(() -> message(latest()).equals(activity.getString(R.string.dialog_msg_configuring)));
		final AlertDialog configuring = latest();
		// The configuring dialog has replaced the include dialog, and it closes in turn once the
		// include toast shows.
		assertFalse(include.isShowing());
		waitFor(() -> activity.getString(R.string.sensor_include).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(configuring.isShowing());
		// The included device arrives as device 14.
		waitFor(() -> sensor(14) != null);

		AlertDialog exclude = menu(1);
		assertEquals(activity.getString(R.string.dialog_list_item_exclude), message(exclude));
		waitFor(() -> sensor(14) == null);
		assertFalse(exclude.isShowing());
		// The device is removed from the gateway too, not only from the screen.
		assertFalse(devicesOnGateway().contains("\"uid\":14"));
	}

	@Test
	public void clearsAllOnlyWithTheLoginPassword() throws Exception {
		activity = login();
		// The wrong password goes first: it must be refused and leave the devices on the gateway.
		// The loop then repeats with admin, the login password, which clears all.
		for (String password : new String[] { "wrong", "admin" }) {
			ok(menu(2));
			AlertDialog ask = latest();
			((EditText) shadowOf(ask).getView()).setText(password);
			ok(ask);
			if (password.equals("wrong")) {
				assertEquals(activity.getString(R.string.toast_error_password_not_correct), ShadowToast.getTextOfLatestToast());
				// Gives any clear that was wrongly started time to reach the gateway before
				// checking that device 13 is still there.
				pump(300);
				assertTrue(devicesOnGateway().contains("\"uid\":13"));
			}
		}
		// Clearing leaves the gateway with an empty device array and the screen with no sensors.
		waitFor(() -> devicesOnGateway().contains("\"device\":[]"));
		assertTrue(activity.getSensorListView().getSensors().isEmpty());
	}

	private AlertDialog cameraForm(String uid, String password) {
		AlertDialog form = menu(3);
		// With null, the uid field is left for the scan or the LAN search to fill.
		if (uid != null) {
			((EditText) form.findViewById(R.id.editText1)).setText(uid);
		}
		((EditText) form.findViewById(R.id.editText2)).setText(password);
		return form;
	}

	@Test
	public void addsCamerasByQrScanAndLanSearchFourAtMostWithoutDuplicates() throws Exception {
		LoginActivityTest.installScanner();
		activity = login();
		AlertDialog form = cameraForm(null, "admin");
		// The camera form's button1 starts the same zxing scan as the login screen, so scanResult
		// from LoginActivityTest delivers to it.
		form.findViewById(R.id.button1).performClick();
		LoginActivityTest.scanResult(activity, "CAMERA00000000000001");
		ok(form);
		assertEquals(1, MainActivity.sCameraDevices.size());
		// The new camera is written into the gateway's stored app data.
		waitFor(() -> gatewayGet("/get.dat").contains("CAMERA00000000000001"));

		form = cameraForm(null, "admin");
		form.findViewById(R.id.button2).performClick();
		List<CharSequence> found = Arrays.asList(shadowOf(latest()).getItems());
		shadowOf(latest()).clickOnItem(found.indexOf("CAMERA00000000000001"));
		assertEquals("CAMERA00000000000001", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
		ok(form);
		// Same uid as the saved camera: refused with a toast, and the list stays at one.
		assertEquals(activity.getString(R.string.toast_error_duplicate_uid), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MainActivity.sCameraDevices.size());

		// Four more uids make five cameras tried in all. Uids 2 to 4 are added, bringing the list
		// to four with uid 4 last, and uid 5 is dropped.
		for (String uid : new String[] { "CAMERA00000000000002", "CAMERA00000000000003", "CAMERA00000000000004",
				"CAMERA00000000000005" }) {
			ok(cameraForm(uid, "1234"));
		}
		assertEquals(4, MainActivity.sCameraDevices.size());
		assertEquals("CAMERA00000000000004", MainActivity.sCameraDevices.getLast().uid);
	}

	@Test
	public void aPushMessageShowsItsNotification() {
		Application app = RuntimeEnvironment.getApplication();
		// A C2DM RECEIVE broadcast, in the app's package category, carrying a message extra, as a
		// GCM push arrives.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Door opened"));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver hands the intent on to GcmIntentService. Robolectric only records the
		// start, so handleIntent runs the service here.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification must carry the pushed message as its text.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Door opened", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
