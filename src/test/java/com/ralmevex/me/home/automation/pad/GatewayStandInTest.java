/*
 * Checks that the app reads what the test gateway holds. Stored target names and scenes must
 * appear on screen after login, and a switch sent to device 2 must show up in the next device list
 * the app fetches.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Sensor;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** On the tablet screen, where the sensor grid has room below the camera pager. */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GatewayStandInTest extends GatewayDataTestBase {

	@Test
	public void loginShowsTheDevicesWithTheStoredNamesAndScenes() throws Exception {
		// This is stored before login, so the first sync already finds the name keyed 1.2.1 and
		// the scene Evening, whose one component targets device 2.
		store("{\"targetNames\":{\"1.2.1\":\"Kitchen plug\"},\"scenes\":[{\"title\":\"Evening\",\"icon_name\":\"ic_scene_3\","
				+ "\"icon\":\"\",\"comps\":[{\"target\":{\"dev\":2,\"if\":1,\"ch\":1},\"value\":255}]}]}");
		final MainActivity activity = login();
		assertNotNull(sensor(activity, 13));
		waitFor(() -> texts(activity.getSensorListView()).contains("Kitchen plug"));
		waitFor(() -> texts(activity.sceneFragment.getView()).containsAll(java.util.Arrays.asList("Evening", "Kitchen plug")));
	}

	@Test
	public void aSwitchChangesWhatTheNextGetdeviceReturns() {
		final MainActivity activity = login();
		Sensor plug = sensor(activity, 2);
		assertEquals(0, plug.getChannel().basicvalue);
		NetworkManager.sendCommandToDevice(activity, plug.getDevice(), plug.getChannel(), 255, "Plug on");
		pump(500);
		// A fresh getdevice request for interface 1. The loop below then searches the parsed
		// interfaces for device 2 until its first channel reads 255.
		NetworkManager.getDevice(activity, 1);
		waitFor(() -> {
			for (Device d : MainActivity.interfaces.get(0).devices) {
				if (d.uid == 2) {
					return d.channels.getFirst().basicvalue == 255;
				}
			}
			return false;
		});
	}
}
