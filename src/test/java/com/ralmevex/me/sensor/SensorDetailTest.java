/*
 * Drives the sensor tab of the logged-in main activity and checks each device's detail dialog
 * against the gateway server the test base runs. Each test calls sensorTab first; open then finds
 * a device's tile by uid, scrolls the grid until that tile's view is attached, clicks it, and
 * shown returns the visible BasicSensorFragment. Actions in a dialog are confirmed three ways: by
 * asking the gateway over its sdk.cgi JSON interface through waitForGateway, by the tile's status
 * or icon, and by the dialog's own texts. The activity field is replaced when the activity is
 * recreated, and tile reads through it on each call.
 */
package com.ralmevex.me.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.GatewayDataTestBase;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sensor tab's detail dialogs, each opened from its tile against the gateway stand-in. */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorDetailTest extends GatewayDataTestBase {
	/**
	 * Set by sensorTab or login and replaced after recreate; it must be set before open or tile is
	 * used.
	 */
	private MainActivity activity;

	/**
	 * The tab is entered by clicking the view two levels above R.id.sensor, not R.id.sensor
	 * itself.
	 */
	private void sensorTab() {
		activity = login();
		((View) activity.findViewById(R.id.sensor).getParent().getParent()).performClick();
		// The pump lets the tab switch and its list settle before tiles are looked up.
		pump(300);
	}

	/** The sensor tab's refresh leaves requests running: their late replies must not reach the next test's activity. */
	private Sensor tile(int dev) {
		// Looked up anew on every call rather than kept, so each poll sees the sensor list as it
		// stands.
		return sensor(activity, dev);
	}

	/** Scrolls the grid to the device's tile, taps it and returns the detail dialog it shows. */
	private BasicSensorFragment open(final int dev) {
		// The grid is the listView inside the sensor list view, and only tiles it has attached can
		// be clicked.
		final GridView grid = (GridView) activity.getSensorListView().findViewById(R.id.listView);
		waitFor(() -> {
			View view = tile(dev).getSensorView();
			// A tile view with no parent is not in the grid yet, so the grid is scrolled to that
			// sensor's index and the poll returns false to try again.
			if (view.getParent() == null) {
				grid.setSelection(activity.getSensorListView().getSensors().indexOf(tile(dev)));
				return false;
			}
			// performClick returns true only when a click listener ran, so the wait ends once the
			// tap was handled.
			return view.performClick();
		});
		return shown();
	}

	private BasicSensorFragment shown() {
		// The pump lets the fragment transaction commit before visibility is checked.
		pump(200);
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			// isVisible skips a fragment that is added but not shown.
			if (f instanceof BasicSensorFragment && f.isVisible()) {
				return (BasicSensorFragment) f;
			}
		}
		throw new AssertionError("no detail shown");
	}

	private static View view(Fragment f, int id) {
		// The lookup stays within the fragment's own view tree, so a view with the same id
		// elsewhere in the activity is not picked up.
		return f.getView().findViewById(id);
	}

	private static String text(Fragment f, int id) {
		return ((TextView) view(f, id)).getText().toString();
	}

	/** Sends a control request to the gateway stand-in, as another client would. */
	private JsonObject gateway(String control) throws Exception {
		// The control object is wrapped as {"control":...}, URL-encoded as UTF-8 and sent as the
		// json parameter of a GET to sdk.cgi at the base's address.
		URL url = new URL("http://" + address() + "/sdk.cgi?json=" + URLEncoder.encode("{\"control\":" + control + "}", "UTF-8"));
		// try-with-resources closes the reader, and with it the connection stream, whether parsing
		// succeeds or throws.
		try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	private void waitForGateway(int dev, int basicValue) {
		waitFor(() -> {
			// Asks the gateway for all its devices and takes the one whose uid matches; the first
			// channel's basicvalue must equal the expected value.
			for (JsonElement d : gateway("{\"cmd\":\"getdevice\",\"uid\":1}").getAsJsonArray("device")) {
				if (d.getAsJsonObject().get("uid").getAsInt() == dev) {
					return d.getAsJsonObject().getAsJsonArray("channel").get(0).getAsJsonObject().get("basicvalue").getAsInt() == basicValue;
				}
			}
			// A device missing from the reply keeps the wait polling rather than failing at once.
			return false;
		});
	}

	private static AlertDialog latestAlert() {
		// Robolectric records the last alert dialog shown, which is the one the preceding click
		// opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int icon(Sensor sensor) {
		// getCreatedFromResId gives the drawable resource the tile's imageView1 was loaded from,
		// so icons are compared by resource id.
		return shadowOf(((ImageView) sensor.getSensorView().findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void eachTypeShowsItsDetailWithItsValue() {
		sensorTab();
		// Each row holds a uid, the expected fragment class and a text the dialog must show, or
		// null where no value text is checked; uids 2 and 15 both open the meter dialog.
		Object[][] shown = { { 2, MeterSensorFragment.class, "12.5W" }, { 3, TemperatureSensorFragment.class, "21.5 ℃ / 70.7 °F" },
				{ 4, IlluminationSensorFragment.class, "300 lx" }, { 5, DoorWindowSensorFragment.class, "Closed" },
				{ 6, PIRSensorFragment.class, null }, { 7, DefaultSensorFragment.class, "45%" }, { 8, SmokeFragment.class, "Alarm off" },
				{ 9, DimmerSensorFragment.class, "50%" }, { 10, SirenSensorFragment.class, null }, { 11, CurrtainSensorFragment.class, "0%" },
				{ 12, RemoteSensorFragment.class, null }, { 13, DoorLockSensorFragment.class, "Locked" }, { 15, MeterSensorFragment.class, "6.0W" } };
		for (Object[] expected : shown) {
			BasicSensorFragment f = open((Integer) expected[0]);
			assertEquals(expected[1], f.getClass());
			// Every dialog shows the channel's name as the tile has it.
			assertTrue(texts(f.getView()).contains(tile((Integer) expected[0]).getChannel().name));
			if (expected[2] != null) {
				assertTrue(expected[0] + ": " + texts(f.getView()), texts(f.getView()).contains(expected[2]));
			}
			// Value, status and first button must each fit on one line where the layout has them
			// and they are shown; view() gives null for an id the layout lacks, and instanceof
			// rejects null.
			for (int id : new int[] { R.id.value, R.id.status, R.id.button1 }) {
				View line = view(f, id);
				if (line instanceof TextView && line.isShown()) {
					assertEquals(expected[0] + ": " + texts(line), 1, ((TextView) line).getLineCount());
				}
			}
			// Each dialog is dismissed and pumped away before the next opens, so shown() finds
			// only the new one.
			f.dismiss();
			pump(100);
		}
		// Device 15's meter dialog hides imageView2, the view that uid 2's dialog uses as its
		// switch.
		assertEquals(View.GONE, open(15).getView().findViewById(R.id.imageView2).getVisibility());
	}

	@Test
	public void plugIsSwitchedOnAndOff() throws Exception {
		sensorTab();
		BasicSensorFragment f = open(2);
		// Another plug's switch report leaves this plug's switch off.
		gateway("{\"cmd\":\"switch\",\"uid\":15,\"chid\":1,\"val\":255}");
		waitFor(() -> tile(15).getChannel().basicvalue == 255);
		// The pump lets any redraw caused by uid 15's report reach the open dialog of uid 2 before
		// its icon is checked.
		pump(300);
		assertEquals(R.drawable.ic_plug_off, shadowOf(((ImageView) view(f, R.id.imageView2)).getDrawable()).getCreatedFromResId());
		// Each tap toggles the plug: the first makes the gateway's value 255 and the tile icon
		// ic_plug_01, the second makes it 0 and ic_plug_02.
		view(f, R.id.imageView2).performClick();
		waitForGateway(2, 255);
		waitFor(() -> icon(tile(2)) == R.drawable.ic_plug_01);
		view(f, R.id.imageView2).performClick();
		waitForGateway(2, 0);
		waitFor(() -> icon(tile(2)) == R.drawable.ic_plug_02);
	}

	@Test
	public void lightIsDimmed() {
		sensorTab();
		BasicSensorFragment f = open(9);
		// imageView4 raises the dimmer to 99 at the gateway; the tile's status and the percent
		// text must both read 99%.
		view(f, R.id.imageView4).performClick();
		waitForGateway(9, 99);
		waitFor(() -> "99%".equals(tile(9).getSensorView().getStatus()));
		assertEquals("99%", text(f, R.id.percent));
		// The screen is built anew, as on turning the tablet, while the detail shows
		activity = controller.recreate().get();
		pump(1000);
		// After the recreated activity settles, no detail fragment may be left in its fragment
		// manager.
		for (Fragment shown : activity.getFragmentManager().getFragments()) {
			assertFalse(shown instanceof BasicSensorFragment);
		}
	}

	@Test
	public void curtainIsMoved() {
		sensorTab();
		BasicSensorFragment f = open(11);
		view(f, R.id.imageView4).performClick();
		// The percentage follows the buttons and the seek bar at once.
		assertEquals("99%", text(f, R.id.value));
		// The gateway then confirms 99, and the dialog and tile must agree.
		waitForGateway(11, 99);
		waitFor(() -> "99%".equals(text(f, R.id.value)) && "99%".equals(tile(11).getSensorView().getStatus()));
		// imageView3 sets the value to 0% at once, before any reply.
		view(f, R.id.imageView3).performClick();
		assertEquals("0%", text(f, R.id.value));
		SeekBar seekBar = (SeekBar) view(f, R.id.seekBar1);
		seekBar.setProgress(40);
		// The seek bar's listener is called directly as at the end of a drag; the percentage must
		// follow right away.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals("40%", text(f, R.id.value));
	}

	@Test
	public void pirSensitivityIsSet() {
		sensorTab();
		BasicSensorFragment f = open(6);
		SeekBar seekBar = (SeekBar) view(f, R.id.seekBar1);
		seekBar.setProgress(128);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		waitForGateway(6, 128);
		// The chosen sensitivity is also kept locally as the PIR value once the gateway holds 128.
		waitFor(() -> LocalStorageManager.getPIRValue(activity) == 128);
	}

	@Test
	public void sirenSoundsAndIsMuted() {
		sensorTab();
		BasicSensorFragment f = open(10);
		// imageView4 makes the gateway's siren value 3; textView1 then sets it back to 0.
		view(f, R.id.imageView4).performClick();
		waitForGateway(10, 3);
		view(f, R.id.textView1).performClick();
		waitForGateway(10, 0);
	}

	@Test
	public void doorLockIsUnlockedAndLocked() {
		sensorTab();
		BasicSensorFragment f = open(13);
		// button2 shows Unlocked in the dialog before the gateway reports 0; button1 locks again
		// with 255, and the tile follows each change.
		view(f, R.id.button2).performClick();
		assertEquals("Unlocked", text(f, R.id.status));
		waitForGateway(13, 0);
		waitFor(() -> "Unlocked".equals(tile(13).getSensorView().getStatus()));
		view(f, R.id.button1).performClick();
		waitForGateway(13, 255);
		waitFor(() -> "Locked".equals(tile(13).getSensorView().getStatus()));
		assertEquals("Locked", text(f, R.id.status));
	}

	@Test
	public void sensorIsRenamed() throws Exception {
		sensorTab();
		BasicSensorFragment f = open(3);
		// Tapping the title opens a one-field rename dialog; its positive button renames the
		// dialog, the tile's channel and the stored entry under "1.3.1".
		view(f, R.id.title).performClick();
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.editText1)).setText("Living room");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(100);
		assertEquals("Living room", text(f, R.id.title));
		assertEquals("Living room", tile(3).getChannel().name);
		waitFor(() -> stored().contains("\"1.3.1\":\"Living room\""));
	}

	@Test
	public void deviceSettingIsWrittenAndReadBack() {
		sensorTab();
		BasicSensorFragment f = open(2);
		ViewGroup frame = (ViewGroup) f.getView().getParent();
		// The last child of the dialog's parent frame is clicked to open the param and value
		// dialog.
		frame.getChildAt(frame.getChildCount() - 1).performClick();
		AlertDialog dialog = latestAlert();
		final EditText value = (EditText) dialog.findViewById(R.id.value);
		((EditText) dialog.findViewById(R.id.param)).setText("report_interval");
		value.setText("30");
		dialog.findViewById(R.id.btn_write).performClick();
		// A successful write shows the toast "Completed".
		waitFor(() -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
		// The value field is emptied so the read passes only by filling it with 30 from the
		// gateway.
		value.setText("");
		dialog.findViewById(R.id.btn_read).performClick();
		waitFor(() -> "30".equals(value.getText().toString()));
		// A reply that comes after the detail is closed.
		final int toasts = ShadowToast.shownToastCount();
		// Holding the gateway's lock holds back the write's reply until the dialog has been
		// dismissed; the late reply must still add a "Completed" toast.
		synchronized (gateway) {
			dialog.findViewById(R.id.btn_write).performClick();
			f.dismiss();
			pump(300);
		}
		// The toast count rising past the count taken before the write shows that a new toast
		// came.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Completed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventLogFillsFromGatewayEventsAndIsCleared() {
		sensorTab();
		// The dialog opens while the gateway holds back a refresh reply, which then comes.
		BasicSensorFragment f;
		// With the gateway's lock held, a refresh reply is pending while the siren dialog opens;
		// it arrives in the later pump, and the log must still start empty.
		synchronized (gateway) {
			pump(1500);
			f = open(10);
		}
		pump(1000);
		final ListView log = (ListView) view(f, R.id.listView1);
		assertEquals(0, log.getCount());
		// imageView2 changes the siren, and the resulting event adds one "Changed to" entry to the
		// log.
		view(f, R.id.imageView2).performClick();
		waitFor(() -> log.getCount() == 1);
		assertTrue(log.getItemAtPosition(0).toString().contains("Changed to"));
		ViewGroup root = (ViewGroup) f.getView();
		// The view just before the list in the dialog's root clears the log; both the list and the
		// tile's own logger must end empty.
		root.getChildAt(root.indexOfChild(log) - 1).performClick();
		assertEquals(0, log.getCount());
		assertTrue(tile(10).getLogger().getLogs().isEmpty());
	}

	@Test
	public void cameraShowsItsPictureAndIsRemoved() throws Exception {
		// Stored data with one camera and no rooms is seeded before login.
		store("{\"rooms\":[],\"cameras\":[{\"uid\":\"CAMERA00000000000001\",\"password\":\"admin\",\"display\":\"Hall\"}]}");
		sensorTab();
		waitFor(() -> MainActivity.sCameraDevices.size() == 1);
		// The adapter's first camera view is clicked, retried until it exists and its click is
		// handled.
		waitFor(() -> activity.getSensorListView().viewAdapter.getCameraView(0).findViewById(R.id.parent).performClick());
		final IPCamSensorFragment f = (IPCamSensorFragment) shown();
		assertEquals("Hall", text(f, R.id.camera_name));
		// The status text starts with Connected once the camera link is up.
		waitFor(() -> text(f, R.id.status).startsWith("Connected"));
		// button1 asks for removal; confirming empties the camera list, hides the detail and drops
		// the camera's uid from stored data.
		view(f, R.id.button1).performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		assertTrue(MainActivity.sCameraDevices.isEmpty());
		assertFalse(f.isVisible());
		waitFor(() -> !stored().contains("CAMERA00000000000001"));
	}

	/**
	 * The partial update and a switch event redraw a meter, a door lock and a remote as their own kind.
	 * A temperature sensor keeps its user's name.
	 */
	@Test
	public void partialUpdateAndSwitchEventRedrawMeterDoorLockAndRemote() throws Exception {
		// The stored name under "1.3.1" must show on tile 3 both before and after the updates.
		store("{\"rooms\":[],\"targetNames\":{\"1.3.1\":\"Living room\"}}");
		activity = login();
		waitFor(() -> texts(tile(3).getSensorView()).contains("Living room"));
		gateway("{\"cmd\":\"switch\",\"uid\":15,\"chid\":1,\"val\":255}");
		waitFor(() -> tile(15).getChannel().basicvalue == 255);
		assertEquals(R.drawable.ic_meter, icon(tile(15)));
		// A spare meter sensor only receives the partial update's reply; its name changing to
		// "updated" shows the reply was handled.
		final Sensor spare = Sensor.composeSensor(activity, 0, 0, 0, Sensor.Meter2);
		NetworkManager.getUpdateDeviceInfo(activity, 1, spare, updated -> spare.getChannel().name = "updated");
		waitFor(() -> "updated".equals(spare.getChannel().name));
		// After the partial update, uid 15 keeps the meter icon, uid 13 stays Locked, uid 12 keeps
		// ic_binary and tile 3 keeps its user's name.
		assertEquals(R.drawable.ic_meter, icon(tile(15)));
		assertEquals("Locked", tile(13).getSensorView().getStatus());
		assertEquals(R.drawable.ic_binary, icon(tile(12)));
		assertTrue(texts(tile(3).getSensorView()).contains("Living room"));
	}
}
