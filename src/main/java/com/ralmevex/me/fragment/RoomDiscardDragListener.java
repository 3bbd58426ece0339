/*
 * Removes a room sensor that is dropped onto a room's discard image. It acts only while the room
 * fragment's room-sensor-dragged flag is set, which RoomSensorDragListener does when a drag starts
 * from a room's sensor cell. While such a drag is over the target, the two discard images swap to
 * show a highlight, and they swap back on exit or after a removal. Every drop, including one that
 * removes something, returns false.
 */
package com.ralmevex.me.fragment;

import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class RoomDiscardDragListener implements View.OnDragListener {
	final RoomFragment.CoverFlowAdapter coverFlowAdapter;
	final ImageView discardImg;
	final ImageView discardImg2;
	final RoomFragment.MyGridViewAdapter gridViewAdapter;
	final RoomInfo roomInfo;
	final int position;

	RoomDiscardDragListener(RoomFragment.CoverFlowAdapter adapter, ImageView discard,
			ImageView discard2, RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo info, int pos) {
		this.coverFlowAdapter = adapter;
		this.discardImg = discard;
		this.discardImg2 = discard2;
		this.gridViewAdapter = gridAdapter;
		this.roomInfo = info;
		this.position = pos;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {
		boolean ret = true;
		switch (e.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
		case DragEvent.ACTION_DRAG_LOCATION:
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		case DragEvent.ACTION_DROP:
			Log.d("kk", "discardImg ACTION_DROP fired");
			// Only a drag begun from a room sensor may remove an item, and the flag is cleared
			// before the removal.
			if (this.coverFlowAdapter.getRoomFragment().isRoomSensorDragged()) {
				this.coverFlowAdapter.getRoomFragment().setRoomSensorDragged(false);
				// The index passed is the cover-flow position this listener was created with, plus
				// one; for the first room (position 0) the callback receives 1.
				this.coverFlowAdapter.getRoomFragment().getListener().removeSensorItem(
						this.gridViewAdapter, this.roomInfo, this.position + 1);
				NetworkManager
						.sendNewInfosToServer(this.coverFlowAdapter.getRoomFragment()
								.getActivity());
				// The cover flow is refreshed after the sync, so the room view is rebound without
				// the removed sensor.
				this.coverFlowAdapter.getRoomFragment().getCoverflowAdapter()
						.notifyDataSetChanged();
				this.discardImg.setVisibility(View.VISIBLE);
				this.discardImg2.setVisibility(View.INVISIBLE);
			}
			// For ACTION_DROP the return value becomes the result reported in ACTION_DRAG_ENDED,
			// so this drop reads as not accepted there.
			ret = false;
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			if (this.coverFlowAdapter.getRoomFragment().isRoomSensorDragged()) {
				this.discardImg.setVisibility(View.INVISIBLE);
				this.discardImg2.setVisibility(View.VISIBLE);
			}
			break;
		// Exit restores the normal image whether or not the flag is set.
		case DragEvent.ACTION_DRAG_EXITED:
			this.discardImg.setVisibility(View.VISIBLE);
			this.discardImg2.setVisibility(View.INVISIBLE);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
}
