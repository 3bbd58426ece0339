/*
 * Checks MainActivity after an address login. The pager holds five tabs, with the scene tab first,
 * and repeated refreshes and polled dimmer events leave SensorObservable with the same number of
 * observers.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralmevex.me.define.SensorObservable;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void loginByAddressBuildsTheTabsFromTheGateway() {
		MainActivity activity = login();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(MainActivity.ViewPagerAdapter.SCENE, pager.getCurrentItem());
		assertTrue(activity.getSensorListView().getSensors().size() > 5);
	}

	/** Neither the sensor tab's refresh nor a polled event leaves one more observer of the sensors. */
	@Test
	public void refreshesAndEventsLeaveNoObserversBehind() throws Exception {
		MainActivity activity = login();
		((View) activity.findViewById(R.id.sensor).getParent().getParent()).performClick();
		pump(2500);
		// Counted after the first refresh has settled, so only observers added by the later events
		// could change the number.
		final int observers = observers().size();
		// Three switch commands to device 9, with values 10, 20 and 30, each followed by 1.5
		// seconds of pumping so the event poll delivers it.
		for (int val = 10; val <= 30; val += 10) {
			new Scanner(new URL("http://" + address() + "/sdk.cgi?json=" + URLEncoder.encode(
					"{\"control\":{\"cmd\":\"switch\",\"uid\":9,\"chid\":1,\"val\":" + val + "}}", "UTF-8")).openStream()).close();
			pump(1500);
		}
		assertEquals(observers, observers().size());
	}

	@SuppressWarnings("unchecked")
	private static List<Object> observers() throws Exception {
		Field field = SensorObservable.class.getDeclaredField("observers");
		field.setAccessible(true);
		return (List<Object>) field.get(SensorObservable.sSensorObservable);
	}
}
