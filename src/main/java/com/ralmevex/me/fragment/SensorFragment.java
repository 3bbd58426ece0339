package com.ralmevex.me.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.view.SensorListView;

/**
 * Page 0 of the main pager. It shows the activity's SensorListView (camera pager and sensor grid)
 * and opens the detail dialog of a tapped sensor or camera, one at a time.
 */
public class SensorFragment extends BaseFragment {

	private CallbackListener listener;
	/**
	 * The detail dialog shown, or null when none is.
	 */
	private BasicSensorFragment preFragment;
	private boolean mIsResumed;
	private boolean mIsGettingDevice;

	public interface CallbackListener {
		public void showFirstFragment();

		public void startGetDevice();

		public void stopGetDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list view is built once by the activity, so it is taken out of an earlier page
		// view before being returned again.
		SensorListView sensorListView = ((MainActivity) getActivity()).getSensorListView();
		if (sensorListView.getParent() != null) {
			((ViewGroup) sensorListView.getParent()).removeView(sensorListView);
		}
		return sensorListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement CallbackListener, or this cast throws
		// ClassCastException.
		listener = (CallbackListener) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsResumed = true;
		switchGetDevice();
	}

	@Override
	public void onPause() {
		mIsResumed = false;
		switchGetDevice();
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		switchGetDevice();
	}

	/**
	 * The device list is refreshed every second only while this page is shown and no detail is
	 * open: each refresh builds the sensors anew, which would cut the shown one off from its
	 * events. Each start begins a new chain of requests, so it is called only when the state
	 * changes.
	 */
	private void switchGetDevice() {
		boolean getDevice = mIsResumed && getUserVisibleHint() && preFragment == null;
		if (getDevice == mIsGettingDevice) {
			return;
		}
		mIsGettingDevice = getDevice;
		if (getDevice) {
			listener.startGetDevice();
		} else {
			listener.stopGetDevice();
		}
	}

	/**
	 * True while a detail is shown: the sensors are then not to be built anew.
	 */
	public boolean isShowingDetail() {
		return preFragment != null;
	}

	/**
	 * Shows the detail as a dialog, closing the one shown before. Null only closes it.
	 */
	public void showSensorDetailFragment(final BasicSensorFragment fragment) {
		BasicSensorFragment shown = preFragment;
		preFragment = fragment;
		if (shown != null) {
			shown.dismiss();
		}
		if (fragment != null) {
			fragment.show(getFragmentManager(), null);
			getFragmentManager().executePendingTransactions();
			// The dialog's view leaves its window when the dialog is closed in any way.
			fragment.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					if (preFragment == fragment) {
						preFragment = null;
						switchGetDevice();
					}
				}
			});
		}
		switchGetDevice();
	}
}
