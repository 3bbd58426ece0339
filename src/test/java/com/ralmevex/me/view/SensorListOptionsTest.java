/*
 * Exercises the six-item option list a long press opens on the sensor page: include, exclude,
 * save, reset, reload and add camera, clicked by index 0 to 5. start logs in and records each
 * local broadcast the activity sends under its class's simple name as a "cmd response" string,
 * which waitForReply searches. option taps the first tab, long-presses near the bottom of the
 * sensor list and clicks one item; the dialogs that opens are then read from SensorListView's
 * fields. Results are checked against the sensor list, the gateway's HTTP replies and
 * MainActivity's static camera list.
 */
package com.ralmevex.me.view;

import static com.ralmevex.me.fragment.RoomFragmentTest.find;
import static com.ralmevex.me.fragment.RoomFragmentTest.press;
import static com.ralmevex.me.fragment.RoomFragmentTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.home.automation.pad.AppTestBase;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The option list a long press opens on the sensor page, against the gateway stand-in.
 */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SensorListOptionsTest extends AppTestBase {
	MainActivity activity;
	SensorListView sensorList;
	/**
	 * Grows for the whole test and is never cleared; waitForReply searches all of it.
	 */
	final List<String> replies = new ArrayList<String>();

	/** Logs in, and keeps the commands of the gateway's replies. */
	void start() {
		activity = login();
		sensorList = activity.getSensorListView();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each intent's cmd and response extras are joined by a space, e.g. "savedata
				// {"control":{"cmd":"savedata",..." as saveIsSentToTheGateway expects.
				replies.add(intent.getStringExtra("cmd") + " " + intent.getStringExtra("response"));
			}
		}, new IntentFilter(MainActivity.class.getSimpleName()));
	}

	/** A finger's long press at the foot of the sensor page, below the grid, opens the option list. */
	void option(int which) {
		fingerTap(tab(0));
		int[] at = new int[2];
		sensorList.getLocationInWindow(at);
		// The press point is mid-width and 10 px above the view's bottom edge in window
		// coordinates, held 100 ms past the long-press timeout.
		hold(new float[] { at[0] + sensorList.getWidth() / 2f, at[1] + sensorList.getHeight() - 10 }, ViewConfiguration.getLongPressTimeout() + 100);
		// The list must have six items before one is clicked by index.
		assertEquals(6, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	boolean hasDevice(int uid) {
		for (Sensor sensor : sensorList.getSensors()) {
			if (sensor.getDevice().uid == uid) {
				return true;
			}
		}
		return false;
	}

	void waitForReply(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// List.toString joins the entries with ", " inside brackets, so the text may match
				// anywhere in it.
				return replies.toString().contains(text);
			}
		});
	}

	@Test
	public void includeCountsDownAndAddsTheWaitingDevice() {
		start();
		assertFalse(hasDevice(14));
		option(0);
		// includeDialog holds the open include dialog; its countdown must fall below 50 after
		// about a second, and it closes once uid 14 is listed.
		final AlertDialog include = sensorList.includeDialog;
		assertTrue(include.isShowing());
		pump(1100);
		assertTrue(Integer.parseInt(((TextView) include.findViewById(R.id.countdown)).getText().toString()) < 50);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !include.isShowing() && hasDevice(14);
			}
		});
		// Adding the device is followed by a savedata reply.
		waitForReply("savedata");
	}

	@Test
	public void excludeRemovesADevice() throws Exception {
		start();
		// the stand-in excludes its last device
		final int last = sensorList.getSensors().getLast().getDevice().uid;
		// the app heeds an exclusion only after it has read the gateway's earlier events
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.currentSeq > 0;
			}
		});
		option(1);
		final AlertDialog exclude = sensorList.excludeDialog;
		assertTrue(exclude.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !exclude.isShowing() && !hasDevice(last) && hasDevice(2);
			}
		});
	}

	/** The countdown of a cancelled exclude leaves a new exclude dialog open. */
	@Test
	public void excludeCancelledAtOnceAndOpenedAgain() throws Exception {
		start();
		option(1);
		// The time the first exclude dialog opened; the second must open more than a second later.
		long opened = SystemClock.uptimeMillis();
		press(sensorList.excludeDialog, DialogInterface.BUTTON_POSITIVE);
		pump(3000);
		synchronized (gateway) {
			option(1);
			AlertDialog again = sensorList.excludeDialog;
			assertTrue(SystemClock.uptimeMillis() > opened + 1000);
			// Advances the clock to 51 s after the first dialog opened; the second dialog must
			// still be showing then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 51000 - SystemClock.uptimeMillis()));
			assertTrue(again.isShowing());
		}
	}

	@Test
	public void saveIsSentToTheGateway() {
		start();
		option(2);
		waitForReply("savedata {\"control\":{\"cmd\":\"savedata\",\"respcode\":100");
	}

	@Test
	public void resetNeedsThePassword() throws Exception {
		start();
		// The wrong password must leave the gateway's devices and the sensor list as they were;
		// "admin" empties both.
		for (String password : new String[] { "wrong", "admin" }) {
			option(3);
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) find(check.getWindow().getDecorView(), EditText.class)).setText(password);
			press(check, DialogInterface.BUTTON_POSITIVE);
			// The gateway is asked directly for its devices after each attempt.
			String devices = request(address(), "/sdk.cgi?json=" + URLEncoder.encode("{\"control\":{\"cmd\":\"getdevice\",\"uid\":1}}", "UTF-8"), null);
			assertEquals(password.equals("admin"), devices.contains("\"device\":[]"));
			assertEquals(password.equals("admin"), sensorList.getSensors().isEmpty());
		}
		// After the successful reset the last toast is the string R.string.sensor_siren.
		assertEquals(activity.getString(R.string.sensor_siren), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadFetchesTheStoredData() throws Exception {
		start();
		String rooms = "{\"rooms\":[{\"title\":\"Attic\",\"icon_name\":\"\",\"icon\":\"\",\"camera\":\"\",\"targets\":[]}]}";
		// The rooms JSON is URL-encoded twice and posted to send.dat, so the reload has a single
		// room, "Attic", to fetch.
		request(address(), "/send.dat", "json=" + URLEncoder.encode(URLEncoder.encode(rooms, "UTF-8"), "UTF-8"));
		option(4);
		final AlertDialog reload = sensorList.reloadDialog;
		assertTrue(reload.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !reload.isShowing() && RoomFragment.getRoomInfos().size() == 1;
			}
		});
		assertEquals("Attic", RoomFragment.getRoomInfos().get(0).title);
	}

	@Test
	public void cameraIsAddedFromTheLanSearchAndTheQrScan() throws Exception {
		start();
		option(5);
		AlertDialog form = sensorList.addCamDialog;
		// This dialog's views are looked up by colour resource ids; this one opens the LAN search
		// list.
		form.findViewById(R.color.default_circle_indicator_page_color).performClick();
		AlertDialog found = sensorList.searchLanCameraDialog;
		int index = 0;
		// The loop takes for granted that the uid is listed; getItem past the adapter's end would
		// throw.
		while (!found.getListView().getAdapter().getItem(index).equals("CAMERA00000000000001")) {
			index++;
		}
		shadowOf(found).clickOnItem(index);
		assertEquals("CAMERA00000000000001", sensorList.uidInput.getText().toString());
		// The first camera is sent with its password field left as is; the form answers with the
		// toast R.string.sensor_name_smartbutton and adds no camera.
		press(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.sensor_name_smartbutton), ShadowToast.getTextOfLatestToast());
		assertTrue(MainActivity.sCameraDevices.isEmpty());

		option(5);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// A resolvable activity is registered for the SCAN intent so the scan button can start it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		form.findViewById(R.color.default_circle_indicator_fill_color).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		// The scan result is handed straight to the activity as if the scanner returned RESULT_OK
		// with a QR code text.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "CAMERA00000000000002").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals("CAMERA00000000000002", sensorList.uidInput.getText().toString());
		((EditText) form.findViewById(R.color.default_circle_indicator_stroke_color)).setText("1234");
		press(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals("CAMERA00000000000002", MainActivity.sCameraDevices.get(0).uid);
		// Adding the first camera shows the pager layout, and the gateway's stored data then lists
		// its uid.
		assertEquals(View.VISIBLE, sensorList.getPagerLayout().getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return request(address(), "/get.dat", null).contains("CAMERA00000000000002");
			}
		});
		// Four cameras at most: the fifth is not added.
		for (int i = 3; i <= 6; i++) {
			option(5);
			// Uids ending 3 to 6 are tried after the one ending 2; those ending 3 to 5 bring the
			// list to four, so the one ending 6 is refused.
			sensorList.uidInput.setText("CAMERA0000000000000" + i);
			((EditText) sensorList.addCamDialog.findViewById(R.color.default_circle_indicator_stroke_color)).setText("1234");
			press(sensorList.addCamDialog, DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(4, MainActivity.sCameraDevices.size());
	}
}
