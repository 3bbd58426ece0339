/*
 * Handles a pick in IconSelectPopup for one schedule card. It clears the schedule's Base64 icon,
 * stores the drawable name, shows the drawable at once and pushes all schedules to the server.
 */
package com.ralmevex.me.fragment;

import android.widget.ImageView;

import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.view.IconSelectPopup;

class ScheduleIconSelectListener  implements IconSelectPopup.OnClick {
	final ScheduleFragment fragment;
	final int position;
	final ImageView iconImg;
	
	ScheduleIconSelectListener(ScheduleFragment fragment, int position, ImageView iconImg) {
		this.fragment = fragment;
		this.position = position;
		this.iconImg = iconImg;
	}

	@Override
	public void onClick(String iconName, int iconId) {
		// Clearing icon matters because a non-empty icon takes precedence over iconName when the
		// card is bound.
		ScheduleFragment.getScheduleInfos().get(position).icon = "";
		ScheduleFragment.getScheduleInfos().get(position).iconName = iconName;
		iconImg.setImageResource(iconId);
		
		NetworkManager.sendNewInfosToServer(fragment.getActivity());
	}
}
