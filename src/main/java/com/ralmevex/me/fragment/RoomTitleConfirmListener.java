/*
 * Saves the text typed in the rename dialog as the room's title and shows it on the title view. It
 * then rebuilds the selector's titles while keeping this room shown and sends the new state to the
 * server.
 */
package com.ralmevex.me.fragment;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class RoomTitleConfirmListener implements DialogInterface.OnClickListener {
	final RoomFragment roomFragment;
	final EditText titleEdit;
	final RoomInfo roomInfo;
	final TextView titleText;

	RoomTitleConfirmListener(RoomFragment fragment, EditText edit, RoomInfo info, TextView text) {
		this.roomFragment = fragment;
		this.titleEdit = edit;
		this.roomInfo = info;
		this.titleText = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any text is accepted, including an empty string.
		String title = this.titleEdit.getText().toString();
		this.roomInfo.title = title;
		this.titleText.setText(title);
		this.roomFragment.updateRoomTitles(this.roomInfo);
		NetworkManager.sendNewInfosToServer(this.roomFragment.getActivity());
	}
}
