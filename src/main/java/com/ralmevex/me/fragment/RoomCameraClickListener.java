/*
 * Opens the detail view for a room's camera on a click. When the room has a camera device, it
 * wraps that device in a new IPCamSensorFragment and hands it to the room fragment's callback
 * listener; with no camera, the click does nothing.
 */
package com.ralmevex.me.fragment;

import android.view.View;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.sensor.IPCamSensorFragment;

class RoomCameraClickListener implements View.OnClickListener {
	final RoomFragment.CoverFlowAdapter coverFlowAdapter;
	final RoomInfo roomInfo;

	RoomCameraClickListener(RoomFragment.CoverFlowAdapter adapter, RoomInfo info) {
		this.coverFlowAdapter = adapter;
		this.roomInfo = info;
	}

	@Override
	public void onClick(View v) {
		if (null != this.roomInfo.cameraDevice) {
			IPCamSensorFragment sensorFragment = new IPCamSensorFragment();
			sensorFragment.setCameraDevice(this.roomInfo.cameraDevice);
			this.coverFlowAdapter.getRoomFragment().getListener()
					.showRoomSensorDetailFragment(sensorFragment);
		}
	}
}
