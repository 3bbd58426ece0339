package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import gateway.GatewayServer;

/**
 * Runs each test against a fresh gateway stand-in on a free port of this machine, and logs in to it
 * the way LoginActivity does. Replies reach the app as local broadcasts on the main looper, so the
 * tests idle it while they wait for the background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Set anew by startGateway before each test; stopGateway stops it after each.
	 */
	protected GatewayServer gateway;
	protected ActivityController<MainActivity> controller;

	@Before
	public void startGateway() throws Exception {
		// Each test has its own application: forget the broadcast manager of the one before.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the field cleared, getInstance builds a new manager bound to this test's
		// application.
		instance.set(null, null);
		// LocalStorageManager keeps the first application's preferences in a static field.
		Field preferences = LocalStorageManager.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		// Requests of an earlier test may still hang on its stopped gateway: start with a new client.
		Field client = NetworkManager.class.getDeclaredField("sDefaultClient");
		client.setAccessible(true);
		client.set(null, null);
		// A flag left set by an earlier test would otherwise carry into this one.
		NetworkManager.isWaitingEventResponse = false;
		// The app's lists are static: each test starts from none.
		MainActivity.interfaces.clear();
		MainActivity.sCameraDevices.clear();
		MainActivity.sRegisteredDevices.clear();
		MainActivity.targetNames.clear();
		RoomFragment.getRoomInfos().clear();
		SceneFragment.getSceneInfoInfos().clear();
		MacroFragment.getMacroInfos().clear();
		ScheduleFragment.getScheduleInfos().clear();
		SceneFragment.alarmInfo = new AlarmInfo();
		// Port 0 takes any free port; address() reads back the one actually given.
		gateway = GatewayServer.start(0);
	}

	@After
	public void stopGateway() {
		// A request still on its way would reply into the next test's activity.
		if (controller != null && !controller.get().isDestroyed()) {
			// Requests that are still running get up to 50 rounds of about 100 ms each (about 5 s)
			// before the gateway stops. After that the test ends whether or not they finished.
			controller.pause();
			for (int i = 0; i < 50 && ((ThreadPoolExecutor) NetworkManager.sExecutorService).getActiveCount() > 0; i++) {
				pump(100);
			}
		}
		gateway.stop();
	}

	protected String address() {
		return "localhost:" + gateway.getPort();
	}

	/** Starts MainActivity as LoginActivity does, and waits until the five tabs are built from the gateway. */
	protected MainActivity login(String uid, String password) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("uid", uid);
		intent.putExtra("password", password);
		// MainActivity asks for the interfaces in onCreate and registers its receiver in onResume: the
		// stand-in holds its replies until the activity is resumed, as a real network's delay would.
		synchronized (gateway) {
			// setup() runs create, start and resume in one call, so the lock is released only once
			// the receiver is registered.
			controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		}
		final MainActivity activity = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
				// The adapter and the scene fragment's view exist only once the gateway's
				// interfaces have come back.
				return pager != null && pager.getAdapter() != null && activity.sceneFragment.getView() != null;
			}
		});
		return activity;
	}

	protected MainActivity login() {
		return login(address(), "admin");
	}

	/** Lets the main looper run for the given time, in steps, while background requests come back. */
	protected static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Runs at least once, even for 0. Each round moves the looper clock 100 ms but sleeps 20
		// ms of real time. So pump(500) takes at most 25 rounds and can move the looper clock up
		// to about 2.5 s.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps the main looper until the condition holds, failing after 60 seconds. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			// A condition that already holds returns without pumping at all.
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				pump(50);
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The centre of a view, in the activity's window. */
	protected static float[] centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// A view at (100, 40) that is 200 by 50 gives (200, 65).
		return new float[] { at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
	}

	private void touch(int action, float[] at) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state.
		controller.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0], at[1], 0));
	}

	/** A finger held at a point of the window for the given time, then lifted. */
	protected void hold(float[] at, long millis) {
		touch(MotionEvent.ACTION_DOWN, at);
		// Only the looper clock moves here, so a hold shorter than the long-press timeout stays a
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		touch(MotionEvent.ACTION_UP, at);
		// Gives click handlers, and any request they send, time to answer.
		pump(300);
	}

	/** A tap at the centre of a view, as a finger gives it to the window. */
	protected void fingerTap(View view) {
		// 50 ms is well below the long-press timeout, so this is a tap.
		hold(centre(view), 50);
	}

	private void dragEvent(int action, float[] at, ClipData clip) {
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(DragEventBuilder.newBuilder()
				.setAction(action).setX(at[0]).setY(at[1]).setClipDescription(clip.getDescription())
				.setClipData(action == DragEvent.ACTION_DROP ? clip : null).build());
		pump(200);
	}

	/**
	 * A finger's drag: a long press on the source starts it, then it passes the centre of each view
	 * in turn (each looked up once the one before has been passed) and drops on the last.
	 */
	@SafeVarargs
	protected final void fingerDrag(View source, Supplier<View>... through) {
		float[] at = centre(source);
		touch(MotionEvent.ACTION_DOWN, at);
		// The extra 100 ms makes sure the long press has fired before the finger is cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// the drag takes the finger over from the window
		touch(MotionEvent.ACTION_CANCEL, at);
		// what Sensor.showShadow puts in the drag: the id of the tile, which has none
		ClipData clip = ClipData.newPlainText("-1", "-1");
		dragEvent(DragEvent.ACTION_DRAG_STARTED, at, clip);
		for (Supplier<View> view : through) {
			at = centre(view.get());
			dragEvent(DragEvent.ACTION_DRAG_LOCATION, at, clip);
		}
		// With no views passed, the drop lands where the drag started.
		dragEvent(DragEvent.ACTION_DROP, at, clip);
		dragEvent(DragEvent.ACTION_DRAG_ENDED, at, clip);
	}

	/** The header of a tab of the main screen (0 sensors, 1 rooms, 2 scenes, 3 macros, 4 schedules). */
	protected View tab(int position) {
		int[] icons = { R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule };
		// The icon's grandparent is the header that takes the click. A position outside 0 to 4
		// throws ArrayIndexOutOfBoundsException.
		return (View) controller.get().findViewById(icons[position]).getParent().getParent();
	}

	/** The sensor of the device on the sensor page. */
	protected static Sensor sensor(MainActivity activity, int dev) {
		for (Sensor sensor : activity.getSensorListView().getSensors()) {
			// Returns the first match, or null when the device has no sensor on the page.
			if (sensor.getDevice().uid == dev) {
				return sensor;
			}
		}
		return null;
	}

	/** The texts of the visible TextViews below a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Hidden or gone views are left out together with everything below them. Empty texts are
		// skipped, and a parent comes before its children.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
