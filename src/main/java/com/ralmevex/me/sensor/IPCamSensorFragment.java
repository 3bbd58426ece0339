package com.ralmevex.me.sensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.tutk.IOTC.Monitor;

/**
 * Camera dialog: the camera's live view, its connection status, its name (tap to rename) and a
 * button that removes the camera. The camera has no channel of its own, so the layout has no
 * sensor title and the base class adds no clear or settings button.
 */
public class IPCamSensorFragment extends BasicSensorFragment {

	/**
	 * Must be set through setCameraDevice before the dialog is shown, because onActivityCreated,
	 * onResume and onPause all read it.
	 */
	private CameraDevice cameraDevice;
	private Monitor monitor;
	private TextView nameText;
	private TextView mStatusView;
	private View removeBtn;

	/**
	 * Implemented by the host activity. removeCamera casts the activity to this interface.
	 */
	public interface CallbackListener {
		public void removeCamera(CameraDevice cameraDevice);
	}

	public void setCameraDevice(CameraDevice cameraDevice) {
		this.cameraDevice = cameraDevice;
	}

	/**
	 * Receives the camera's callbacks while the dialog is shown: frames and stream information,
	 * and session, channel and IOCtrl results, whose code is the message's what.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
				case CameraDevice.RECEIVE_FRAME_DATA:
					mStatusView.setText(R.string.ipcam_status_connected);
					break;
				case CameraDevice.STS_CHANGE_CHANNEL_STREAMINFO:
					// The status text combines the connection type and frame rate from the
					// message's bundle.
					mStatusView.setText(getString(R.string.ipcam_status_stream,
							bundle.getString("connectionType"), bundle.getInt("frameRate")));
					break;
				// Any other code, including session and channel results, re-reads the connection
				// state from the camera instead of the message.
				default:
					updateStatus();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ipcam, null);
		nameText = (TextView) view.findViewById(R.id.camera_name);
		mStatusView = (TextView) view.findViewById(R.id.status);
		monitor = (Monitor) view.findViewById(R.id.monitor);
		removeBtn = view.findViewById(R.id.button1);
		// As on the camera pages, the video surface is drawn above the dialog window.
		monitor.setZOrderMediaOverlay(true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The name is read here, after setCameraDevice must already have run.
		nameText.setText(cameraDevice.name);
		nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCameraName();
			}
		});
		removeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.ipcam_remove_confirm);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeCamera();
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.create().show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is attached only while the dialog is resumed, and onPause clears it again.
		cameraDevice.setHandler(handler);
		monitor.setMaxZoom(3.0f);
		monitor.attachCamera(cameraDevice.getCamera(), cameraDevice.getSelectedChannel());
		// Sets the status at once instead of waiting for the first callback.
		updateStatus();
	}

	@Override
	public void onPause() {
		// The camera keeps running for the camera pages; only this dialog's view and handler go.
		monitor.deattachCamera();
		// Once cleared, camera callbacks no longer reach this dialog's views.
		cameraDevice.setHandler(null);
		super.onPause();
	}

	private void updateStatus() {
		// A session that is not connected shows disconnected even if frames were received before.
		// The received flag only counts while connected.
		if (!cameraDevice.getCamera().isSessionConnected()) {
			mStatusView.setText(R.string.ipcam_status_disconnected);
		} else if (cameraDevice.received) {
			mStatusView.setText(R.string.ipcam_status_connected);
		} else {
			mStatusView.setText(R.string.ipcam_status_connecting);
		}
	}

	/**
	 * The name is saved with the camera list on the server as the camera's display name.
	 */
	private void changeCameraName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_change_name, null);
		final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
		nameEdit.setText(cameraDevice.name);
		// Puts the cursor after the current name.
		nameEdit.setSelection(nameEdit.getText().length());
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = nameEdit.getText().toString();
				// Only an exactly empty name is refused, and the dialog closes without a change. A
				// name of spaces is accepted.
				if (value.equals("")) {
					Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
				} else {
					cameraDevice.name = value;
					nameText.setText(value);
					NetworkManager.sendNewInfosToServer(getActivity());
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}

	/**
	 * Stops the camera, takes it out of the app's camera list (which also closes this dialog when
	 * the sensor page shows it) and saves the list on the server.
	 */
	private void removeCamera() {
		// The activity must implement CallbackListener, or the cast below throws
		// ClassCastException. It is kept in a local so the callback and the server save use the
		// same activity.
		Activity activity = getActivity();
		cameraDevice.stopP2PCameraInThread();
		((CallbackListener) activity).removeCamera(cameraDevice);
		NetworkManager.sendNewInfosToServer(activity);
		dismiss();
	}
}
