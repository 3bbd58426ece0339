/*
 * Drives SettingFragment inside a logged-in MainActivity. openSettings waits for the setting menu,
 * picks its fifth item and captures the fragment, which later steps reach through the settings
 * field. Each test clicks a control, answers the dialogs it raises with choose or the dialog
 * buttons, and waits on toasts or view texts because the work runs in the background. Results are
 * checked at the test gateway directly: request sends plain GETs, or POSTs when a form body is
 * given, to network.cgi, get.dat, send.dat and sdk.cgi without going through the app. Some tests
 * restart the gateway on a new port so that the app's next requests fail.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.home.automation.pad.AppTestBase;
import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayServer;

/** The jobs of the settings dialog, opened from MainActivity's setting menu, against the gateway stand-in. */
public class SettingFragmentTest extends AppTestBase {
	/**
	 * Set by login and again by openSettings, which logs in itself, so a test that logged in first
	 * ends up holding the second activity.
	 */
	private MainActivity activity;
	/**
	 * Filled once the fragment has a view, and used later to dismiss it or to reach its view.
	 */
	private SettingFragment settings;

	/** Logs in, waits for the first sync that unlocks the menu, and opens Settings from it. */
	private View openSettings() {
		activity = login();
		// The click is repeated inside the wait because a click before the first sync shows no
		// menu.
		waitFor(() -> {
			activity.findViewById(R.id.setting_button).performClick();
			return latest() != null && latest().isShowing();
		});
		// Item 4, the menu's fifth entry, opens the settings.
		shadowOf(latest()).clickOnItem(4);
		waitFor(() -> {
			// The fragment appears only after its transaction runs on the looper, so the list is
			// scanned again after each pump.
			for (Fragment f : activity.getFragmentManager().getFragments()) {
				if (f instanceof SettingFragment && f.getView() != null) {
					settings = (SettingFragment) f;
				}
			}
			return settings != null;
		});
		return settings.getView();
	}

	/**
	 * Null until an alert dialog has been shown, which the waits check first.
	 */
	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Waits for a list dialog that offers the item, and clicks it. */
	private static void choose(String item) {
		// getItems is null for dialogs that are not lists, and the wanted list may appear only
		// after a gateway reply.
		waitFor(() -> latest() != null && shadowOf(latest()).getItems() != null
				&& Arrays.asList(shadowOf(latest()).getItems()).contains(item));
		// Clicks by the item's index so the test does not depend on the list's order.
		shadowOf(latest()).clickOnItem(Arrays.asList(shadowOf(latest()).getItems()).indexOf(item));
		// Gives the click's handlers, and any request they start, time to run.
		pump(100);
	}

