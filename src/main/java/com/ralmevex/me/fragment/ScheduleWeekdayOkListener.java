/*
 * A click handler that only dismisses the weekday popup it was built with; the
 * ScheduleFrequencyListener it receives is kept in a field.
 */
package com.ralmevex.me.fragment;

import android.view.View;

import com.ralmevex.me.view.MyChromeHelpPopup;

class ScheduleWeekdayOkListener implements View.OnClickListener {
	final ScheduleFrequencyListener frequencyListener;
	final MyChromeHelpPopup weekPopup;

	ScheduleWeekdayOkListener(ScheduleFrequencyListener frequencyListener, MyChromeHelpPopup weekPopup) {
		this.frequencyListener = frequencyListener;
		this.weekPopup = weekPopup;
	}

	@Override
	public void onClick(View v) {
		weekPopup.dismiss();
	}
}
