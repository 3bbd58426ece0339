package com.ralmevex.me.fragment;

import android.view.View;

import com.ralmevex.me.view.MyChromeHelpPopup;

class ScheduleFragment$5$1$1 implements View.OnClickListener {
	final ScheduleFragment$5$1 outer;
	final MyChromeHelpPopup weekPopup;

	ScheduleFragment$5$1$1(ScheduleFragment$5$1 outer, MyChromeHelpPopup weekPopup) {
		this.outer = outer;
		this.weekPopup = weekPopup;
	}

	/**
	 * Only closes the weekday popup; no schedule data is changed or sent.
	 */
	@Override
	public void onClick(View v) {
		weekPopup.dismiss();
	}
}
