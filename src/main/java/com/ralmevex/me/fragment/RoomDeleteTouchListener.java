/*
 * Deletes a room when its delete control is clicked. It removes the room from the shared static
 * room list and hides each of its sensors' room icons. It drops those sensors as observers,
 * refreshes the activity's sensor list, rebuilds the selector from the shorter list and sends the
 * new state to the server.
 */
package com.ralmevex.me.fragment;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class RoomDeleteTouchListener extends BaseFragment.MyOnTouchListener {
	final RoomFragment.CoverFlowAdapter coverFlowAdapter;
	final RoomInfo roomInfo;

	RoomDeleteTouchListener(RoomFragment.CoverFlowAdapter adapter, RoomInfo info) {
		// MyOnTouchListener is an inner class of BaseFragment, so its constructor needs an
		// enclosing instance; the adapter's room fragment supplies it.
		adapter.getRoomFragment().super();
		this.coverFlowAdapter = adapter;
		this.roomInfo = info;
	}

	@Override
	public void onClick() {
		RoomFragment.getRoomInfos().remove(this.roomInfo);
		for (Sensor sensor : this.roomInfo.sensors) {
			SensorObservable.sSensorObservable.hideRoomIcon(
					this.coverFlowAdapter.getContext(), sensor);
			SensorObservable.sSensorObservable.removeObserver(sensor);
		}
		((MainActivity) this.coverFlowAdapter.getContext()).sensorListView.updateList();
		// The selector's titles are built from the room list: rebuild them.
		this.coverFlowAdapter.getRoomFragment().updateRoomInfos(RoomFragment.getRoomInfos());
		NetworkManager
				.sendNewInfosToServer(this.coverFlowAdapter.getRoomFragment()
						.getActivity());
	}
}