	private static void waitForToast(String text) {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	private String request(String path, String form) throws Exception {
		// address() is host and port, so the path is appended directly.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + path).openConnection();
		// With a form the request becomes a POST carrying it as the body; without one it stays a
		// GET.
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A setting as the gateway now holds it. */
	private String gateway(String name) throws Exception {
		// For example, getp2pusername answers bob followed by the br tag, which is removed to
		// leave bob.
		return request("/network.cgi?get" + name, null).replace("<br>", "");
	}

	@Test
	public void p2pAccountChangeChecksItsInputThenReconnectsToTheLoggedInGateway() throws Exception {
		View view = openSettings();
		// security_img opens the P2P account form, whose UID field starts with the logged-in
		// address.
		view.findViewById(R.id.security_img).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(address(), text(dialog.getWindow().getDecorView(), R.id.editText1));
		View form = dialog.getWindow().getDecorView();
		type(form, R.id.editText2, "bob");
		// An empty password is refused with a toast before anything is sent.
		type(form, R.id.editText3, "");
		form.findViewById(R.id.ok).performClick();
		assertEquals("Can't be empty", ShadowToast.getTextOfLatestToast());

		type(form, R.id.editText3, "secret");
		// button2 lists gateways; OK refuses a picked UID that is not the logged-in address.
		form.findViewById(R.id.button2).performClick();
		choose("GATEWAY0000000000001");
		assertEquals("GATEWAY0000000000001", text(form, R.id.editText1));
		form.findViewById(R.id.ok).performClick();
		assertEquals("This UID is not the gateway in use", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.button1).performClick();
		// button1 starts a scan, whose result is handed straight to onActivityResult with the
		// scanner's request code and SCAN_RESULT extra.
		activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", address()));
		assertEquals(address(), text(form, R.id.editText1));

		// Kept so the reconnect's new interface list can be told apart from the old one by
		// identity.
		Interface before = MainActivity.interfaces.get(0);
		// OK sends both values, each confirmed by its own toast, and also stores them on the
		// device.
		form.findViewById(R.id.ok).performClick();
		waitForToast("Success setting password");
		assertTrue(ShadowToast.showedToast("Success setting username"));
		assertEquals("bob", gateway("p2pusername"));
		assertEquals("secret", gateway("p2ppwd"));
		assertEquals("bob", LocalStorageManager.getGatewayUsername(activity));
		assertEquals("secret", LocalStorageManager.getGatewayPassword(activity));
		// the reconnect asks the address the app logged in to for its interfaces and devices again
		waitFor(() -> !MainActivity.interfaces.isEmpty() && MainActivity.interfaces.get(0) != before
				&& activity.getSensorListView().getSensors().size() > 5);
		// The reconnect leaves NetworkManager.ip at the logged-in address.
		assertEquals(address(), NetworkManager.ip);
	}

	@Test
	public void userInfoIsSavedToTheGateway() throws Exception {
		activity = login();
		// Waits until this app's registration appears among the registered devices.
		waitFor(() -> RegisteredDevice.getRegisterDevice(activity.getRegistrationId(), MainActivity.sRegisteredDevices) != null);
		View view = openSettings();
		type(view, R.id.user_name_edit_text, "Alice");
		type(view, R.id.email_edit_text, "alice@example.com");
		type(view, R.id.password_edit_text, "pw1");
		// Dismissing the settings saves the typed user info into the gateway's data.
		settings.dismiss();
		// get.dat returns the data URL-encoded once, so a single decode gives JSON that can be
		// searched.
		waitFor(() -> URLDecoder.decode(request("/get.dat", null), "UTF-8").contains("\"username\":\"Alice\""));
		String data = URLDecoder.decode(request("/get.dat", null), "UTF-8");
		assertTrue(data.contains("\"email\":\"alice@example.com\"") && data.contains("\"password\":\"pw1\""));
	}

	@Test
	public void gatewayAndAppInfoAreShown() {
		// Set before login so the settings show this name.
		GatewayManager.name = "Home";
		activity = login();
		waitFor(() -> RegisteredDevice.getRegisterDevice(activity.getRegistrationId(), MainActivity.sRegisteredDevices) != null);
		View view = openSettings();
		assertEquals("Home", text(view, R.id.gateway_name));
		assertEquals("IP : " + address(), text(view, R.id.connect_info_text_view));
		assertEquals("1.0", text(view, R.id.app_ver_edit_text));
		// The time zone and Wi-Fi mode are filled in only after the gateway answers, hence the
		// wait.
		waitFor(() -> text(view, R.id.gateway_time_edit_text).equals("(GMT+01:00)")
				&& text(view, R.id.wifi_mode_edit_text).equals("AP Gateway"));
		// once the tunnel is up the gateway's version is fetched and the open settings show it
		activity.successConnected();
		waitFor(() -> text(view, R.id.gateway_ver_edit_text).equals("1.0.0"));
	}

	@Test
	public void rebootTellsThenLogsOut() {
		View view = openSettings();
		view.findViewById(R.id.btn_reboot).performClick();
		// The message dialog follows the gateway's reply; its OK finishes the activity and starts
		// LoginActivity.
		waitFor(() -> latest() != null && "The gateway is rebooting.".equals(shadowOf(latest()).getMessage()));
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump(100);
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutReturnsToLogin() {
		View view = openSettings();
		view.findViewById(R.id.btn_logout).performClick();
		// Logging out acts at once, with no request to wait on, and resets currentSeq to 0.
		assertTrue(activity.isFinishing());
		assertEquals(0, activity.currentSeq);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupThenRestoreBringsTheAppDataBack() throws Exception {
		View view = openSettings();
		// The JSON is encoded twice: the form decoding removes one layer and get.dat hands back
		// the other, as the single decode in the final check shows.
		request("/send.dat", "json=" + URLEncoder.encode(URLEncoder.encode("{\"rooms\":[]}", "UTF-8"), "UTF-8"));
		view.findViewById(R.id.btn_back_settings).performClick();
		waitForToast("Completed");
		// Overwrites the data so that the restore has something to undo.
		request("/send.dat", "json=" + URLEncoder.encode(URLEncoder.encode("{\"scenes\":[]}", "UTF-8"), "UTF-8"));
		// Clears the first Completed toast so the next wait needs a new one.
		ShadowToast.reset();
		view.findViewById(R.id.btn_restore_settings).performClick();
		waitForToast("Completed");
		// After the restore the data is the backed-up rooms again, not the scenes written later.
		assertEquals("{\"rooms\":[]}", URLDecoder.decode(request("/get.dat", null), "UTF-8"));
	}

	@Test
	public void advancedSettingsShowTheGatewayWebPage() {
		View view = openSettings();
		view.findViewById(R.id.btn_advance_settings).performClick();
		// The web fragment's view is created only after its transaction runs, so the wait covers
		// both.
		waitFor(() -> activity.getFragmentManager().findFragmentByTag("web") != null
				&& activity.getFragmentManager().findFragmentByTag("web").getView() != null);
		WebView page = (WebView) activity.getFragmentManager().findFragmentByTag("web").getView();
		// The WebView loads this fixed address, not the test gateway's port.
		assertEquals("http://127.0.0.1:42271", shadowOf(page).getLastLoadedUrl());
		// Opening the web page removes the settings fragment.
		assertTrue(settings.isRemoving() || !settings.isAdded());
	}

	@Test
	public void wifiModeApStaAndOff() throws Exception {
		View view = openSettings();
		View wifi = view.findViewById(R.id.wifi_mode_edit_text);
		// The label is the mode, a space and the network name, starting as AP Gateway.
		waitFor(() -> text(view, R.id.wifi_mode_edit_text).equals("AP Gateway"));

		wifi.performClick();
		// Wi-Fi opens the AP form of name and password; the new password is read back as appwd.
		choose("Wi-Fi");
		AlertDialog ap = latest();
		type(ap.getWindow().getDecorView(), R.id.editText1, "Den");
		type(ap.getWindow().getDecorView(), R.id.editText2, "secret12");
		ap.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(view, R.id.wifi_mode_edit_text).equals("AP Den"));
		assertEquals("secret12", gateway("appwd"));

		wifi.performClick();
		// STA first lists the networks found, then opens a form with the chosen one filled in.
		choose("STA");
		choose("Office");
		AlertDialog sta = latest();
		assertEquals("Office", text(sta.getWindow().getDecorView(), R.id.editText1));
		type(sta.getWindow().getDecorView(), R.id.editText2, "pw");
		sta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(view, R.id.wifi_mode_edit_text).equals("STA Office"));
		assertEquals("pw", gateway("stapwd"));

		wifi.performClick();
		choose("Off");
		// With Wi-Fi off there is no network name, so the label ends in a space.
		waitFor(() -> text(view, R.id.wifi_mode_edit_text).equals("OFF "));
		assertEquals("OFF", gateway("wifimode"));
	}

	@Test
	public void pppoeIsEnabledWithItsAccountThenDisabled() throws Exception {
		View view = openSettings();
		view.findViewById(R.id.btn_pppoe).performClick();
		choose("Enable");
		AlertDialog account = latest();
		// the account goes to the gateway as typed, spaces and reserved characters too
		type(account.getWindow().getDecorView(), R.id.username, "dsl user");
		type(account.getWindow().getDecorView(), R.id.password, "p&w=1 %");
		account.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("PPPoE enabled");
		assertEquals("dsl user", gateway("pppoeusername"));
		assertEquals("p&w=1 %", gateway("pppoepassword"));
		// pppoeenable reads 1 while PPPoE is on and 0 after Disable.
		assertEquals("1", gateway("pppoeenable"));

		view.findViewById(R.id.btn_pppoe).performClick();
		choose("Disable");
		waitForToast("PPPoE disabled");
		assertEquals("0", gateway("pppoeenable"));

		// the app's requests still reach the gateway: the plug is switched on from its tile's detail
		sensor(activity, 2).getSensorView().performClick();
		pump(200);
		// The plug's detail opens as a BasicSensorFragment, and only the visible one is clicked.
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof BasicSensorFragment && f.isVisible()) {
				f.getView().findViewById(R.id.imageView2).performClick();
			}
		}
		// Asks the gateway directly for its devices, with the JSON query URL-encoded.
		String getdevice = "/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"getdevice\",\"uid\":1}}", "UTF-8");
		// the first device of the gateway is the plug
		waitFor(() -> new JSONObject(request(getdevice, null)).getJSONArray("device").getJSONObject(0)
				.getJSONArray("channel").getJSONObject(0).getInt("basicvalue") == 255);

