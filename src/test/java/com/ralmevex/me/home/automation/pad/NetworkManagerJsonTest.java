/*
 * Round-trips a scene, a macro with a trigger that uses that scene, a schedule that uses that
 * macro, and a camera through the gateway. sendNewInfosToServer writes them, forgetStoredData
 * empties the static lists, and getServerData rebuilds them. The assertions then compare every
 * field that was set against what was read back.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.Trigger;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SceneFragment;

import java.util.Arrays;

import org.junit.Test;

/** What the app writes to the gateway with sendNewInfosToServer, its getServerData reads back the same. */
public class NetworkManagerJsonTest extends GatewayDataTestBase {

	@Test
	public void sceneMacroWithTriggerScheduleAndCamerasSurviveAWriteAndARead() throws Exception {
		final MainActivity activity = login();
		SceneInfo scene = new SceneInfo("Evening");
		scene.iconName = "ic_scene_3";
		// The scene sets device 9 to 40.
		scene.sensorComps.add(new SensorComps(activity, sensor(activity, 9), 40));
		MacroInfo macro = new MacroInfo("Door opens");
		macro.enabled = 1;
		macro.priority = 2;
		macro.duration = 30;
		macro.user_notification_message = "Front door";
		macro.enabled_notifications.add("push");
		macro.sceneInfo = scene;
		// the door's trigger keeps the default op and field
		macro.trigger.setSensor(sensor(activity, 5));
		macro.trigger.threshold = 255;
		macro.trigger.duration = 5;
		ScheduleInfo schedule = new ScheduleInfo("Mornings");
		schedule.enabled = 1;
		schedule.start_hour = 7;
		schedule.end_hour = 8;
		schedule.weekdays = 0x3e;
		schedule.macroInfo = macro;
		schedule.isInclude = true;
		SceneFragment.getSceneInfoInfos().add(scene);
		MacroFragment.getMacroInfos().add(macro);
		ScheduleFragment.getScheduleInfos().add(schedule);
		MainActivity.sCameraDevices.add(new CameraDevice(activity, "Porch", "CAMERA00000000000002", "1234"));

		NetworkManager.sendNewInfosToServer(activity);
		// Waits until the stored data holds the schedule, the entry that refers to the others.
		waitFor(() -> stored().contains("Mornings"));
		// Emptying the scene, macro and schedule lists means those values, as asserted below, can
		// only have come back from the gateway.
		forgetStoredData();
		NetworkManager.getServerData(activity);
		// Waits for the schedules, which link to a macro and, through it, to the scene.
		waitFor(() -> !ScheduleFragment.getScheduleInfos().isEmpty());

		SceneInfo s = SceneFragment.getSceneInfoInfos().getFirst();
		assertEquals(Arrays.asList("Evening", "ic_scene_3", 9, 40),
				Arrays.asList(s.title, s.iconName, s.sensorComps.getFirst().sensor.getDevice().uid, s.sensorComps.getFirst().value));
		MacroInfo m = MacroFragment.getMacroInfos().getFirst();
		// isUsedScene is expected true, although only sceneInfo was set before the write.
		assertEquals(Arrays.asList("Door opens", 1, 2, 30, "Front door", Arrays.asList("push"), true, "Evening", 9),
				Arrays.asList(m.title, m.enabled, m.priority, m.duration, m.user_notification_message, m.enabled_notifications,
						m.isUsedScene, m.sceneInfo.title, m.sceneInfo.sensorComps.getFirst().sensor.getDevice().uid));
		Trigger t = m.trigger;
		assertEquals(Arrays.asList(5, "=", "basicvalue", 255, 5),
				Arrays.asList(t.getSensor().getDevice().uid, t.op, t.field, t.threshold, t.duration));
		ScheduleInfo sc = ScheduleFragment.getScheduleInfos().getFirst();
		assertEquals(Arrays.asList("Mornings", 1, 7, 8, 0x3e, true),
				Arrays.asList(sc.title, sc.enabled, sc.start_hour, sc.end_hour, sc.weekdays, sc.isInclude));
		// The schedule must point at the very macro object held in the rebuilt macro list, not at
		// an equal copy.
		assertSame(m, sc.macroInfo);
		assertEquals(1, MainActivity.sCameraDevices.size());
		CameraDevice camera = MainActivity.sCameraDevices.getFirst();
		assertEquals(Arrays.asList("Porch", "CAMERA00000000000002", "1234"), Arrays.asList(camera.name, camera.uid, camera.password));
	}
}
