/*
 * Adds a sensor dropped on a room's grid to that room through the activity's addSensorItem, then
 * syncs and refreshes the cover flow. A drop while the room-sensor-dragged flag is set is ignored,
 * so a sensor dragged out of a room cell is not added by this listener. The other listed drag
 * events return true, so the grid keeps receiving them.
 */
package com.ralmevex.me.fragment;

import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class RoomGridDragListener implements View.OnDragListener {
	final RoomFragment.CoverFlowAdapter coverFlowAdapter;
	final RoomFragment.MyGridViewAdapter gridViewAdapter;
	final RoomInfo roomInfo;

	RoomGridDragListener(RoomFragment.CoverFlowAdapter adapter,
			RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo info) {
		this.coverFlowAdapter = adapter;
		this.gridViewAdapter = gridAdapter;
		this.roomInfo = info;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {
		boolean ret = true;

		switch (e.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
		case DragEvent.ACTION_DRAG_LOCATION:
		case DragEvent.ACTION_DRAG_ENDED:
		case DragEvent.ACTION_DRAG_ENTERED:
		case DragEvent.ACTION_DRAG_EXITED:
			break;
		case DragEvent.ACTION_DROP:
			Log.d("kk", "gridView ACTION_DROP fired");
			if (this.coverFlowAdapter.getRoomFragment().isRoomSensorDragged()) {
				Log.d("kk", "isRoomSensorDragged is true");
				// Leaves ret true, so this drop is reported as accepted even though nothing
				// changed.
				break;
			}
			this.coverFlowAdapter.getRoomFragment().getListener().addSensorItem(
					this.gridViewAdapter, this.roomInfo);
			NetworkManager
					.sendNewInfosToServer(this.coverFlowAdapter.getRoomFragment()
							.getActivity());
			this.coverFlowAdapter.getRoomFragment().getCoverflowAdapter()
					.notifyDataSetChanged();
			// After an add, the drop returns false, so ACTION_DRAG_ENDED reports it as not
			// accepted.
			ret = false;
			break;
		default:
			Log.d("kk", "default case");
			ret = false;
			break;
		}
		return ret;
	}
}
