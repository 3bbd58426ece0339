/*
 * Handles the choice made in the two-item dialog opened by RoomImageClickListener. Items 0 and 1
 * each create a new ImageChooserManager on the room fragment, using the request codes that
 * onActivityResult forwards. Each attaches an ImageChooserListener for the outer listener's image
 * and room, then starts the chooser.
 */
package com.ralmevex.me.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;

class RoomImageChoiceListener implements DialogInterface.OnClickListener {
	final RoomImageClickListener outer;

	RoomImageChoiceListener(RoomImageClickListener listener) {
		this.outer = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((MainActivity) this.outer.coverFlowAdapter.getRoomFragment().getActivity()).mShouldFinish = false;
		// Built once and used by both branches; it writes the picked thumbnail into
		// outer.cameraImg and outer.roomInfo.
		RoomFragment.ImageChooserListener lis = new RoomFragment.ImageChooserListener(
				this.outer.coverFlowAdapter.getRoomFragment().getActivity(),
				this.outer.cameraImg, this.outer.roomInfo);
		switch (which) {
		case 0:
			try {
				// Stored on the fragment rather than locally, because onActivityResult submits the
				// returned data to this same manager.
				this.outer.coverFlowAdapter.getRoomFragment().imageChooserManager = new ImageChooserManager(
						this.outer.coverFlowAdapter.getRoomFragment()
								.getActivity(), 291);
				this.outer.coverFlowAdapter.getRoomFragment().imageChooserManager
						.setImageChooserListener(lis);
				this.outer.coverFlowAdapter.getRoomFragment().imageChooserManager
						.choose();
			} catch (Exception e) {
				e.printStackTrace();
				((MainActivity) this.outer.coverFlowAdapter.getRoomFragment().getActivity()).mShouldFinish = true;
				Toast.makeText(this.outer.coverFlowAdapter.getRoomFragment().getActivity(),
						R.string.toast_error_no_image_chooser, Toast.LENGTH_SHORT).show();
			}
			break;
		case 1:
			try {
				this.outer.coverFlowAdapter.getRoomFragment().imageChooserManager = new ImageChooserManager(
						this.outer.coverFlowAdapter.getRoomFragment()
								.getActivity(), 294);
				this.outer.coverFlowAdapter.getRoomFragment().imageChooserManager
						.setImageChooserListener(lis);
				this.outer.coverFlowAdapter.getRoomFragment().imageChooserManager
						.choose();
			} catch (Exception e2) {
				e2.printStackTrace();
				((MainActivity) this.outer.coverFlowAdapter.getRoomFragment().getActivity()).mShouldFinish = true;
				Toast.makeText(this.outer.coverFlowAdapter.getRoomFragment().getActivity(),
						R.string.toast_error_no_image_chooser, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
