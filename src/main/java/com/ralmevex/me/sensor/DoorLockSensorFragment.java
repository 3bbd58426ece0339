package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

/**
 * Door lock dialog: locked or unlocked with the matching icon, lock and unlock buttons, and the
 * log. Any value above 0 counts as locked.
 */
public class DoorLockSensorFragment extends BasicSensorFragment {
	/**
	 * These are the values sent to the lock. The display treats any value above 0 as locked.
	 */
	private static final int LOCK_VALUE = 255;
	private static final int UNLOCK_VALUE = 0;

	private LoggerListView listView;
	private ImageView icon;
	private TextView mStatusView;
	private View lockBtn, unlockBtn;

	/**
	 * A lock's state change comes as an "Event" broadcast with a value and no event code. The
	 * state has already been stored in the channel, and the broadcast does not say which lock it
	 * came from, so the state is read from this sensor.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a broadcast without an event code redraws the lock. Broadcasts that carry a
			// code are ignored here.
			if (intent.getIntExtra("event_code", -1) == -1) {
				setLockStatus(getSensor().getChannel().basicvalue);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_doorlock, null);
		listView = (LoggerListView) view.findViewById(R.id.listView1);
		icon = (ImageView) view.findViewById(R.id.imageView1);
		mStatusView = (TextView) view.findViewById(R.id.status);
		lockBtn = view.findViewById(R.id.button1);
		unlockBtn = view.findViewById(R.id.button2);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while resumed. onPause unregisters it, so it never
		// redraws views of a paused dialog.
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
		// The state shown at opening comes from the value already stored in the channel.
		setLockStatus(getSensor().getChannel().basicvalue);

		lockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLockCommand(LOCK_VALUE, "Door Lock");
			}
		});
		unlockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLockCommand(UNLOCK_VALUE, "Door Unlock");
			}
		});

		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		listView.updateLogger(logger);
	}

	/**
	 * As with the plug switch, the requested state is stored and shown at once; the device's
	 * status event confirms it on the sensor tile.
	 */
	private void sendLockCommand(int value, String action) {
		// The command goes out first. The channel value and the display then take the requested
		// value without waiting for a reply.
		NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), value, action);
		getSensor().getChannel().basicvalue = value;
		setLockStatus(value);
	}

	private void setLockStatus(int value) {
		// Any positive value, not only 255, shows locked. 0 and negative values show unlocked.
		if (value > 0) {
			icon.setImageResource(R.drawable.ic_doorlock_on);
			mStatusView.setText(R.string.macro_status_doorlock_lock);
		} else {
			icon.setImageResource(R.drawable.ic_doorlock_off);
			mStatusView.setText(R.string.macro_status_doorlock_unlock);
		}
	}
}
