/*
 * Shows the rooms of a shared static list one at a time. A selector lists the room titles, and
 * picking one fills the container's first child with that room's view through CoverFlowAdapter.
 * Each room view wires its title, icon, delete control, camera image, sensor grid and discard
 * image to listeners. Those listeners edit the RoomInfo in place, call the activity through
 * CallbackListener and push the state with NetworkManager.sendNewInfosToServer. onActivityCreated
 * must run before updateRoomInfos, because it creates the adapter and sets the listener; image
 * picks come back through onActivityResult to the stored ImageChooserManager.
 */
package com.ralmevex.me.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.util.Util;
import com.ralmevex.me.view.IconSelectPopup;
import com.ralmevex.me.view.RalmevexItemSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class RoomFragment extends BaseFragment {

	private CoverFlowAdapter coverflowAdapter;
	private RalmevexItemSelector ralmevexSelector;
	private CallbackListener listener;
	/**
	 * Shared by every instance and by the package's listeners through getRoomInfos; room views
	 * edit these RoomInfo objects directly.
	 */
	private static LinkedList<RoomInfo> roomInfos = new LinkedList<RoomInfo>();
	private ViewGroup roomContainer;
	/**
	 * Set by RoomSensorDragListener when a drag starts from a room's sensor cell; returned by
	 * getDraggedSensor.
	 */
	private Sensor draggedSensor;
	/**
	 * True from the start of a room-sensor drag until it ends or is dropped on the discard image;
	 * the discard and grid drop listeners read it to tell a sensor taken out of a room from one
	 * brought in.
	 */
	private boolean isRoomSensorDragged;
	BasicSensorFragment preFragment;

	/**
	 * Kept as a field because onActivityResult must pass the result to the same manager that
	 * started the pick; each new pick replaces it.
	 */
	public ImageChooserManager imageChooserManager;

	public static LinkedList<RoomInfo> getRoomInfos() {
		return roomInfos;
	}

	// Accessors for the listener classes of this package
	boolean isRoomSensorDragged() {
		return isRoomSensorDragged;
	}

	void setRoomSensorDragged(boolean dragged) {
		isRoomSensorDragged = dragged;
	}

	void setDraggedSensor(Sensor sensor) {
		draggedSensor = sensor;
	}

	CallbackListener getListener() {
		return listener;
	}

	CoverFlowAdapter getCoverflowAdapter() {
		return coverflowAdapter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((MainActivity) getActivity()).mShouldFinish = true;
		if (resultCode == Activity.RESULT_OK) {
			// Only the two request codes used when the chooser managers are created reach the
			// manager; cancelled picks and other results are ignored.
			if (requestCode == 291
					|| requestCode == 294) {
				imageChooserManager.submit(requestCode, data);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_room, null);
		ralmevexSelector = (RalmevexItemSelector) view
				.findViewById(R.id.ralmevex_selector);
		roomContainer = (ViewGroup) view.findViewById(R.id.room_container);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hosting activity must implement CallbackListener, or this cast throws
		// ClassCastException.
		listener = (CallbackListener) getActivity();
		// updateRoomInfos and the selector callback use this adapter, so they rely on this method
		// having run first.
		coverflowAdapter = new CoverFlowAdapter(getActivity());
	}

	/**
	 * Replaces the shared room list, gives the selector the titles in list order and selects the
	 * first room, which makes onSelected bind that room into the container. For rooms A and B, the
	 * selector lists A and B and shows A.
	 */
	public void updateRoomInfos(LinkedList<RoomInfo> roomInfos) {
		this.roomInfos = roomInfos;
		ArrayList<String> roomTitles = new ArrayList<String>();
		for (RoomInfo roomInfo : RoomFragment.roomInfos) {
			roomTitles.add(roomInfo.title);
		}
		coverflowAdapter.notifyDataSetChanged();
		ralmevexSelector.setItems(roomTitles);
		ralmevexSelector.setOnItemSelected(new RalmevexItemSelector.OnItemSelected() {

			@Override
			public void onSelected(int which) {
				// Passes the container's first child as the view to reuse; only when the container
				// is empty does getCoverFlowItem inflate and add a new one, so one view is rebound
				// for each room chosen.
				coverflowAdapter.getCoverFlowItem(which,
						roomContainer.getChildAt(0), roomContainer);
			}
		});
		ralmevexSelector.select(0);
	}
	
	/**
	 * Reselects the first entry without rebuilding the titles.
	 */
	public void updateRoomInfos(){	
		ralmevexSelector.select(0);
	}

	/**
	 * Rebuilds the selector's titles from the room list, then shows the given room again.
	 */
	void updateRoomTitles(RoomInfo shown) {
		updateRoomInfos(roomInfos);
		// Selecting by index after the rebuild brings back the room just renamed, instead of the
		// first room that updateRoomInfos selects.
		ralmevexSelector.select(roomInfos.indexOf(shown));
	}

	public Sensor getDraggedSensor() {
		return draggedSensor;
	}

	/**
	 * A null fragment is ignored; otherwise it is shown through the fragment manager with a null
	 * tag.
	 */
	public void showSensorDetailFragment(BasicSensorFragment fragment) {
		if (fragment != null) {
			fragment.show(getFragmentManager(), null);
		}
	}

	/**
	 * Marks each sensor of each room as an unknown device through its view; the rooms and sensors
	 * stay in the list.
	 */
	public void removedFromNetworkAndRemoveAllSensor() {
		for (RoomInfo roomInfo : roomInfos) {
			for (Sensor sensor : roomInfo.sensors) {
				Sensor.SensorView sensorView = sensor.getSensorView();
				sensorView.setUnknowDevice();
			}
		}
	}

	/**
	 * Asks for a new room title. Its OK button (RoomTitleConfirmListener) renames the room and syncs.
	 */
	private void showEditRoomInfoTitle(TextView titleText, RoomInfo roomInfo) {
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
		EditText titleEdit = (EditText) layout.findViewById(R.id.editText1);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setPositiveButton(R.string.dialog_ok, new RoomTitleConfirmListener(this, titleEdit, roomInfo, titleText));
		// Cancel has no listener, so it only closes the dialog and the title stays as it was.
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}

	/**
	 * Opens the rename dialog for its room when MyOnTouchListener reports a click.
	 */
	class RoomTitleTouchListener extends MyOnTouchListener {
		private TextView titleText;
		private RoomInfo roomInfo;

		RoomTitleTouchListener(TextView titleText, RoomInfo roomInfo) {
			this.titleText = titleText;
			this.roomInfo = roomInfo;
		}

		public void onClick() {
			showEditRoomInfoTitle(titleText, roomInfo);
		}
	}

	/**
	 * Opens the icon popup anchored at the room's icon image; RoomIconClickListener applies the
	 * chosen icon.
	 */
	class RoomIconTouchListener extends MyOnTouchListener {
		private ImageView iconImg;
		private RoomInfo roomInfo;

		RoomIconTouchListener(ImageView iconImg, RoomInfo roomInfo) {
			this.iconImg = iconImg;
			this.roomInfo = roomInfo;
		}

		public void onClick() {
			new IconSelectPopup(getActivity(), new RoomIconClickListener(RoomFragment.this, roomInfo, iconImg)).show(iconImg);
		}
	}

	/**
	 * Implemented by the hosting activity. Room views and drag listeners route sensor details,
	 * camera assignment and sensor adding or removal through it; the two removeSensorItem
	 * overloads take either an index or the sensor itself.
	 */
	public static interface CallbackListener {
		public void setCameraView(ImageView cameraImg, RoomInfo roomInfo);

		public void showRoomSensorDetailFragment(
				BasicSensorFragment sensorFragment);

		public void addSensorItem(MyGridViewAdapter adapter, RoomInfo roomInfo);

		public void removeSensorItem(MyGridViewAdapter adapter,
				RoomInfo roomInfo, int position);

		public void removeSensorItem(MyGridViewAdapter adapter,
				RoomInfo roomInfo, Sensor deletedSensor);
	}

	/**
	 * Binds a room's view into the shared container. The selector callback calls getCoverFlowItem
	 * directly, and listeners call notifyDataSetChanged after edits.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter {
		private Context mCtx;
		boolean once = false;

		public CoverFlowAdapter(Context ctx) {
			super();
			mCtx = ctx;
		}

		Context getContext() {
			return mCtx;
		}

		RoomFragment getRoomFragment() {
			return RoomFragment.this;
		}

		@Override
		public int getCount() {
			return roomInfos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return roomInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getCoverFlowItem(int position, View reusableView,
				ViewGroup parent) {

			// With no view to reuse, a new room view is inflated and added to the parent here,
			// because the selector callback ignores the returned view.
			if (reusableView == null) {
				reusableView = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_room_info, parent, false);
				parent.addView(reusableView);
			}

			initializeRoomInfoView(reusableView, roomInfos.get(position),
					position);

			return reusableView;
		}

		/**
		 * Rebinds each control it finds in a possibly reused view to the given room, replacing the
		 * listeners left over from the room shown before, so none of them still points at the old
		 * RoomInfo.
		 */
		private void initializeRoomInfoView(View view,
				final RoomInfo roomInfo, final int position) {

			final ImageView cameraImg = (ImageView) view
					.findViewById(R.id.room_ipcam_preview_img);

			final GridView gridView = (GridView) view
					.findViewById(R.id.gridview);
			TextView titleText = (TextView) view.findViewById(R.id.textView1);
			ImageView iconImg = (ImageView) view.findViewById(R.id.imageView3);
			ImageView discardImg = (ImageView) view.findViewById(R.id.content_discard);
			ImageView discardImg2 = (ImageView) view.findViewById(R.id.content_discard_2);

			titleText.setText(roomInfo.title);
			titleText.setOnTouchListener(new RoomTitleTouchListener(titleText, roomInfo));
			iconImg.setImageResource(Util.getIconResId(getActivity(), roomInfo.iconName));
			iconImg.setOnTouchListener(new RoomIconTouchListener(iconImg, roomInfo));
			view.findViewById(R.id.imageView1).setOnTouchListener(new RoomDeleteTouchListener(this, roomInfo));

			// A room with a camera shows the camera's snapshot, or a stock preview when there is
			// none, and a click opens the camera detail. A room without one shows its saved
			// thumbnail, and a click offers to pick a new image.
			if (roomInfo.cameraDevice != null) {
				if (roomInfo.cameraDevice.getSnapShot() != null) {
					cameraImg.setImageBitmap(roomInfo.cameraDevice
							.getSnapShot());
				} else {
					cameraImg.setImageResource(R.drawable.room_ipcam_preview);
				}

				cameraImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked again at click time, because the room's camera field can be
						// reassigned after this view was bound.
						if (roomInfo.cameraDevice != null) {
							IPCamSensorFragment sensorFragment = new IPCamSensorFragment();
							sensorFragment
									.setCameraDevice(roomInfo.cameraDevice);
							listener.showRoomSensorDetailFragment(sensorFragment);
						}
					}
				});
			} else {

				cameraImg.setImageURI(Uri.parse(roomInfo
						.getThumbnailUri(getActivity())));

				cameraImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String[] items = {
								mCtx.getString(R.string.dialog_list_item_from_library),
								mCtx.getString(R.string.dialog_list_item_from_camera) };
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle(mCtx
								.getString(R.string.dialog_tittle_change_image));
						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										((MainActivity) getActivity()).mShouldFinish = false;
										// Writes the picked thumbnail into this view's image and
										// this room's saved thumbnail.
										ImageChooserListener lis = new ImageChooserListener(
												getActivity(), cameraImg,
												roomInfo);
										// Item 0 is the library entry and item 1 the camera entry,
										// in the order of items above. Each creates a new manager
										// with its own request code, which onActivityResult
										// checks.
										switch (which) {
										case 0:
											try {
												imageChooserManager = new ImageChooserManager(
														getActivity(),
														291);

												imageChooserManager
														.setImageChooserListener(lis);
												imageChooserManager.choose();
											} catch (Exception e) {
												e.printStackTrace();
												((MainActivity) getActivity()).mShouldFinish = true;
												Toast.makeText(getActivity(), R.string.toast_error_no_image_chooser, Toast.LENGTH_SHORT).show();
											}
											break;
										case 1:
											try {
												imageChooserManager = new ImageChooserManager(
														getActivity(),
														294);
												imageChooserManager
														.setImageChooserListener(lis);
												imageChooserManager.choose();
											} catch (Exception e) {
												e.printStackTrace();
												((MainActivity) getActivity()).mShouldFinish = true;
												Toast.makeText(getActivity(), R.string.toast_error_no_image_chooser, Toast.LENGTH_SHORT).show();
											}
											break;
										}
									}
								});
						builder.show();
					}
				});
			}

			// A drop on the camera image lets the activity decide the camera through
			// setCameraView, then syncs. Other events return true, which keeps the view receiving
			// the rest of the drag.
			cameraImg.setOnDragListener(new View.OnDragListener() {

				@Override
				public boolean onDrag(View v, DragEvent event) {
					boolean ret = true;
					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						break;
					case DragEvent.ACTION_DROP:
						listener.setCameraView(cameraImg, roomInfo);
						NetworkManager.sendNewInfosToServer(getActivity());
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						break;
					default:
						ret = false;
						break;
					}
					return ret;
				}
			});

			// A new grid adapter for each bind, reading the room's own sensor list, so grid edits
			// act on that RoomInfo.
			final MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(
					getActivity(), roomInfo);

			gridView.setAdapter(gridViewAdapter);
			// The discard listener gets this cover-flow position, not a grid index.
			discardImg.setOnDragListener(new RoomDiscardDragListener(this, discardImg, discardImg2, gridViewAdapter, roomInfo, position));

			gridView.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					boolean ret = true;

					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						break;
					// Asks the activity to add a sensor to this room, syncs, then refreshes the
					// cover flow so the room view is rebound with the new item.
					case DragEvent.ACTION_DROP:
						listener.addSensorItem(gridViewAdapter, roomInfo);
						NetworkManager.sendNewInfosToServer(getActivity());
						coverflowAdapter.notifyDataSetChanged();
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						break;
					default:
						ret = false;
						break;
					}
					return ret;
				}
			});
		}
	}

	/**
	 * Grid adapter over one room's sensor list. Each cell is the sensor's own SensorView, so
	 * getView ignores convertView and returns that sensor's view.
	 */
	public class MyGridViewAdapter extends BaseAdapter {

		private Context ctx;
		private LinkedList<Sensor> sensors;
		private RoomInfo roomInfo;
		/**
		 * A self reference for the dialog listener in getView, where this means the anonymous
		 * class.
		 */
		private MyGridViewAdapter instance;

		/**
		 * Swaps in another list and redraws; later edits through getSensors then act on that list
		 * rather than roomInfo.sensors.
		 */
		public void updateSensorList(LinkedList<Sensor> sensors) {
			this.sensors = sensors;
			notifyDataSetChanged();
		}

		class ViewHolder {
			TextView title;
			TextView status;
			RelativeLayout bg;
			ImageView icon;
		}

		public MyGridViewAdapter(Context ctx, RoomInfo roomInfo) {
			this.ctx = ctx;
			this.roomInfo = roomInfo;
			sensors = roomInfo.sensors;
			instance = this;
		}

		LinkedList<Sensor> getSensors() {
			return sensors;
		}

		RoomFragment getRoomFragment() {
			return RoomFragment.this;
		}

		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the sensor's view rather than the Sensor itself.
			return sensors.get(position).getSensorView();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The sensor's view is reused, so its click and long-click listeners are set again on
			// each call for the current position.
			final View view = sensors.get(position).getSensorView();

			final Sensor.SensorView sensorView = (Sensor.SensorView) view;

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A known device opens its detail fragment; an unknown one offers to delete it
					// after a confirmation.
					if (!sensorView.isUnknowDevice()) {
						listener.showRoomSensorDetailFragment(Sensor
								.getSensorFragment(sensors.get(position)));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle(R.string.dialog_tittle_confirm);
						builder.setMessage(R.string.dialog_msg_delete_this_device);
						builder.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// sensors.get(position) is read when OK is pressed, so it
										// uses the list as it stands then.
										listener.removeSensorItem(instance,
												roomInfo, sensors.get(position));
										NetworkManager
												.sendNewInfosToServer(getActivity());
									}
								});
						builder.setNegativeButton(R.string.dialog_cancel, null);
						builder.create().show();
					}
				}
			});
			// A long press starts the drag by attaching a RoomSensorDragListener for this
			// position.
			view.setOnLongClickListener(new RoomSensorLongClickListener(this, position));
			return view;
		}
	}

	/**
	 * Static, so it holds only the activity, image view and room it is given. onImageChosen posts
	 * its work with runOnUiThread before touching the view.
	 */
	static class ImageChooserListener implements
			com.kbeanie.imagechooser.api.ImageChooserListener {
		private ImageView mImageView;
		private final RoomInfo mRoomInfo;
		private Activity mContext;
		
		ImageChooserListener(Context context, ImageView imageView,
				RoomInfo roomInfo) {
			mRoomInfo = roomInfo;
			mContext = (Activity) context;
			mImageView = imageView;
		}

		@Override
		public void onImageChosen(final ChosenImage chosenImage) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (chosenImage != null) {
						// Shows the thumbnail file path and saves it as the room's thumbnail; a
						// null result changes nothing.
						String imagePath = new File(chosenImage.getFileThumbnail())
								.toString();
						mImageView.setImageURI(Uri.parse(imagePath));
						mRoomInfo.saveThumbnailUri(imagePath, mContext);
					}
				}
			});
		}

		@Override
		public void onError(String message) {
			// Errors are only logged; the image and thumbnail stay as they were.
			Log.d("kukuri", "imageChooserManager error: " + message);
		}
	}

	/**
	 * Copies src to dst in 1024-byte chunks, overwriting any existing dst; both streams are closed
	 * even when a read or write throws.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of file; a 2500-byte file is written as 1024, 1024 and
				// 452 bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
