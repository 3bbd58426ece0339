package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.home.automation.pad.R;

/**
 * The empty detail, with no sensor, shown after the gateway has been reset. Its layout has no
 * title, so the base class adds no rename, clear or settings button.
 */
public class BlankSensorFragment extends BasicSensorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied.
		return inflater.inflate(R.layout.fragment_blank, null);
	}
}
