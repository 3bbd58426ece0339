package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.belbezo.android.ProgressHUD;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.GatewayDataTestBase;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The macro tab's cards (MacroFragment's cover flow) against the gateway stand-in: each edit is sent
 * to send.dat and comes back when the app reloads get.dat.
 */
public class MacroFragmentTest extends CardEditing {

	@Before
	public void openTheTab() {
		// The tab's icon, whose grandparent open() clicks, and the tab's page index in the pager.
		icon = R.id.macro;
		page = 3;
	}

	MacroInfo macro() {
		// The list is replaced on each reload, so this must be called again after reload rather
		// than kept.
		return MacroFragment.getMacroInfos().get(0);
	}

	@Test
	public void createsRenamesAndEnablesAMacro() throws Exception {
		open(null);
		// Card -1 is the add card; its image opens the name dialog.
		tap(card(f, -1).findViewById(R.id.imageView1));
		ok(typed("Wake"));
		assertEquals("Wake", stored("macros").getJSONObject(0).getString("title"));
		// A second macro with the same name is refused with a toast, and nothing more is stored.
		tap(card(f, -1).findViewById(R.id.imageView1));
		ok(typed("Wake"));
		assertEquals(a.getString(R.string.toast_error_duplicate_name), ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored("macros").length());

		View title = card(f, 0).findViewById(R.id.macro_info_title);
		tap(title.findViewById(R.id.textView1));
		ok(typed("Wake up"));
		// MACRO starts with enabled 0; the switch turns it to 1.
		tap(card(f, 0).findViewById(R.id.switch_bt));
		reload(a);
		assertEquals("Wake up", macro().title);
		assertEquals(1, macro().enabled);
		assertTrue(texts(card(f, 0)).contains("Wake up"));
	}

	@Test
	public void changesTheIconAndDeletesAMacro() throws Exception {
		open("{\"macros\":[" + MACRO + "," + MACRO.replace("Wake", "Late") + "]}");
		tap(card(f, 0).findViewById(R.id.macro_info_title).findViewById(R.id.imageView3));
		((GridView) popup().findViewById(R.id.gridview)).performItemClick(null, 2, 2);
		settle();
		assertEquals("ic_dimmer", stored("macros").getJSONObject(0).getString("icon_name"));
		reload(a);
		assertEquals("ic_dimmer", macro().iconName);

		tap(card(f, 0).findViewById(R.id.macro_info_title).findViewById(R.id.imageView1));
		// the side list drops the deleted macro at once, so its rows keep to their macros
		assertEquals(Arrays.asList("Late", "OFF"), texts(f.getView().findViewById(R.id.list)));
		reload(a);
		assertEquals(1, MacroFragment.getMacroInfos().size());
	}

	@Test
	public void setsTheTriggerItsConditionHoldTimeAndDuration() throws Exception {
		open("{\"macros\":[" + MACRO + "]}");
		// A sensor of type 11, dropped on the event slot, becomes the trigger; the assertions
		// expect its device uid to be 3.
		dragIn(a, 11, card(f, 0).findViewById(R.id.event).findViewById(R.id.iconViews));
		card(f, 0).findViewById(R.id.event).findViewById(R.id.iconViews).performClick();
		View popup = popup();
		((NumberPicker) popup.findViewById(R.id.numberPicker1)).setValue(0);
		((NumberPicker) popup.findViewById(R.id.numberPicker2)).setValue(25);
		popup.findViewById(R.id.ok).performClick();
		settle();
		assertTrue(texts(card(f, 0)).contains("> 25°C/77°F"));
		tap(card(f, 0).findViewById(R.id.time).findViewById(R.id.iconViews));
		// Hold time of the trigger's condition, in seconds.
		ok(picked(5));
		tap(card(f, 0).findViewById(R.id.count_time_layout).findViewById(R.id.iconViews));
		// The macro's own duration, in seconds.
		ok(picked(30));
		reload(a);
		assertEquals(3, macro().trigger.getSensor().getDevice().uid);
		assertEquals(">", macro().trigger.op);
		assertEquals(25, macro().trigger.threshold);
		assertEquals(5, macro().trigger.duration);
		assertEquals(30, macro().duration);
		assertTrue(texts(card(f, 0)).containsAll(List.of("5s", "30s")));
	}

