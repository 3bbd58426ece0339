package com.ralmevex.me.sensor;

import com.ralmevex.me.home.automation.pad.R;

/**
 * Smoke detector dialog: the alarm state given through changeValue, the smoke icon and the log.
 */
public class SmokeFragment extends DefaultSensorFragment {

	/**
	 * There is no onCreateView override, so the reading stays empty unless changeValue is called
	 * before the dialog is shown.
	 */
	public SmokeFragment() {
		changeIcon(R.drawable.ic_smoke);
	}
}
