/*
 * Checks the schedule tab's cards end to end. Each test loads schedules into the test gateway
 * through open, sometimes with scenes or macros too, then drives a card's views. It then checks
 * either the stored JSON the app sent back or the ScheduleInfo objects that reload builds again.
 * Cards are found by index through card and item, and the CardEditing helpers tap, ok, typed,
 * popup and settle answer the dialogs and let pending work finish. Because reload rebuilds
 * ScheduleFragment's static list, ScheduleInfo references are fetched again after it, as
 * schedule(i) does.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.belbezo.android.ProgressHUD;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The schedule tab's cards (ScheduleFragment's cover flow) against the gateway stand-in: each edit
 * is sent to send.dat and comes back when the app reloads get.dat.
 */
public class ScheduleFragmentTest extends CardEditing {
	// A schedule as the app stores it: 14 March 22:00 to 15 March 06:30, daily, nothing to do yet
	static final String NIGHT = "{\"title\":\"Night\",\"icon_name\":\"\",\"icon\":\"\",\"enabled\":0,\"start_month\":3,\"start_day\":14,"
			+ "\"start_hour\":22,\"start_minute\":0,\"end_month\":3,\"end_day\":15,\"end_hour\":6,\"end_minute\":30,\"weekdays\":127,"
			+ "\"repeat_type\":2,\"macro\":" + MACRO + "}";

	@Before
	public void openTheTab() {
		// icon and page name the schedules tab: its header icon and its position, 4, in the order
		// AppTestBase.tab uses.
		icon = R.id.schedule;
		page = 4;
	}

	/**
	 * Reads the live static list, so the result always comes from the latest reload rather than
	 * from an object kept from before it.
	 */
	ScheduleInfo schedule(int i) {
		return ScheduleFragment.getScheduleInfos().get(i);
	}

	/**
	 * Finds the row inside the card first and then the view inside that row, because the same view
	 * ids (textView1, content) recur in several rows.
	 */
	View item(int card, int row, int id) {
		return card(f, card).findViewById(row).findViewById(id);
	}

	@Test
	public void createsRenamesEnablesAndDeletesSchedules() throws Exception {
		open("{\"schedules\":[" + NIGHT + "]}");
		// Card -1 is the one whose first image adds a schedule; once it is named, Morning is
		// stored at index 1, after Night.
		tap(card(f, -1).findViewById(R.id.imageView1));
		ok(typed("Morning"));
		assertEquals("Morning", stored("schedules").getJSONObject(1).getString("title"));
		ListView list = (ListView) f.getView().findViewById(R.id.list);
		// The list's first row is Night, so its toggle sets Night's stored enabled field to 1.
		list.getChildAt(0).findViewById(R.id.toggle).performClick();
		settle();
		assertEquals(1, stored("schedules").getJSONObject(0).getInt("enabled"));

		// Card 1 is Morning, which is renamed Early and switched on. The first image in card 0's
		// title row then removes Night, leaving Early as the only schedule after the reload.
		tap(item(1, R.id.schedule_info_title, R.id.textView1));
		ok(typed("Early"));
		card(f, 1).findViewById(R.id.toggle).performClick();
		tap(item(0, R.id.schedule_info_title, R.id.imageView1));
		reload(a);
		assertEquals(1, ScheduleFragment.getScheduleInfos().size());
		assertEquals("Early", schedule(0).title);
		assertEquals(1, schedule(0).enabled);
		// The list refreshes separately from the cards, so the test waits until it shows the new
		// name.
		waitFor(() -> texts(list).contains("Early"));
	}

