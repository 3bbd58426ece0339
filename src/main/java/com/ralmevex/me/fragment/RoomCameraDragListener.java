package com.ralmevex.me.fragment;

import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

/**
 * Drop target for assigning a camera. On ACTION_DROP the activity's dragged sensor, when it is a
 * camera, becomes the room's camera.
 */
class RoomCameraDragListener implements View.OnDragListener {
	final RoomFragment.CoverFlowAdapter coverFlowAdapter;
	final ImageView cameraImg;
	final RoomInfo roomInfo;

	RoomCameraDragListener(RoomFragment.CoverFlowAdapter adapter, ImageView image,
			RoomInfo info) {
		this.coverFlowAdapter = adapter;
		this.cameraImg = image;
		this.roomInfo = info;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {
		boolean ret = true;
		switch (e.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			break;
		case DragEvent.ACTION_DROP:
			// Only a dragged CameraDevice becomes the room's camera; a drop of any other sensor is
			// ignored.
			Sensor dragged = ((MainActivity) this.coverFlowAdapter.getContext()).sensorListView
					.getDraggedSensor();
			if (!(dragged instanceof CameraDevice)) {
				break;
			}
			CameraDevice cameraDevice = (CameraDevice) dragged;
			this.cameraImg.setImageBitmap(cameraDevice.getSnapShot());
			this.roomInfo.cameraDevice = cameraDevice;
			// Refreshed so the page rebinds with the camera behaviour: snapshot and detail click.
			this.coverFlowAdapter.notifyDataSetChanged();
			NetworkManager
					.sendNewInfosToServer(this.coverFlowAdapter.getRoomFragment()
							.getActivity());
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
}
