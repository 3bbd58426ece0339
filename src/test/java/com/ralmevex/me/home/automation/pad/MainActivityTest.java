package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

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
}
