package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.R;

/**
 * Illumination dialog: the reading in lux, updated by each illumination report, and the log.
 */
public class IlluminationSensorFragment extends DefaultSensorFragment {

	/**
	 * The icon is set in the constructor because DefaultSensorFragment applies it only in
	 * onCreateView.
	 */
	public IlluminationSensorFragment() {
		changeIcon(R.drawable.ic_illumination);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same text as the sensor tile shows.
		changeValue(getSensor().getChannel().sensorvalue + " " + Sensor.getUnit(getSensor()));
		// The value must already be set here, because super.onCreateView copies it into the text
		// view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
