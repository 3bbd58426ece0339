/*
 * Prepares a sensor drag on a long press: Sensor.showShadow is called with the cell, then a
 * RoomSensorDragListener holding this adapter and position is attached to it.
 */
package com.ralmevex.me.fragment;

import android.view.View;

import com.ralmevex.me.define.Sensor;

class RoomSensorLongClickListener implements View.OnLongClickListener {
	final RoomFragment.MyGridViewAdapter adapter;
	final int position;

	RoomSensorLongClickListener(RoomFragment.MyGridViewAdapter gridAdapter, int pos) {
		this.adapter = gridAdapter;
		this.position = pos;
	}

	@Override
	public boolean onLongClick(final View view) {
		Sensor.showShadow(view);
		view.setOnDragListener(new RoomSensorDragListener(this,
				view));
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
