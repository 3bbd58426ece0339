package com.ralmevex.me.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.MyChromeHelpPopup;

/**
 * A row of the schedule's frequency popup. "Daily" sets all seven days; "Weekly" opens a second
 * popup with one check box per day (WeekdayAdapter), closed by its OK button
 * (ScheduleWeekdayOkListener) or an outside touch. The days ticked there are stored when it closes.
 */
class ScheduleFrequencyListener implements View.OnClickListener, PopupWindow.OnDismissListener {
	final ScheduleFragment fragment;
	final int position;
	final int weekPosition;
	final TextView frequencyText;
	final MyChromeHelpPopup chromeHelpPopup;
	private ScheduleFragment.WeekdayAdapter weekdayAdapter;

	ScheduleFrequencyListener(ScheduleFragment fragment, int position, int weekPosition, TextView frequencyText, MyChromeHelpPopup chromeHelpPopup) {
		this.fragment = fragment;
		this.position = position;
		this.weekPosition = weekPosition;
		this.frequencyText = frequencyText;
		this.chromeHelpPopup = chromeHelpPopup;
	}

	@Override
	public void onClick(View v) {
		chromeHelpPopup.dismiss();
		if(weekPosition == 0){
			ScheduleFragment.getScheduleInfos().get(position).weekdays = 0x7f;
			frequencyText.setText("Daily");
			NetworkManager.sendNewInfosToServer(fragment.getActivity());
			return;
		}
		MyChromeHelpPopup weekPopup = new MyChromeHelpPopup(fragment.getActivity(), "", R.layout.view_weekday_select);
		weekdayAdapter = fragment.new WeekdayAdapter(ScheduleFragment.getScheduleInfos().get(position).weekdays);
		((GridView) weekPopup.getView().findViewById(R.id.list)).setAdapter(weekdayAdapter);
		weekPopup.getView().findViewById(R.id.ok).setOnClickListener(new ScheduleWeekdayOkListener(this, weekPopup));
		weekPopup.setOnDismissListener(this);
		weekPopup.show(frequencyText);
	}

	@Override
	public void onDismiss() {
		ScheduleInfo scheduleInfo = ScheduleFragment.getScheduleInfos().get(position);
		scheduleInfo.weekdays = weekdayAdapter.getWeekdays();
		frequencyText.setText(scheduleInfo.getWeekdayString(fragment.getActivity()));
		NetworkManager.sendNewInfosToServer(fragment.getActivity());
	}
}
