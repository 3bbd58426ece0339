package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.home.automation.pad.R;

/**
 * Door/window dialog: open or closed, with the matching icon and colour, and the log. The state at
 * opening comes from the "door_status" argument; open and close events redraw it.
 */
public class DoorWindowSensorFragment extends DefaultSensorFragment {

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int code = intent.getIntExtra("event_code", -1);

			// Other event codes, and broadcasts with no code (-1), are ignored.
			switch (code) {
				case Event.DoorWindowOpen:
				case Event.DoorWindowClose:
					// The event has already been stored in the channel, and the broadcast does
					// not say which door it came from, so the state is read from this sensor.
					setDoorStatus(getSensor().getChannel().basicvalue);
					break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause unregisters it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The base class has already registered mValueTv with the logger. This then overwrites its
		// text with the door state. A missing "door_status" reads as 0, which shows closed.
		setDoorStatus(getArguments().getInt("door_status"));
	}

	/**
	 * Only 255 counts as open, as on the sensor tile.
	 */
	private void setDoorStatus(int value) {
		if (value == 255) {
			icon.setImageResource(R.drawable.ic_door_open);
			mValueTv.setText(R.string.macro_status_open);
			mValueTv.setTextColor(Color.parseColor("#EE2C2C"));
		} else {
			icon.setImageResource(R.drawable.ic_door_close);
			mValueTv.setText(R.string.macro_status_close);
			mValueTv.setTextColor(Color.parseColor("#1874CD"));
		}
	}
}
