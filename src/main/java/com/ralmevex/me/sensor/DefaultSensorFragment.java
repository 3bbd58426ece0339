package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

/**
 * Read-only sensor dialog: an icon, the current reading and the sensor's event log. The icon and
 * the reading are given before the dialog is shown and kept until its view exists.
 */
public class DefaultSensorFragment extends BasicSensorFragment {
	private LoggerListView listView;
	protected ImageView icon;
	protected TextView mValueTv;

	@DrawableRes
	private int iconResId;
	/**
	 * Empty until changeValue is called, so the reading text starts blank.
	 */
	private String value = "";

	/**
	 * Takes effect only when called before onCreateView. A later call does not change a view that
	 * is already shown.
	 */
	public void changeIcon(@DrawableRes int iconResId) {
		this.iconResId = iconResId;
	}

	public void changeValue(String value) {
		this.value = value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_default, null);
		listView = (LoggerListView) view.findViewById(R.id.listView1);
		icon = (ImageView) view.findViewById(R.id.imageView1);
		mValueTv = (TextView) view.findViewById(R.id.value);

		icon.setImageResource(iconResId);
		mValueTv.setText(value);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so listView and mValueTv are set by the time they are
		// registered with the sensor's logger.
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		// Events logged with their reading (temperature, illumination, smoke, ...) write the new
		// value into this view.
		logger.registerTitleView(mValueTv);
		listView.updateLogger(logger);
	}
}
