package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.home.automation.pad.R;

/**
 * Remote control dialog. Button presses arrive only as events, so it shows the last one the tile
 * shows, and the log of presses.
 */
public class RemoteSensorFragment extends DefaultSensorFragment {

	public RemoteSensorFragment() {
		changeIcon(R.drawable.ic_binary);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tile's status text is copied as it is, before super.onCreateView writes it into the
		// view.
		changeValue(getSensor().getSensorView().getStatus());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
