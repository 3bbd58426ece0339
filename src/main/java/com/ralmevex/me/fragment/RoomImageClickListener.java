/*
 * Builds a two-entry list from string resources and shows it in a dialog whose title comes from
 * the app's resources. This listener is passed to RoomImageChoiceListener, so the handler can
 * reach the adapter, image and room. The entry strings use the imported R class, while the title
 * names the app's R in full.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.gcm.R;
import com.ralmevex.me.define.RoomInfo;

/**
 * Opens a two-item dialog whose choices are handled by RoomImageChoiceListener, by their
 * index 0 or 1.
 */
class RoomImageClickListener implements View.OnClickListener {
	final RoomFragment.CoverFlowAdapter coverFlowAdapter;
	final ImageView cameraImg;
	final RoomInfo roomInfo;

	RoomImageClickListener(RoomFragment.CoverFlowAdapter adapter, ImageView image,
			RoomInfo info) {
		this.coverFlowAdapter = adapter;
		this.cameraImg = image;
		this.roomInfo = info;
	}

	@Override
	public void onClick(View v) {
		// Index order matters, because RoomImageChoiceListener handles 0 and 1 as its two
		// branches.
		String[] items = new String[2];
		items[0] = this.coverFlowAdapter.getContext()
				.getString(R.string.common_google_play_services_update_title);
		items[1] = this.coverFlowAdapter.getContext()
				.getString(R.string.common_google_play_services_update_text);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.coverFlowAdapter.getRoomFragment().getActivity());
		builder.setTitle(this.coverFlowAdapter.getContext()
				.getString(com.ralmevex.me.home.automation.pad.R.string.dialog_list_item_video_quality));
		builder.setItems(items, new RoomImageChoiceListener(this));
		builder.show();
	}
}