	@Test
	public void addsSetsAndRemovesActionSensors() throws Exception {
		open("{\"macros\":[" + MACRO + "]}");
		// The sensors are added in drag order, so comps 0, 1 and 2 follow this array.
		for (int functype : new int[] { 22, 25, 26 }) {
			dragIn(a, functype, card(f, 0).findViewById(R.id.gridview));
		}
		List<SensorComps> comps = macro().sceneInfo.sensorComps;
		assertEquals(3, comps.size());
		tile(f, comps.get(0)).performClick();
		((Switch) popup().findViewById(R.id.switch1)).setChecked(true);
		settle();
		tile(f, comps.get(1)).performClick();
		// The third choice sets the value 3, shown as "Siren 3".
		popup().findViewById(R.id.icon3).performClick();
		settle();
		tile(f, comps.get(2)).performClick();
		NumberPicker picker = (NumberPicker) popup().findViewById(R.id.numberPicker1);
		((NumberPicker.OnValueChangeListener) field(picker, NumberPicker.class, "mOnValueChangeListener")).onValueChange(picker, 0, 40);
		settle();

		View plug = tile(f, comps.get(0));
		// The long click installs the tile's drag listener, which the next lines read.
		plug.performLongClick();
		dragListener(plug).onDrag(plug, drag(DragEvent.ACTION_DRAG_STARTED));
		// Dropping on the bin removes the first sensor, so the other two shift to indexes 0 and 1.
		drop(card(f, 0).findViewById(R.id.content_discard));
		dragListener(plug).onDrag(plug, drag(DragEvent.ACTION_DRAG_ENDED));
		reload(a);
		comps = macro().sceneInfo.sensorComps;
		assertEquals(2, comps.size());
		assertEquals(3, comps.get(0).value);
		assertEquals(40, comps.get(1).value);
		assertTrue(texts(card(f, 0)).containsAll(List.of("Siren 3", "40%")));
	}

	@Test
	public void usesASceneAndRunsTheMacroNow() throws Exception {
		// seven scenes: one more than the chooser has rows for
		String more = "";
		// Evening plus S2 to S7: seven scenes in all.
		for (int i = 2; i <= 7; i++) {
			more += ",{\"title\":\"S" + i + "\",\"icon_name\":\"\",\"icon\":\"\",\"comps\":[]}";
		}
		open("{\"scenes\":[{\"title\":\"Evening\",\"icon_name\":\"\",\"icon\":\"\",\"comps\":[{\"target\":{\"dev\":2,\"if\":1,\"ch\":1},\"value\":255}]}" + more + "],"
				+ "\"macros\":[" + MACRO + "]}");
		tap(card(f, 0).findViewById(R.id.add_device_layout).findViewById(R.id.imageView1));
		// Row 6 holds the sixth scene; a seventh has no row.
		assertEquals("S6", ((TextView) popup().findViewById(R.id.item6)).getText().toString());
		popup().findViewById(R.id.item1).performClick();
		settle();
		// Once a scene is used, adding a sensor is refused; the toast's text is matched exactly as
		// the app spells it.
		dragIn(a, 22, card(f, 0).findViewById(R.id.gridview));
		assertEquals("Can't add new senesor in the Macro", ShadowToast.getTextOfLatestToast());
		reload(a);
		assertEquals("Evening", macro().sceneInfo.title);
		assertTrue(macro().isUsedScene);

		tap(card(f, 0).findViewById(R.id.content_play));
		// The HUD is open while the run request is out; its closing marks the end of the run.
		final Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(hud instanceof ProgressHUD && hud.isShowing());
		waitFor(() -> !hud.isShowing());
		// Evening's only component sets device 2 to 255.
		assertEquals(255, basicValue(2));
	}
}