	@Test
	public void changesTheIconFromTheAppsIconsAndTheLibrary() throws Exception {
		// The edited card is index 2, Day, with two copies of Night before it.
		open("{\"schedules\":[" + NIGHT + "," + NIGHT + "," + NIGHT.replace("Night", "Day") + "]}");
		tap(item(2, R.id.schedule_info_title, R.id.imageView3));
		// Item 0 of the icon dialog opens the app's own icon grid; position 2 of that grid is
		// stored as ic_dimmer.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		((GridView) popup().findViewById(R.id.gridview)).performItemClick(null, 2, 2);
		settle();
		assertEquals("ic_dimmer", stored("schedules").getJSONObject(2).getString("icon_name"));

		tap(item(2, R.id.schedule_info_title, R.id.imageView3));
		// Item 1 opens the system content picker. Its result is faked with a bitmap in the data
		// extra, which the app keeps as picture data while it clears icon_name.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		settle();
		reload(a);
		assertEquals("", schedule(2).iconName);
		assertFalse(schedule(2).icon.isEmpty());

		// A large photo comes back as its Uri and is decoded at an eighth of its size
		File photo = new File(a.getCacheDir(), "photo.png");
		// An 800 by 800 picture decoded at an eighth gives 800 / 8 = 100, the width checked on the
		// card's icon.
		ImageIO.write(new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB), "png", photo);
		tap(item(2, R.id.schedule_info_title, R.id.imageView3));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		settle();
		ImageView icon = (ImageView) item(2, R.id.schedule_info_title, R.id.imageView3);
		assertEquals(100, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void setsTheDatesTimesAndFrequency() throws Exception {
		open("{\"schedules\":[" + NIGHT + "]}");
		// A date changed in a dialog closed with "No" is not saved by the next OK
		tap(item(0, R.id.item2, R.id.content));
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker1)).updateDate(2014, 5, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Item2 is the end date, as the end_month 3 and end_day 15 checks further down confirm.
		tap(item(0, R.id.item2, R.id.content));
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		// Item1 is the start date. DatePicker months count from 0, so month 11 is stored as 12,
		// and hour 7 minute 5 is shown as AM 07:05.
		tap(item(0, R.id.item1, R.id.content));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2014, 11, 24);
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(7);
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setMinute(5);
		ok((AlertDialog) dialog);
		assertTrue(texts(card(f, 0)).contains("AM 07:05"));

		tap(item(0, R.id.item3, R.id.content));
		// Item2 of the frequency popup opens the weekday chooser, a grid with one check box per
		// day.
		popup().findViewById(R.id.item2).performClick();
		View week = popup();
		GridView days = (GridView) week.findViewById(R.id.list);
		// Positions 0 and 6 are the two days missing from the Monday-to-Friday text. With position
		// i as bit i, 0x7f (127) minus 1 and 64 leaves 62, which is 0x3e.
		for (int day : new int[] { 0, 6 }) {
			((CheckBox) days.getAdapter().getView(day, null, days).findViewById(R.id.checkBox1)).setChecked(false);
		}
		// OK saves the chosen days, and settle and reload then rebuild the schedule from the
		// gateway.
		week.findViewById(R.id.ok).performClick();
		settle();
		reload(a);
		// start_hour is read from the stored JSON, and the other fields from the rebuilt
		// ScheduleInfo.
		JSONObject night = stored("schedules").getJSONObject(0);
		assertEquals(3, schedule(0).end_month);
		assertEquals(15, schedule(0).end_day);
		assertEquals(12, schedule(0).start_month);
		assertEquals(24, schedule(0).start_day);
		assertEquals(7, night.getInt("start_hour"));
		assertEquals(0x3e, schedule(0).weekdays);
		assertTrue(texts(card(f, 0)).contains("Monday, Tuesday, Wednesday, Thursday, Friday"));

