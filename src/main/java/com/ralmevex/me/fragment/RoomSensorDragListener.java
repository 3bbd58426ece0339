/*
 * Tracks a drag started from a room's sensor cell. ACTION_DRAG_STARTED records that sensor on the
 * room fragment and sets the dragged flag; ACTION_DRAG_ENDED clears the flag and detaches this
 * listener. Drop targets such as the discard image read the flag to decide whether to act.
 */
package com.ralmevex.me.fragment;

import android.util.Log;
import android.view.DragEvent;
import android.view.View;

class RoomSensorDragListener implements View.OnDragListener {
	final RoomSensorLongClickListener outer;
	final View view;

	RoomSensorDragListener(RoomSensorLongClickListener listener,
			View draggedView) {
		this.outer = listener;
		this.view = draggedView;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {
		// Returning true for ACTION_DRAG_STARTED keeps this view receiving events up to
		// ACTION_DRAG_ENDED.
		boolean ret = true;
		switch (e.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			Log.d("kk", "convertView ACTION_DRAG_STARTED fired");
			// The sensor is looked up in the adapter's current list by the position captured at
			// the long press.
			this.outer.adapter.getRoomFragment().setDraggedSensor(this.outer.adapter.getSensors()
					.get(this.outer.position));
			this.outer.adapter.getRoomFragment().setRoomSensorDragged(true);
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			break;
		case DragEvent.ACTION_DROP:
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			Log.d("kk", "convertView ACTION_DRAG_ENDED fired");
			// Detached on ACTION_DRAG_ENDED, so a later drag does not reuse a stale position. The next
			// long press attaches a fresh listener.
			this.view.setOnDragListener(null);
			this.outer.adapter.getRoomFragment().setRoomSensorDragged(false);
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
