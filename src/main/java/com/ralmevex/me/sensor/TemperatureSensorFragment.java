package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.R;

/**
 * Temperature dialog: the reading in ℃ and °F, updated by each temperature report, and the log.
 */
public class TemperatureSensorFragment extends DefaultSensorFragment {

	public TemperatureSensorFragment() {
		changeIcon(R.drawable.ic_temperature);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sensor.getValue gives the formatted text. It must be set before super.onCreateView
		// copies it.
		changeValue(Sensor.getValue(getSensor()));
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