		// the gateway is gone from the address the app logged in to
		gateway.stop();
		// A new gateway on a free port while the app still sends to the old address, so both PPPoE
		// requests fail.
		gateway = GatewayServer.start(0);
		// Drops the earlier success toasts so the final check sees only toasts shown after the
		// restart.
		ShadowToast.reset();
		view.findViewById(R.id.btn_pppoe).performClick();
		choose("Disable");
		waitForToast("PPPoE not disabled");
		view.findViewById(R.id.btn_pppoe).performClick();
		choose("Enable");
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("PPPoE not enabled");
		// Neither success toast appears after the restart.
		assertTrue(!ShadowToast.showedToast("PPPoE disabled") && !ShadowToast.showedToast("PPPoE enabled"));
	}

	@Test
	public void languageIsStoredAndTheAppStartsAgain() {
		// Saved and restored in finally so that a locale the app sets does not carry into later
		// tests.
		Locale before = Locale.getDefault();
		try {
			View view = openSettings();
			view.findViewById(R.id.language_edit_text).performClick();
			choose("English");
			// The choice is saved under lang in the home.automation preferences, and the app
			// restarts at LoginActivity.
			assertEquals("en", activity.getSharedPreferences("home.automation", 0).getString("lang", null));
			assertTrue(activity.isFinishing());
			assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void ntpServerSyncIntervalAndTimeZoneAreSet() throws Exception {
		View view = openSettings();
		view.findViewById(R.id.gateway_time_img).performClick();
		// The form is built only once the gateway's NTP settings arrive.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ic_ntp_ic_sever_choose) != null);
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Germany", text(form, R.id.editText1));
		assertEquals("24", text(form, R.id.editText2));
		// the gateway's zone 20, read as it is: 1-based
		assertEquals("(GMT+01:00) Germany", text(form, R.id.editText3));
		AlertDialog ntp = (AlertDialog) ShadowDialog.getLatestDialog();

		form.findViewById(R.id.ic_ntp_ic_sever_choose).performClick();
		// Picking Taiwan fills in its server, which the gateway then holds as tock.stdtime.gov.tw.
		choose("Taiwan");
		type(form, R.id.editText2, "12");
		form.findViewById(R.id.editText3).performClick();
		// Taipei is sent as zone 31.
		choose("(GMT+08:00) Taipei");
		ntp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Success");
		assertEquals("tock.stdtime.gov.tw", gateway("ntpserver"));
		assertEquals("12", gateway("ntpsynctime"));
		assertEquals("31", gateway("timezone"));
		// The settings' time label then shows only the new zone's GMT offset.
		waitFor(() -> text(view, R.id.gateway_time_edit_text).equals("(GMT+08:00)"));

		// the gateway gives an empty sync time and zone: the form still opens; a cleared sync time is not sent
		request("/network.cgi?setntpsynctime=", null);
		request("/network.cgi?settimezone=", null);
		view.findViewById(R.id.gateway_time_img).performClick();
		// Waits for a new dialog, not the one already handled.
		waitFor(() -> ShadowDialog.getLatestDialog() != ntp && ShadowDialog.getLatestDialog().findViewById(R.id.ic_ntp_ic_sever_choose) != null);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// A cleared sync time gives a toast on OK and nothing is sent, so the gateway keeps its
		// empty value.
		type(again.getWindow().getDecorView(), R.id.editText2, "");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump(500);
		assertEquals("Please input the sync time", ShadowToast.getTextOfLatestToast());
		assertEquals("", gateway("ntpsynctime"));
	}

	/** Opens the settings and checks the firmware: the stand-in has a newer version. */
	private AlertDialog checkFirmware() {
		View view = openSettings();
		view.findViewById(R.id.check_firmware_img).performClick();
		// The check ends when the dialog titled New firmware shows.
		waitFor(() -> latest() != null && "New firmware".equals(shadowOf(latest()).getTitle()));
		return latest();
	}

	@Test
	public void firmwareIsCheckedAndUpdated() throws Exception {
		checkFirmware().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("The firmware was updated.");
		assertEquals("1.0.1", gateway("swversion"));
		// A second check after the update reports that the firmware is up to date.
		settings.getView().findViewById(R.id.check_firmware_img).performClick();
		waitForToast("The firmware is up to date");
	}

	@Test
	public void firmwareUpdateFailureIsToldOnTheUiThread() {
		AlertDialog update = checkFirmware();
		// Restarting the gateway on a new port makes the update request fail, which the app
		// reports with a Server Timeout toast.
		gateway.stop();
		gateway = GatewayServer.start(0);
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Server Timeout.");
	}

	@Test
	public void theArmEventsAlarmUpdateReadsTheStoredAlarm() throws Exception {
		activity = login();
		try {
			// Stores an alarm in the gateway's data, encoded twice as in the backup test.
			request("/send.dat", "json=" + URLEncoder.encode(URLEncoder.encode(
					"{\"alarm\":{\"enabled\":1,\"siren_type\":3,\"trigger_duration\":5,\"duration\":30}}", "UTF-8"), "UTF-8"));
			// what the app does on the events 1009 and 1010 (system disarmed and armed)
			NetworkManager.getAlarmUpdate(activity);
			// getAlarmUpdate loads the alarm into SceneFragment.alarmInfo in the background, hence
			// the wait.
			waitFor(() -> SceneFragment.alarmInfo.siren_type == 3);
			assertEquals(1, SceneFragment.alarmInfo.enabled);
		} finally {
			// alarmInfo is static, so a blank AlarmInfo is put back even when the checks fail.
			SceneFragment.alarmInfo = new AlarmInfo();
		}
	}
}