		tap(item(0, R.id.item3, R.id.content));
		// Item1 of the frequency popup returns to every day, with all seven bits set.
		popup().findViewById(R.id.item1).performClick();
		settle();
		assertEquals(0x7f, stored("schedules").getJSONObject(0).getInt("weekdays"));
	}

	@Test
	public void attachesASceneOrAMacro() throws Exception {
		// Seven scenes and seven macros, one more than the chooser's six rows
		String scenes = "{\"title\":\"Evening\",\"icon_name\":\"\",\"icon\":\"\",\"comps\":[{\"target\":{\"dev\":2,\"if\":1,\"ch\":1},\"value\":255}]}", macros = MACRO;
		// Each extra macro is MACRO with Wake turned into Wake 2 up to Wake 7, so only the first
		// keeps the title Wake.
		for (int i = 2; i <= 7; i++) {
			scenes += ",{\"title\":\"Scene " + i + "\",\"icon_name\":\"\",\"icon\":\"\",\"comps\":[]}";
			macros += "," + MACRO.replace("Wake", "Wake " + i);
		}
		open("{\"scenes\":[" + scenes + "],\"macros\":[" + macros + "],\"schedules\":[" + NIGHT + "," + NIGHT.replace("Night", "Day") + "]}");
		// The sence view in card 0's item4 row attaches a scene; item1 of the popup is the first
		// scene, Evening, with its single comp.
		tap(item(0, R.id.item4, R.id.sence));
		popup().findViewById(R.id.item1).performClick();
		settle();
		// With a scene attached, a sensor dropped on the card's grid is refused with this toast.
		dragIn(a, 22, card(f, 0).findViewById(R.id.gridview));
		assertEquals("Can't add new senesor in the Macro", ShadowToast.getTextOfLatestToast());
		// Card 1's marco view attaches the first macro, Wake.
		tap(item(1, R.id.item4, R.id.marco));
		popup().findViewById(R.id.item1).performClick();
		settle();
		// Renaming the schedule leaves the chosen macro's name alone
		tap(item(1, R.id.schedule_info_title, R.id.textView1));
		ok(typed("Late"));
		reload(a);
		assertEquals("Late", schedule(1).title);
		assertEquals("Wake", MacroFragment.getMacroInfos().get(0).title);
		// isIncludeFormScene marks an attached scene and isInclude an attached macro; card 1's
		// macro is the very object at MacroFragment's index 0.
		assertTrue(schedule(0).isIncludeFormScene);
		assertEquals("Evening", schedule(0).macroInfo.sceneInfo.title);
		assertEquals(1, schedule(0).macroInfo.sceneInfo.sensorComps.size());
		assertTrue(schedule(1).isInclude);
		assertSame(MacroFragment.getMacroInfos().get(0), schedule(1).macroInfo);
		// Card 1 shows the Macro label and no Scene label.
		List<String> day = texts(card(f, 1));
		assertTrue(day.contains("Macro") && !day.contains("Scene"));
	}

	@Test
	public void addsSetsAndRemovesItsOwnSensorsAndRunsNow() throws Exception {
		open("{\"schedules\":[" + NIGHT + "]}");
		// Three sensors are dropped onto the card in turn, and each becomes a comp of the
		// schedule's own scene, in drop order.
		for (int functype : new int[] { 22, 25, 24 }) {
			dragIn(a, functype, card(f, 0).findViewById(R.id.gridview));
		}
		List<SensorComps> comps = schedule(0).macroInfo.sceneInfo.sensorComps;
		assertEquals(3, comps.size());
		// Turning on the first tile's switch gives it the value 255 that is seen after the reload.
		tile(f, comps.get(0)).performClick();
		((Switch) popup().findViewById(R.id.switch1)).setChecked(true);
		settle();
		// The second tile's icon2 sets its value to 2, which is stored at comps index 1.
		tile(f, comps.get(1)).performClick();
		popup().findViewById(R.id.icon2).performClick();
		settle();
		assertEquals(2, stored("schedules").getJSONObject(0).getJSONObject("macro").getJSONObject("scene").getJSONArray("comps")
				.getJSONObject(1).getInt("value"));

		View dimmer = tile(f, comps.get(2));
		// The long click and DRAG_STARTED arm the tile's drag listener; the drop on
		// content_discard removes the third comp.
		dimmer.performLongClick();
		dragListener(dimmer).onDrag(dimmer, drag(DragEvent.ACTION_DRAG_STARTED));
		drop(card(f, 0).findViewById(R.id.content_discard));
		dragListener(dimmer).onDrag(dimmer, drag(DragEvent.ACTION_DRAG_ENDED));
		// A tile whose sensor is marked unknown opens a dialog on click, and OK removes it, so
		// only the switched-on comp is left.
		comps.get(1).sensor.getSensorView().setUnknowDevice();
		tile(f, comps.get(1)).performClick();
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		reload(a);
		// comps is fetched again because the reload built new objects.
		comps = schedule(0).macroInfo.sceneInfo.sensorComps;
		assertEquals(1, comps.size());
		assertEquals(255, comps.get(0).value);

		// content_play runs the schedule's actions at once. A ProgressHUD shows until the requests
		// finish, and afterwards basicValue(2) reads 255, the remaining comp's value.
		tap(card(f, 0).findViewById(R.id.content_play));
		final Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(hud instanceof ProgressHUD && hud.isShowing());
		waitFor(() -> !hud.isShowing());
		assertEquals(255, basicValue(2));
	}
}
