/*
 * Shows and controls a dimmer level from 0 to 99. The level is drawn as the alpha of a light
 * image, the seek bar position and a percent label. The off and on icons send 0 and 99, and the
 * seek bar sends its level when released. Only the on icon also writes a timestamped entry to the
 * sensor's logger. Local broadcasts under EVENT_TAG, handled while resumed, update the three
 * displays but not the log list. The starting level comes from the "currtain_value" argument.
 */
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DimmerSensorFragment extends BasicSensorFragment {
	public final static String EVENT_TAG = "DimmerSensorFragment_event";
	private LoggerListView listView;
	private EventLogger logger;
	private ImageView closeImg, openImg, light;
	private SeekBar seekBar;
	private final int MAX_VALUE = 99;
	private int seekValue;
	private TextView percent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the container argument is unused and the root's XML layout
		// params are not applied.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dimmer, null);
		listView = (LoggerListView) view.findViewById(R.id.listView1);
		closeImg = (ImageView) view.findViewById(R.id.imageView3);
		openImg = (ImageView) view.findViewById(R.id.imageView4);
		light = (ImageView) view.findViewById(R.id.light);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		seekBar.setMax(MAX_VALUE);
		percent = (TextView) view.findViewById(R.id.percent);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter(EVENT_TAG));
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the extra passes -1.
			int seekValue = intent.getIntExtra("value", -1);
			seekBar.setProgress(seekValue);
			// Alpha divides by 100 while the maximum is 99, so 50 gives 0.5 and 99 gives 0.99,
			// never fully opaque.
			light.setAlpha(seekValue / 100.0f);
			percent.setText(String.format("%d%%", seekValue));
		}
	};
	
	/**
	 * Current time as year/month/day hours:minutes:seconds in 24-hour form, using the default
	 * locale and time zone.
	 */
	public String getDate() { 
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return dateFormat.format(new Date());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		logger = getSensor().getLogger();
		// Resolved once here so the click handler does not look it up again.
		final String changeTo = getString(R.string.event_change_to);
		
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = 0;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Dimmer Value");
				seekBar.setProgress(seekValue);
				light.setAlpha(seekValue / 100.0f);
				percent.setText(String.format("%d%%", seekValue));
			}
		});

		openImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = MAX_VALUE;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Dimmer Value");
				seekBar.setProgress(seekValue);
				light.setAlpha(seekValue / 100.0f);
				percent.setText(String.format("%d%%", seekValue));
				
				// Writes an entry such as "<date> <change-to text> 99%".
				logger.writeToLogsAndStorageToFile(getDate() + " " + changeTo + " " + seekValue + "%");
			}
		});

		// Arguments must be set; a missing key reads as 0.
		seekValue = getArguments().getInt("currtain_value");
		percent.setText(String.format("%d%%", seekValue));
		seekBar.setProgress(seekValue);
		light.setAlpha(seekValue / 100.0f);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends only on release; the bar has already moved, so only the label and alpha
				// are updated here.
				seekValue = seekBar.getProgress();
				percent.setText(String.format("%d%%", seekValue));
				light.setAlpha(seekValue / 100.0f);
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Dimmer Value");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		// The logger gets the list so new entries can reach it, and the list is filled with the
		// current entries at once.
		logger.registerView(listView);
		listView.updateLogger(logger);
	}
}
