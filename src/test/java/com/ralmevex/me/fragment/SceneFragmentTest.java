/*
 * Robolectric tests of the scene tab's pager, whose page 0 is home (alarm and scene grid),
 * followed by one page per scene and the add page last. They cover creating, renaming, changing
 * the icon of and deleting scenes, and filling scenes with sensor tiles by dragging. They also
 * cover setting tile values through popups, running scenes, setting the alarm, and a schedule that
 * shares a scene. Results are checked in the views and in the stored gateway data through stored()
 * and waitStored. reload() restarts the activity after clearing SceneFragment's static scene list
 * and alarm, so what shows next comes from what was stored. Those statics outlive an activity, so
 * forgetScenes also runs before each test.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.GatewayDataTestBase;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The scene tab's pager: the home page (alarm, scene grid), a page per scene and the add page. */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SceneFragmentTest extends GatewayDataTestBase {
	/**
	 * %s takes the comps list, so String.format(PARTY, "") is an empty scene titled Party.
	 */
	private static final String PARTY = "{\"title\":\"Party\",\"icon_name\":\"\",\"icon\":\"\",\"comps\":[%s]}";
	/**
	 * A component setting channel 1 of device 2 to 255.
	 */
	private static final String PLUG_ON = "{\"target\":{\"dev\":2,\"if\":1,\"ch\":1},\"value\":255}";
	private MainActivity activity;

	@Before
	public void forgetScenes() {
		// Static state: without this, scenes from one test would remain in the next.
		SceneFragment.getSceneInfoInfos().clear();
		SceneFragment.alarmInfo = new AlarmInfo();
	}

	/** Logs in again, with nothing kept in memory, so that what shows comes from get.dat. */
	private void reload() {
		if (activity != null) {
			// The old activity is shut down before logging in again, then the in-memory scenes and
			// alarm are cleared.
			controller.pause().stop().destroy();
			forgetScenes();
		}
		activity = login();
		// More than five sensors means the device list has loaded, which the scene tiles depend
		// on.
		waitFor(() -> activity.getSensorListView().getSensors().size() > 5);
	}

	private ViewPager pager() {
		return (ViewPager) activity.sceneFragment.getView().findViewById(R.id.viewPager);
	}

	/** Shows the page and returns it: 0 is home, the last the add page, the others a scene each. */
	private View page(int position, int id, String title) {
		// The pager keeps neighbouring pages as children, so the page is found by the view it
		// holds (and its text when a title is given), not by child index.
		pager().setCurrentItem(position);
		pump(200);
		for (int i = 0; i < pager().getChildCount(); i++) {
			View v = pager().getChildAt(i).findViewById(id);
			if (v != null && (title == null || title.equals(((TextView) v).getText().toString()))) {
				return pager().getChildAt(i);
			}
		}
		throw new AssertionError("no page " + position);
	}

	private View scenePage(String title) {
		// Scene pages start at 1 because 0 is home. An unknown title gives indexOf(null) = -1, so
		// page 0 is shown, the title check fails, and an AssertionError follows.
		return page(SceneFragment.getSceneInfoInfos().indexOf(scene(title)) + 1, R.id.title, title);
	}

	private static SceneInfo scene(String title) {
		for (SceneInfo s : SceneFragment.getSceneInfoInfos()) {
			if (s.title.equals(title)) {
				return s;
			}
		}
		return null;
	}

	/** A single tap, confirmed once the double-tap time has passed. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A 20 ms tap; the 300 ms pump lets the gesture detector confirm it as a single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
		pump(300);
	}

	/** Types the text into the latest dialog and presses OK. */
	private static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(text);
		// The pump lets the dialog's listener and anything it posts run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(100);
	}

	private View popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
	}

	private void waitStored(String part) {
		waitFor(() -> stored().contains(part));
	}

	/** Hands the view's drag listener an event as the framework would, carrying the drag's clip. */
	private static boolean drag(View target, int action) throws Exception {
		// Reads the mListenerInfo field directly, so the target must already have a listener
		// holder set by an earlier listener call.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Field listener = info.getType().getDeclaredField("mOnDragListener");
		listener.setAccessible(true);
		// what Sensor.showShadow puts in the drag: the id of the tile, which has none
		ClipData clip = ClipData.newPlainText("-1", "-1");
		// Only public overloads are searched; the first one with more than two parameters takes
		// the action first and zeros for the rest. The listener's return value is passed back.
		for (Method m : DragEvent.class.getMethods()) {
			if (m.getName().equals("obtain") && m.getParameterTypes().length > 2) {
				Class<?>[] types = m.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = i == 0 ? action : types[i] == float.class ? 0f : types[i] == int.class ? 0
							: types[i] == boolean.class ? false : types[i] == ClipData.class ? clip
							: types[i] == ClipDescription.class ? clip.getDescription() : null;
				}
				DragEvent e = (DragEvent) m.invoke(null, args);
				return ((View.OnDragListener) listener.get(info.get(target))).onDrag(target, e);
			}
		}
		throw new AssertionError("no DragEvent.obtain");
	}

	/** The scene pager's page on the screen. */
	private View shownPage() {
		// the pager settles as its frames are drawn, which this host doesn't draw: as the last two would
		pager().computeScroll();
		pager().computeScroll();
		for (int i = 0; i < pager().getChildCount(); i++) {
			// The page whose left edge matches the pager's scroll position is the one on screen.
			if (pager().getChildAt(i).getLeft() == pager().getScrollX()) {
				return pager().getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** A finger's swipe across the scene pager, from right to left: the next page shows. */
	private void swipe() {
		// The finger goes down 400 px right of the pager's centre and moves left 100 px in each of
		// eight steps 10 ms apart, lifting 400 px left of centre at 90 ms: 800 px in 90 ms. The
		// 500 ms pump lets the page settle.
		float[] c = centre(pager());
		View root = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0] + 400, c[1], 0));
		for (int i = 1; i <= 8; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, c[0] + 400 - 100 * i, c[1], 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, c[0] - 400, c[1], 0));
		pump(500);
	}

	/** A finger drags the tile from the sensor tab over the Scenes tab onto the grid of the scene page shown there. */
	private void dragIn(int dev) throws Exception {
		fingerTap(tab(0));
		// The tile must be attached to the sensor grid before it can be dragged.
		waitFor(() -> sensor(activity, dev).getSensorView().getParent() != null);
		// The drop target is looked up only after hovering over the Scenes tab has shown that tab.
		fingerDrag(sensor(activity, dev).getSensorView(), () -> tab(2), () -> shownPage().findViewById(R.id.content));
	}

	private static View tile(View page, int i) {
		GridView grid = (GridView) page.findViewById(R.id.content);
		// Builds a fresh view from the adapter for the position, so it works whether or not the
		// grid has laid that child out.
		return grid.getAdapter().getView(i, null, grid);
	}

	@Test
	public void createRenameChangeIconAndDeleteAScene() {
		reload();
		// With no scenes, page 1 is the add page; tapping its add view opens the name dialog.
		tap(page(1, R.color.material_grey_850, null).findViewById(R.color.material_grey_850));
		answer("Evening");
		waitStored("\"title\":\"Evening\"");
		assertEquals(1, pager().getCurrentItem());
		tap(page(2, R.color.material_grey_850, null).findViewById(R.color.material_grey_850));
		answer("Evening");
		// A second scene with the same name is refused with a toast, leaving home, Evening and the
		// add page: 3 pages.
		assertEquals("Duplicate name", ShadowToast.getTextOfLatestToast());
		assertEquals(3, pager().getAdapter().getCount());

		tap(scenePage("Evening").findViewById(R.id.title));
		answer("Night");
		waitStored("\"title\":\"Night\"");
		tap(scenePage("Night").findViewById(R.id.icon));
		GridView icons = (GridView) popup().findViewById(R.id.gridview);
		// Icon position 1 maps to ic_room_4.
		icons.performItemClick(icons.getChildAt(1), 1, 1);
		waitStored("\"icon_name\":\"ic_room_4\"");

		reload();
		// After the reload, the home page's scene grid lists Night.
		assertTrue(texts(page(0, R.id.alarm_toggle, null)).contains("Night"));
		ImageView icon = (ImageView) scenePage("Night").findViewById(R.id.icon);
		assertEquals(R.drawable.ic_room_4, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The delete button removes the scene, and the pager drops back to home and the add page.
		tap(scenePage("Night").findViewById(R.id.imageView3));
		waitStored("\"scenes\":[]");
		assertEquals(2, pager().getAdapter().getCount());
	}

	@Test
	public void sensorsDraggedIntoASceneGetTargetsAndLeaveByTheBin() throws Exception {
		// no cameras, as the app stores it: the scene page has the room of the camera strip
		store("{\"cameras\":[],\"scenes\":[" + String.format(PARTY, "") + "]}");
		reload();
		// the log the app reads may tell of the login's own save: the next change of tab then reloads the scenes
		waitFor(() -> activity.currentSeq > 0);
		fingerTap(tab(0));
		waitFor(() -> !activity.doesUiNeedUpdate());
		fingerTap(tab(2));
		// The swipe moves from home to page 1, the only scene.
		swipe();
		assertEquals("Party", ((TextView) shownPage().findViewById(R.id.title)).getText().toString());
		dragIn(2);
		dragIn(9);
		dragIn(10);
		dragIn(3);
		// Device 3 is refused with an "Unknown" toast, and adding device 2 a second time adds
		// nothing, leaving devices 2, 9 and 10: three comps.
		assertEquals("Unknown", ShadowToast.getTextOfLatestToast());
		dragIn(2);
		assertEquals(3, scene("Party").sensorComps.size());
		waitStored("{\"dev\":10,\"if\":1,\"ch\":1},\"value\":0}");

		// the page's grid shows its tiles, with their names, on the screen
		View page = scenePage("Party");
		GridView content = (GridView) page.findViewById(R.id.content);
		Rect shown = new Rect();
		// The third tile must be fully visible: its visible height equals its height.
		assertTrue(content.getChildAt(2).getGlobalVisibleRect(shown));
		assertEquals(content.getChildAt(2).getHeight(), shown.height());
		assertTrue(texts(content).containsAll(java.util.Arrays.asList("Dimmer", "50%", "Siren")));
		// The plug's popup switch turns it on (255); the dimmer's seek bar is set to 40 and
		// applied by its button; the siren's popup buttons first store value 3, then value 0.
		tile(page, 0).performClick();
		((Switch) popup().findViewById(R.color.foreground_material_dark)).setChecked(true);
		tile(page, 1).performClick();
		SeekBar level = (SeekBar) popup().findViewById(R.color.default_title_indicator_footer_color);
		level.setProgress(40);
		shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
		popup().findViewById(R.color.default_title_indicator_selected_color).performClick();
		tile(page, 2).performClick();
		popup().findViewById(R.color.highlighted_text_material_light).performClick();
		waitStored("\"ch\":1},\"value\":3}");
		tile(page, 2).performClick();
		popup().findViewById(R.color.material_blue_grey_900).performClick();
		waitStored(PLUG_ON + ",{\"target\":{\"dev\":9,\"if\":1,\"ch\":1},\"value\":40},{\"target\":{\"dev\":10,\"if\":1,\"ch\":1},\"value\":0}");

		// Dragging the plug to the bin shows the bin's second view on enter, and the drop removes
		// the plug, so the comps then begin with device 9.
		View plug = tile(page, 0);
		assertTrue(plug.performLongClick());
		drag(plug, DragEvent.ACTION_DRAG_STARTED);
		View bin = page.findViewById(R.id.content_discard);
		drag(bin, DragEvent.ACTION_DRAG_ENTERED);
		assertEquals(View.VISIBLE, page.findViewById(R.id.content_discard_2).getVisibility());
		drag(bin, DragEvent.ACTION_DROP);
		drag(plug, DragEvent.ACTION_DRAG_ENDED);
		waitStored("\"comps\":[{\"target\":{\"dev\":9");

		// a device gone from the network shows as unknown: a tap offers to remove it
		Sensor.SensorView dimmer = (Sensor.SensorView) tile(page, 0);
		// The dimmer, now first, is marked as an unknown device; tapping it and confirming removes
		// it, leaving device 10.
		dimmer.setUnknowDevice();
		dimmer.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitStored("\"comps\":[{\"target\":{\"dev\":10");

		reload();
		// After the reload, the stored scene holds only device 10.
		assertEquals(1, ((GridView) scenePage("Party").findViewById(R.id.content)).getAdapter().getCount());
		assertEquals(10, scene("Party").sensorComps.get(0).sensor.getDevice().uid);
	}

	@Test
	public void aSceneRunsFromTheGridAndFromItsPage() throws Exception {
		// Party switches the plug on (255) and Quiet switches it off (0).
		store("{\"scenes\":[" + String.format(PARTY, PLUG_ON) + ","
				+ String.format(PARTY, PLUG_ON.replace("255", "0")).replace("Party", "Quiet") + "]}");
		reload();
		GridView grid = (GridView) page(0, R.id.alarm_toggle, null).findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// A tap on a scene in the home grid runs it, and the plug's channel reports the new value.
		grid.getAdapter().getView(0, null, grid).performClick();
		waitFor(() -> sensor(activity, 2).getChannel().basicvalue == 255);
		// The play button on a scene's own page runs that scene as well.
		scenePage("Quiet").findViewById(R.id.content_play).performClick();
		waitFor(() -> sensor(activity, 2).getChannel().basicvalue == 0);
	}

	@Test
	public void theAlarmIsArmedAndSet() {
		reload();
		View home = page(0, R.id.alarm_toggle, null);
		home.findViewById(R.id.alarm_toggle).performClick();
		// Arming saves the whole alarm with siren type 1, trigger 0 and duration 5, and shows the
		// lock icon.
		waitStored("\"alarm\":{\"enabled\":1,\"siren_type\":1,\"trigger_duration\":0,\"duration\":5}");
		ImageView lock = (ImageView) home.findViewById(R.id.ic_lock);
		assertEquals(R.drawable.ic_scenehomepage_alarm_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
		home.findViewById(R.id.alarm_toggle).performClick();
		waitStored("\"enabled\":0");

		ImageView tone = (ImageView) home.findViewById(R.id.ic_indicator);
		tone.performClick();
		// Dialog item 3 gives siren type 4, the red fourth-siren icon.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(R.drawable.ic_siren_4_red, shadowOf(tone.getDrawable()).getCreatedFromResId());
		// each save is sent on a thread of its own: the next change waits for it, as a finger would
		waitStored("\"siren_type\":4");
		EditText trigger = (EditText) home.findViewById(R.id.editText2);
		// Text that is not a number is entered and confirmed first; only the later "10" must end
		// up stored.
		trigger.setText("x");
		trigger.onEditorAction(EditorInfo.IME_ACTION_DONE);
		trigger.setText("10");
		trigger.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitStored("\"trigger_duration\":10");
		EditText duration = (EditText) home.findViewById(R.id.editText3);
		duration.setText("30");
		duration.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// All four alarm values are checked in one stored entry, then again after the reload.
		waitStored("\"alarm\":{\"enabled\":0,\"siren_type\":4,\"trigger_duration\":10,\"duration\":30}");

		reload();
		home = page(0, R.id.alarm_toggle, null);
		assertEquals("10", ((TextView) home.findViewById(R.id.editText2)).getText().toString());
		assertEquals("30", ((TextView) home.findViewById(R.id.editText3)).getText().toString());
		assertEquals(4, SceneFragment.alarmInfo.siren_type);
		assertEquals(R.drawable.ic_siren_4_red, shadowOf(((ImageView) home.findViewById(R.id.ic_indicator)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aScheduleShowsTheChangesOfItsScene() throws Exception {
		// once registered, the app keeps the schedule that names the scene joined to it until it saves
		reload();
		// The login's own save is waited for first, so the data stored next is not overwritten by
		// it.
		waitStored("registeredDevices");
		// One scene, Party, with the plug off, and a schedule Weekend whose macro names Party.
		store("{\"scenes\":[" + String.format(PARTY, PLUG_ON.replace("255", "0")) + "],\"schedules\":[{\"title\":\"Weekend\","
				+ "\"icon_name\":\"\",\"icon\":\"\",\"enabled\":1,\"start_month\":1,\"start_day\":1,\"start_hour\":8,"
				+ "\"start_minute\":0,\"end_month\":12,\"end_day\":31,\"end_hour\":9,\"end_minute\":0,\"weekdays\":65,"
				+ "\"repeat_type\":0,\"macro\":\"Party\"}]}");
		// Fetches the data just stored, so the schedule list is rebuilt from it.
		NetworkManager.getServerData(activity);
		waitFor(() -> ScheduleFragment.getScheduleInfos().size() == 1);
		View plug = tile(scenePage("Party"), 0);
		// The first tap opens the plug's popup, where the switch is turned on; the second tap
		// applies it.
		plug.performClick();
		((Switch) popup().findViewById(R.color.foreground_material_dark)).setChecked(true);
		plug.performClick();
		// The sensor held by the schedule's macro shows On, so the schedule shares the scene's
		// component objects rather than holding copies.
		Sensor shown = ScheduleFragment.getScheduleInfos().get(0).macroInfo.sceneInfo.sensorComps.get(0).sensor;
		assertEquals("On", shown.getSensorView().getStatus());
		waitStored(PLUG_ON);
	}
}
