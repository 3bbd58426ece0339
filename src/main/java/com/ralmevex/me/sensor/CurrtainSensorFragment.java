/*
 * Shows and controls a curtain position from 0 to 99. The close and open icons send 0 and 99, the
 * seek bar sends its position when released, and each action then redraws at once without waiting
 * for the device. The position is drawn three ways: a blue bar whose width is a share of its
 * background's measured width, the seek bar, and a percent label. While the fragment is resumed,
 * local broadcasts under EVENT_TAG redraw the position and refresh the log list. The starting
 * value comes from the "currtain_value" argument.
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class CurrtainSensorFragment extends BasicSensorFragment {
	/**
	 * Action that local broadcasts must use to reach this fragment; the position travels in the
	 * int extra "value".
	 */
	public final static String EVENT_TAG = "curtain_event";
	private LoggerListView listView;
	private ImageView closeImg, openImg;
	private ImageView blueView, blueViewBg;
	private TextView valueTv;
	private SeekBar seekBar;
	/**
	 * Both the seek bar maximum and the divisor for the bar width, so 99 fills the bar.
	 */
	private final int MAX_VALUE = 99;
	/**
	 * Holds the last value sent or read from the arguments; the receiver uses its own local and
	 * does not change it.
	 */
	private int seekValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_currtain, container, false);
		listView = (LoggerListView) view.findViewById(R.id.listView1);
		closeImg = (ImageView) view.findViewById(R.id.imageView3);
		openImg = (ImageView) view.findViewById(R.id.imageView4);
		valueTv = (TextView) view.findViewById(R.id.value);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		seekBar.setMax(MAX_VALUE);
		blueViewBg = (ImageView) view.findViewById(R.id.imageView2);
		blueView = (ImageView) view.findViewById(R.id.imageView2_blue);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
		// The bar starts at zero width because its final width needs the background's measured
		// size, which is known only after layout.
		params.width = 0;
		blueView.setLayoutParams(params);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so broadcasts are handled only while
		// the fragment is resumed.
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
			setCurrtainUI(seekValue);
			listView.updateLogger(getSensor().getLogger());
		}
	};

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = 0;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
				setCurrtainUI(seekValue);
			}
		});

		openImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = MAX_VALUE;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
				setCurrtainUI(seekValue);
			}
		});
		
		// Arguments must be set; a missing key reads as 0, Bundle's default.
		seekValue = getArguments().getInt("currtain_value");
		// The bar width depends on the measured background, so wait for the first layout pass
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				setCurrtainUI(seekValue);
				// Removed after the first pass so later layouts do not reset the display to this
				// stored value.
				getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} 
		});


		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends only when the thumb is released; dragging sends nothing.
				seekValue = seekBar.getProgress();
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
				setCurrtainUI(seekValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		listView.updateLogger(logger);
	}
	
	/**
	 * The value is used directly as the percent label, so 99 shows as 99%.
	 */
	public void setCurrtainUI(int seekValue) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
		// Double arithmetic keeps the ratio from truncating to zero; with a 300 px background, 33
		// gives 300 × 33/99 = 100 px and 99 gives the full 300 px.
		params.width = (int) (blueViewBg.getMeasuredWidth() * (1.0 * seekValue / MAX_VALUE));
		blueView.setLayoutParams(params);
		seekBar.setProgress(seekValue);
		valueTv.setText(String.format("%d%%", seekValue));
	}
}
