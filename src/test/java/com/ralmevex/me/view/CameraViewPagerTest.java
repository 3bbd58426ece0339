/*
 * Seeds two cameras in stored data, logs in and checks the scene tab's camera strip: one page per
 * camera, with the live monitor shown. Once the sensor tab is chosen the monitor turns invisible
 * and a snapshot shows in its place, and a tap on the page opens that camera's detail, named Hall.
 */
package com.ralmevex.me.view;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ralmevex.me.define.CameraDevice.CameraSensorView;
import com.ralmevex.me.home.automation.pad.GatewayDataTestBase;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.IPCamSensorFragment;

import org.junit.Test;

public class CameraViewPagerTest extends GatewayDataTestBase {

	@Test
	public void sceneTabShowsAPagePerCameraLiveUntilTheSensorTabIsShown() throws Exception {
		store("{\"rooms\":[],\"cameras\":[{\"uid\":\"CAMERA00000000000001\",\"password\":\"admin\",\"display\":\"Hall\"},"
				+ "{\"uid\":\"CAMERA00000000000002\",\"password\":\"1234\",\"display\":\"Garden\"}]}");
		MainActivity activity = login();
		final CameraViewPager strip = activity.sceneFragment.mCameraPager;
		waitFor(() -> strip.getChildCount() == 2);
		assertEquals(View.VISIBLE, strip.getVisibility());
		CameraSensorView first = (CameraSensorView) strip.getChildAt(0);
		// Page order is not relied on: the page whose camera is the first entry of sCameraDevices
		// is picked.
		if (first.getCameraDevice() != MainActivity.sCameraDevices.get(0)) {
			first = (CameraSensorView) strip.getChildAt(1);
		}
		assertEquals(View.VISIBLE, first.findViewById(R.id.monitor).getVisibility());

		((View) activity.findViewById(R.id.sensor).getParent().getParent()).performClick();
		pump(300);
		assertEquals(View.INVISIBLE, first.findViewById(R.id.monitor).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.snapshotImg).getVisibility());

		first.findViewById(R.id.parent).performClick();
		pump(300);
		// Ends at the first IPCamSensorFragment found, which must show the name Hall.
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof IPCamSensorFragment) {
				assertEquals("Hall", ((TextView) f.getView().findViewById(R.id.camera_name)).getText().toString());
				return;
			}
		}
		throw new AssertionError("no camera detail shown");
	}
}
