/*
 * Robolectric tests that drive the room tab of MainActivity on a tablet-sized landscape screen.
 * They use taps, simulated drags, dialogs and popups, then check both the views and the room list
 * the app saves back to the gateway. Most tests start with loginWithRooms, which posts DATA to
 * /send.dat before logging in, so the room page is built from two known rooms and one camera.
 * Saved state is read back from /get.dat through storedRooms and polled with waitFor, because
 * saves happen off the test thread. The activity and page fields are set per test and read by
 * every helper.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.home.automation.pad.AppTestBase;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The room page's jobs, against the gateway stand-in holding two rooms and a camera, on a tablet screen.
 */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RoomFragmentTest extends AppTestBase {
	/**
	 * Order matters to the tests: index 0 is Living with one target (dev 3), index 1 is Kitchen
	 * with two (dev 4 and dev 5). All icons and room cameras are empty, and there is one camera
	 * entry. Dragging the plug into Kitchen therefore gives the 2 + 1 = 3 sensors asserted later.
	 */
	static final String DATA = "{\"rooms\":["
			+ "{\"title\":\"Living\",\"icon_name\":\"\",\"icon\":\"\",\"camera\":\"\",\"targets\":[{\"if\":1,\"dev\":3,\"ch\":1}]},"
			+ "{\"title\":\"Kitchen\",\"icon_name\":\"\",\"icon\":\"\",\"camera\":\"\",\"targets\":[{\"if\":1,\"dev\":4,\"ch\":1},{\"if\":1,\"dev\":5,\"ch\":1}]}],"
			+ "\"cameras\":[{\"uid\":\"CAMERA00000000000001\",\"password\":\"admin\",\"display\":\"Cam\"}]}";

	/**
	 * Set by loginWithRooms or by a test's own login; every helper below reads it.
	 */
	MainActivity activity;
	/**
	 * The single room page, the first child of the room container; choosing another room refills
	 * this same view, so tests keep reading titles and grids from it.
	 */
	View page;

	MainActivity loginWithRooms() throws Exception {
		// Encoded twice: one layer is the form encoding of the json field, and the other matches
		// the single URLDecoder.decode that storedRooms applies to /get.dat replies.
		request("/send.dat", "json=" + URLEncoder.encode(URLEncoder.encode(DATA, "UTF-8"), "UTF-8"));
		activity = login();
		// Rooms arrive after login asynchronously, so the page only exists once the container has
		// a child.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return room().getChildCount() > 0;
			}
		});
		page = room().getChildAt(0);
		return activity;
	}

	ViewGroup room() {
		return (ViewGroup) activity.roomFragment.getView().findViewById(R.id.room_container);
	}

	/**
	 * Uses the gateway address supplied by AppTestBase.
	 */
	String request(String path, String body) throws Exception {
		return request(address(), path, body);
	}

	/** Sends a request to the gateway stand-in (a POST when there is a body), and returns its reply. */
	public static String request(String address, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + path).openConnection();
		// Setting doOutput makes HttpURLConnection send a POST; with a null body it stays a GET.
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		// The "\A" delimiter matches only at the start of input, so next() returns the whole reply
		// as one token; an empty reply makes next() throw NoSuchElementException.
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return reply;
	}

	/** The room list the app stored on the gateway. */
	JSONArray storedRooms() throws Exception {
		// The reply is URL-decoded once before parsing; a reply without a "rooms" key makes
		// getJSONArray throw, and waitFor simply polls again.
		return new JSONObject(URLDecoder.decode(request("/get.dat", null), "UTF-8")).getJSONArray("rooms");
	}

	/**
	 * Substring match on the serialized rooms, so the expected text must follow the serializer's
	 * exact spelling and key order.
	 */
	void waitForStored(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return storedRooms().toString().contains(text);
			}
		});
	}

	/** A tap as a finger makes it: down, up, then the wait for the single tap to be confirmed. */
	static void tap(View view) {
		// Both events share one down time; the up comes 50 ms later, short enough to count as a
		// tap. The pump then runs past the double-tap wait, so a gesture detector reports the
		// single tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		pump(500);
	}

	/**
	 * Reads the view's hidden listener holder through getListenerInfo and returns its
	 * mOnDragListener field, which is null when no drag listener is set.
	 */
	static View.OnDragListener dragListener(View view) throws Exception {
		Method info = View.class.getDeclaredMethod("getListenerInfo");
		info.setAccessible(true);
		Object listeners = info.invoke(view);
		Field field = listeners.getClass().getDeclaredField("mOnDragListener");
		field.setAccessible(true);
		return (View.OnDragListener) field.get(listeners);
	}

	/**
	 * Uses the first declared static obtain overload that takes an int first and more than two
	 * parameters. The action goes into the int slot, and the clip, description and local state are
	 * left null.
	 */
	static DragEvent dragEvent(int action) throws Exception {
		for (Method m : DragEvent.class.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals("obtain") && types.length > 2 && types[0] == int.class) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					// Each parameter gets its type's zero: false, 0 or 0f, and null for objects.
					args[i] = types[i] == boolean.class ? (Object) Boolean.FALSE : types[i] == int.class ? (Object) 0
							: types[i] == float.class ? (Object) 0f : null;
				}
				args[0] = action;
				m.setAccessible(true);
				return (DragEvent) m.invoke(null, args);
			}
		}
		// Reached only when the running platform's DragEvent has no such overload.
		throw new AssertionError("no DragEvent.obtain");
	}

	/**
	 * Long-presses the source and drops it on the target, handing each view the events the framework
	 * would: the drag starts (the source's listener is set by its long-click listener), enters the
	 * target, drops on it and ends.
	 */
	static void drag(View source, View target) throws Exception {
		// The long click must be consumed, because its listener installs the source's drag
		// listener, which is read just after.
		assertTrue(source.performLongClick());
		// Read after the long click, since before it the source may have no drag listener at all.
		View.OnDragListener from = dragListener(source), to = dragListener(target);
		from.onDrag(source, dragEvent(DragEvent.ACTION_DRAG_STARTED));
		to.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_STARTED));
		to.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENTERED));
		to.onDrag(target, dragEvent(DragEvent.ACTION_DROP));
		from.onDrag(source, dragEvent(DragEvent.ACTION_DRAG_ENDED));
		to.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENDED));
		// The source's drag listener must be cleared once the drag has ended.
		assertEquals(null, dragListener(source));
	}

	/** Shows the sensor page, with its tiles and camera pages laid out. */
	View sensorPage() {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
		// The tiles are laid out asynchronously after the page switch, so the grid is returned
		// only once it has children.
		final GridView grid = (GridView) activity.getSensorListView().findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		});
		return grid;
	}

	/** Presses a dialog's button; its listener runs from the main looper. */
	public static void press(AlertDialog dialog, int button) {
		// The click is performed directly, and the 100 ms pump lets work posted to the main looper
		// finish before the test reads the result.
		dialog.getButton(button).performClick();
		pump(100);
	}

	/**
	 * Depth-first, pre-order search that returns the view itself when it matches, the first
	 * matching descendant otherwise, and null when nothing matches.
	 */
	public static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * True when a fragment of the given type is added to the activity's framework fragment
	 * manager; a fragment that was created but removed does not count.
	 */
	boolean shown(Class<?> type) {
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isAdded()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sensorAndCameraAreDraggedIntoTheChosenRoomAndTheCameraIsWatched() throws Exception {
		// Chooses Kitchen, drags the first sensor tile and then the camera page into it, and
		// checks the sensor count, the tile's room mark, the stored target and camera, and that
		// tapping the room's preview opens the camera.
		loginWithRooms();
		// the log the app reads may tell of the login's own save: the next change of tab then reloads the rooms
		waitFor(() -> activity.currentSeq > 0);
		fingerTap(tab(1));
		waitFor(() -> !activity.doesUiNeedUpdate());
		ViewGroup selector = (ViewGroup) activity.roomFragment.getView().findViewById(R.id.ralmevex_selector);
		// The first tap expands the selector into one entry per room; the second picks index 1,
		// Kitchen.
		fingerTap(selector.getChildAt(0));
		fingerTap(selector.getChildAt(1));
		// the sensor tab's refreshes leave the chosen room as it is
		fingerTap(tab(0));
		// Gives the sensor tab's periodic refreshes time to run before returning to the rooms.
		pump(3000);
		fingerTap(tab(1));
		assertEquals("Kitchen", ((TextView) page.findViewById(R.id.textView1)).getText().toString());
		fingerTap(tab(0));
		GridView grid = (GridView) sensorPage();
		// The first tile; the stored target checked below expects it to be device 2.
		View plug = grid.getChildAt(0);
		fingerDrag(plug, () -> tab(1), () -> page.findViewById(R.id.gridview));
		// Kitchen's two targets plus the dropped tile make three.
		assertEquals(3, RoomFragment.getRoomInfos().get(1).sensors.size());
		// the plug's tile (built anew, when a refresh came during the drag) shows its room mark
		waitFor(() -> sensor(activity, 2).getSensorView().findViewById(R.id.imageView2).getVisibility() == View.VISIBLE);
		// Index 1 is Kitchen; the new target must be saved in that room's entry.
		waitFor(() -> storedRooms().getJSONObject(1).toString().contains("{\"dev\":2,\"if\":1,\"ch\":1}"));

		// The camera's page is dragged only after the camera has delivered a snapshot.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainActivity.sCameraDevices.get(0).getSnapShot() != null;
			}
		});
		ViewPager cameras = (ViewPager) activity.getSensorListView().findViewById(R.id.viewPager);
		fingerTap(tab(0));
		// The camera page's parent view is dropped on the room's preview image, which sets the
		// room's camera.
		fingerDrag(cameras.getChildAt(0).findViewById(R.id.parent), () -> tab(1), () -> page.findViewById(R.id.room_ipcam_preview_img));
		waitForStored("\"camera\":\"CAMERA00000000000001\"");

		// choose the room again, then watch its camera
		selector.getChildAt(0).performClick();
		selector.getChildAt(1).performClick();
		// With a camera set, a tap on the preview opens the camera view instead of the picture
		// choice used in roomPictureComesFromTheLibraryAndFromTheCamera.
		room().getChildAt(0).findViewById(R.id.room_ipcam_preview_img).performClick();
		// Lets the fragment transaction run before checking what is added.
		pump(200);
		assertTrue(shown(IPCamSensorFragment.class));
	}

	@Test
	public void theGatewaysOwnRoomIsRenamedInItsPageAndItsSelector() throws Exception {
		// Plain login without posting DATA, so the rooms are the gateway's own: index 0 "Living
		// room" and index 1 "Bedroom".
		activity = login();
		waitFor(() -> room().getChildCount() > 0);
		page = room().getChildAt(0);
		ViewGroup selector = (ViewGroup) activity.roomFragment.getView().findViewById(R.id.ralmevex_selector);
		selector.getChildAt(0).performClick();
		selector.getChildAt(1).performClick();
		TextView title = (TextView) page.findViewById(R.id.textView1);
		assertEquals("Bedroom", title.getText().toString());
		// Tapping the title opens the rename dialog.
		tap(title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("Lounge");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lounge", title.getText().toString());
		// The collapsed selector shows only the chosen room, now under its new name.
		assertEquals(Arrays.asList("Lounge"), texts(selector));
		waitForStored("\"title\":\"Lounge\"");
		// Only the renamed room changes; the first room keeps its title.
		assertEquals("Living room", storedRooms().getJSONObject(0).getString("title"));
	}

	@Test
	public void roomIconIsChanged() throws Exception {
		loginWithRooms();
		ImageView icon = (ImageView) page.findViewById(R.id.imageView3);
		// Tapping the icon opens a popup grid of room icons.
		tap(icon);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		((GridView) popup.getContentView().findViewById(R.id.gridview)).performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals(R.drawable.ic_room_4, shadowOf(icon.getDrawable()).getCreatedFromResId());
		waitForStored("\"icon_name\":\"ic_room_4\"");
	}

	@Test
	public void roomIsDeletedAndItsSensorsLeaveIt() throws Exception {
		loginWithRooms();
		// the sensor tab's refreshes build the tiles anew, each with its room mark
		fingerTap(tab(0));
		pump(2500);
		fingerTap(tab(1));
		pump(1500);
		View temperature = sensor(activity, 3).getSensorView().findViewById(R.id.imageView2);
		assertEquals(View.VISIBLE, temperature.getVisibility());
		// Deletes the room on show, Living at index 0; the mark on its sensor's tile is hidden at
		// once, before any save.
		tap(page.findViewById(R.id.imageView1));
		assertEquals(View.INVISIBLE, temperature.getVisibility());
		// The save runs in the background, so the test polls until only one room is stored.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return storedRooms().length() == 1;
			}
		});
		assertEquals("Kitchen", storedRooms().getJSONObject(0).getString("title"));
		ViewGroup selector = (ViewGroup) activity.roomFragment.getView().findViewById(R.id.ralmevex_selector);
		// Expanding the selector must list only the room that is left.
		selector.getChildAt(0).performClick();
		assertEquals(Arrays.asList("Kitchen"), texts(selector));
		selector.getChildAt(0).performClick();
		assertEquals("Kitchen", ((TextView) page.findViewById(R.id.textView1)).getText().toString());
	}

	/**
	 * Scrolls the room grid until the position is laid out, calling setSelection again on every
	 * poll, and returns its child by offsetting from the first visible position. It throws no
	 * error of its own when the position does not exist; waitFor keeps polling.
	 */
	View roomTile(final int position) {
		final GridView grid = (GridView) page.findViewById(R.id.gridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				grid.setSelection(position);
				return grid.getChildCount() > 0 && grid.getFirstVisiblePosition() <= position && grid.getLastVisiblePosition() >= position;
			}
		});
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	@Test
	public void sensorDraggedOntoTheBinLeavesTheRoom() throws Exception {
		loginWithRooms();
		// Living's only tile is dropped on the bin, which stays visible afterwards.
		drag(roomTile(0), page.findViewById(R.id.content_discard));
		assertEquals(0, RoomFragment.getRoomInfos().get(0).sensors.size());
		assertEquals(View.VISIBLE, page.findViewById(R.id.content_discard).getVisibility());
		waitForStored("\"targets\":[]");
	}

	@Test
	public void chosenRoomShowsItsSensorsAndOpensTheirDetail() throws Exception {
		loginWithRooms();
		ViewGroup selector = (ViewGroup) activity.roomFragment.getView().findViewById(R.id.ralmevex_selector);
		selector.getChildAt(0).performClick();
		// After the first tap the selector lists both rooms.
		assertEquals(2, selector.getChildCount());
		selector.getChildAt(1).performClick();
		assertEquals("Kitchen", ((TextView) page.findViewById(R.id.textView1)).getText().toString());
		assertEquals(2, ((GridView) page.findViewById(R.id.gridview)).getAdapter().getCount());
		// Tapping a sensor tile in the room opens its detail page.
		roomTile(1).performClick();
		pump(200);
		assertTrue(shown(BasicSensorFragment.class));
	}

	@Test
	public void unknownDeviceIsRemovedFromTheRoomAfterAReset() throws Exception {
		loginWithRooms();
		// From the settings menu, item 2 and its confirmation lead to a password dialog.
		activity.findViewById(R.id.setting_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(password.getWindow().getDecorView(), EditText.class)).setText("admin");
		press(password, DialogInterface.BUTTON_POSITIVE);
		View tile = roomTile(0);
		// After the reset, Living's tile shows the unknown-device mark; tapping it and confirming
		// removes the sensor from the room.
		assertEquals(View.VISIBLE, tile.findViewById(R.id.textView3).getVisibility());
		tile.performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, RoomFragment.getRoomInfos().get(0).sensors.size());
		waitForStored("\"targets\":[]");
	}

	@Test
	public void roomPictureComesFromTheLibraryAndFromTheCamera() throws Exception {
		loginWithRooms();
		// Living, index 0, whose camera is empty, so its preview offers a picture source.
		final RoomInfo living = RoomFragment.getRoomInfos().get(0);
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		File picked = new File(activity.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Round 0 answers the library pick with a file URI of a 64 by 48 PNG; round 1 answers the
		// camera capture with the bitmap in the "data" extra.
		Intent[] results = { new Intent().setData(Uri.fromFile(picked)), new Intent().putExtra("data", bitmap) };
		String[] actions = { Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE };
		for (int which = 0; which < 2; which++) {
			// The thumbnail URI before the round, so the wait below notices when the new picture
			// is saved.
			final String before = living.getThumbnailUri(activity);
			page.findViewById(R.id.room_ipcam_preview_img).performClick();
			// Dialog item 0 picks from the library and item 1 takes a photo; the started intent's
			// action must match.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(actions[which], started.intent.getAction());
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, results[which]);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !living.getThumbnailUri(activity).equals(before);
				}
			});
			// The new thumbnail URI must name a file that exists.
			assertTrue(new File(living.getThumbnailUri(activity)).isFile());
		}
	}
}