/**
 * Opens the macro or schedule tab on data stored on the gateway stand-in, and does to its cards
 * what a user does: taps, dialogs, popups and drags from the sensor tab.
 */
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class CardEditing extends GatewayDataTestBase {
	MainActivity a;
	Fragment f;
	int icon, page;

	/** The requests the app has handed to its pool and that have not ended yet. */
	static AtomicInteger requests;

	@Before
	public void forgetListsAndCountRequests() {
		// These lists are static and outlive a test, so each test starts them empty.
		MacroFragment.getMacroInfos().clear();
		ScheduleFragment.getScheduleInfos().clear();
		SceneFragment.getSceneInfoInfos().clear();
		// A counter of this test's own: requests of an earlier test may still end later.
		final AtomicInteger counter = requests = new AtomicInteger();
		// No core threads, an unbounded maximum and a SynchronousQueue: each task gets a thread at
		// once and is never queued, so the count never sees a queued task.
		NetworkManager.sExecutorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
			@Override
			public void execute(Runnable command) {
				// Counted before handing over, so settle cannot see zero between the hand-over and
				// the start.
				counter.incrementAndGet();
				super.execute(command);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				// ThreadPoolExecutor calls this after each task, also when it throws, so a failed
				// request still lowers the count.
				counter.decrementAndGet();
			}
		};
	}

	/** Stores the JSON (if any) on the gateway as the app's data, logs in and shows the tab. */
	void open(String storedJson) throws Exception {
		if (storedJson != null) {
			store(storedJson);
		}
		a = login();
		((View) a.findViewById(icon).getParent().getParent()).performClick();
		pump(300);
		f = ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(page);
	}

	// A macro as the app stores it, with no trigger, scene or sensors yet
	static final String MACRO = "{\"title\":\"Wake\",\"icon_name\":\"\",\"icon\":\"\",\"enabled\":0,\"priority\":0,\"user_notification_message\":\"\","
			+ "\"duration\":0,\"scene\":{\"title\":\"\",\"icon_name\":\"\",\"icon\":\"\",\"comps\":[]},\"triggers\":[]}";

	/** Brings the card at the position (-1: the add card) to the middle of the cover flow, and returns it. */
	static View card(Fragment f, int position) {
		final Gallery flow = (Gallery) f.getView().findViewById(R.id.coverflow);
		// -1 maps to the last position, the add card.
		final int at = position < 0 ? flow.getCount() - 1 : position;
		flow.setSelection(at);
		// Until layout has run, the selected view can be missing or belong to the previous
		// position.
		waitFor(() -> !flow.isLayoutRequested() && flow.getSelectedItemPosition() == at && flow.getSelectedView() != null);
		return flow.getSelectedView();
	}

	/** The tile of an action sensor as the card's grid shows it. */
	static View tile(Fragment f, SensorComps comps) {
		// Brings the first card to the middle so its grid tiles are laid out.
		card(f, 0);
		return comps.sensor.getSensorView();
	}

	/** A tap as the cards' touch listeners see it, then the wait for the single tap to be confirmed. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time; the up comes 50 ms later, a short tap rather than a
		// long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// 400 ms is longer than the double-tap timeout, so the tap is confirmed as single.
		pump(400);
		settle();
	}

	/** The content of the popup last shown. */
	static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails when the last popup has already closed.
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	static AlertDialog typed(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(text);
		return dialog;
	}

	static AlertDialog picked(int value) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(value);
		return dialog;
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Lets the app handle what is posted, then waits until its requests (sends to send.dat among them) are done. */
	static void settle() {
		pump(100);
		// requests is the counter set up in @Before for this test.
		waitFor(() -> requests.get() == 0);
	}

	/** Drags a sensor from the sensor tab onto the view: the drag starts at its tile, then drops. */
	static void dragIn(MainActivity a, int functype, View target) throws Exception {
		for (Sensor sensor : a.getSensorListView().getSensors()) {
			// The first sensor of that type is the one dragged.
			if (sensor.getChannel().functype == functype) {
				// An inner class, so it is built on the sensor list view.
				View.OnDragListener from = a.getSensorListView().new SensorDragListener(sensor);
				from.onDrag(sensor.getSensorView(), drag(DragEvent.ACTION_DRAG_STARTED));
				drop(target);
				from.onDrag(sensor.getSensorView(), drag(DragEvent.ACTION_DRAG_ENDED));
				return;
			}
		}
		throw new AssertionError("no sensor of type " + functype);
	}

	static void drop(View target) throws Exception {
		dragListener(target).onDrag(target, drag(DragEvent.ACTION_DROP));
		settle();
	}

	/** A drag event as the framework delivers it; the app's drags carry no local state. */
	static DragEvent drag(int action) throws Exception {
		// The no-argument obtain is not public, hence reflection; the action is then written into
		// mAction.
		Method obtain = DragEvent.class.getDeclaredMethod("obtain");
		obtain.setAccessible(true);
		DragEvent event = (DragEvent) obtain.invoke(null);
		Field field = DragEvent.class.getDeclaredField("mAction");
		field.setAccessible(true);
		field.setInt(event, action);
		return event;
	}

	static View.OnDragListener dragListener(View v) throws Exception {
		Object info = field(v, View.class, "mListenerInfo");
		// The view must have some listener set, or mListenerInfo is null and this throws.
		return (View.OnDragListener) field(info, info.getClass(), "mOnDragListener");
	}

	static Object field(Object o, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(o);
	}

	/** Has the app load its stored data again, and waits until the tabs are rebuilt from it. */
	static void reload(MainActivity a) {
		settle();
		// getServerData installs new list objects, so a change of identity in either list marks
		// the reload as done.
		final List<?> macros = MacroFragment.getMacroInfos(), schedules = ScheduleFragment.getScheduleInfos();
		NetworkManager.getServerData(a);
		waitFor(() -> MacroFragment.getMacroInfos() != macros || ScheduleFragment.getScheduleInfos() != schedules);
		// Gives the tabs time to build their cards from the new lists.
		pump(300);
	}

	/** The array the gateway stand-in holds under the key of the app's stored data. */
	JSONArray stored(String key) throws Exception {
		settle();
		return new JSONObject(stored()).getJSONArray(key);
	}

	/** The basic value of a device's first channel, as the gateway stand-in reports it. */
	int basicValue(int device) throws Exception {
		String json = URLEncoder.encode("{\"control\":{\"cmd\":\"getdevice\",\"uid\":1}}", "UTF-8");
		Scanner in = new Scanner(new URL("http://" + address() + "/sdk.cgi?json=" + json).openStream(), "UTF-8");
		// "\\A" makes the whole reply one token.
		JSONArray devices = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("device");
		in.close();
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getInt("uid") == device) {
				// Channel 0 is the first channel.
				return devices.getJSONObject(i).getJSONArray("channel").getJSONObject(0).getInt("basicvalue");
			}
		}
		throw new AssertionError("no device " + device);
	}
}
