/*
 * Applies an icon picked in IconSelectPopup to a room: the room records the icon name, the image
 * shows the given resource id, and the new state is sent to the server.
 */
package com.ralmevex.me.fragment;

import android.widget.ImageView;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.view.IconSelectPopup;

class RoomIconClickListener implements IconSelectPopup.OnClick {
	final RoomFragment roomFragment;
	final RoomInfo roomInfo;
	final ImageView iconImg;

	RoomIconClickListener(RoomFragment fragment, RoomInfo info, ImageView image) {
		this.roomFragment = fragment;
		this.roomInfo = info;
		this.iconImg = image;
	}

	@Override
	public void onClick(String iconName, int iconId) {
		// Clears icon; initializeRoomInfoView draws the room icon from iconName through
		// Util.getIconResId.
		this.roomInfo.icon = "";
		this.roomInfo.iconName = iconName;
		this.iconImg.setImageResource(iconId);
		NetworkManager.sendNewInfosToServer(this.roomFragment.getActivity());
	}
}
