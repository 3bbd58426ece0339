/*
 * Runs a scene screen in a ViewPager: the first page lists every scene and holds the alarm
 * controls, each middle page shows one scene and its sensors, and the last page adds a new scene.
 * The scene list lives in the static sSceneInfos and the alarm state in the static alarmInfo.
 * Edits to the alarm, a title, an icon, a sensor value or the scene list change that shared data
 * in place and then call NetworkManager.sendNewInfosToServer. Sensors are added and removed by
 * drag and drop, and the host activity, which must implement CallbackListener, makes the actual
 * list change. Structural changes set mInitChildScreenCount and then call updateSceneAdapter,
 * which rebuilds every page and shows that one.
 */
package com.ralmevex.me.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.util.Util;
import com.ralmevex.me.view.CameraViewPager;
import com.ralmevex.me.view.IconSelectPopup;
import com.ralmevex.me.view.MyChromeHelpPopup;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Manage the scene UI, including configuration all scenes
 * 
 */
public class SceneFragment extends BaseFragment {

	/**
	 * Shared alarm state. enabled is 1 for on and 0 for off, siren_type is 0 when no tone is set
	 * and 1 to 6 otherwise, and trigger_duration and duration come from the two text fields. It is
	 * read when the first page is bound and written by the toggle, the tone list and the editors.
	 */
	public static AlarmInfo alarmInfo = new AlarmInfo();
	/**
	 * Assigned in onCreateView, so updateCameraPager and initCameraPager must not run before the
	 * view exists; mIsCameraInitialized is set only by initCameraPager.
	 */
	public CameraViewPager mCameraPager;
	/**
	 * Static, so the list outlives this fragment's views. Adapters and callers hold this same
	 * reference, so in-place edits show everywhere; updateSceneInfos swaps the reference instead.
	 */
	private static LinkedList<SceneInfo> sSceneInfos = new LinkedList<SceneInfo>();
	public boolean mIsCameraInitialized;
	
	/**
	 * mLock and mToggle always point at the widgets of the first page bound most recently, because
	 * each call to initializeSceneFirstPageView reassigns them.
	 */
	private ImageView mLock;
	private View mToggle;
	/**
	 * Null until onActivityCreated runs; the drop handlers, the unknown-device dialog and the
	 * sensor click call through it.
	 */
	private CallbackListener listener;
	/**
	 * The scene of the page last worked on, and the sensor dragged out of a scene page grid (while
	 * mIsDraggingSensor is set). mInitChildScreenCount is the page to show after the pages are
	 * rebuilt.
	 */
	private SceneInfo mCurrentSceneInfo;
	public Sensor mDraggingSensor;
	public boolean mIsDraggingSensor;
	private int mInitChildScreenCount;
	/**
	 * Both are assigned in onCreateView, so updateSceneAdapter must not run before the view is
	 * created.
	 */
	private ViewPager mViewPager;
	private ViewPagerAdapter mPagerAdapter;
	
	/**
	 * For main to get current scene information
	 * @return the scene information with sensor/attr information contained
	 */
	public static LinkedList<SceneInfo> getSceneInfoInfos(){
		// Returns the live list rather than a copy, so a caller's change alters what the pages
		// show the next time they are rebuilt.
		return sSceneInfos;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("devtag", "onCreateView called");
		View view = inflater.inflate(R.layout.fragment_scene, container, false);
		// Binds the first page inside the fragment layout and creates mGridAdapter, which
		// updateSceneAdapter needs before the pager builds any page.
		initializeSceneFirstPageView(view, sSceneInfos);
		mCameraPager = (CameraViewPager) view.findViewById(R.id.cameraViewPager);
		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// The adapter reads sSceneInfos directly, so its page count follows the list as it stands
		// at each call.
		mViewPager.setAdapter(mPagerAdapter = new ViewPagerAdapter(getActivity()));
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the host activity does not implement
		// CallbackListener.
		listener = (CallbackListener) getActivity();
	}
	
	/**
	 * Needs mLock and mToggle, so initializeSceneFirstPageView must have run first; true shows the
	 * lock icon and the on background.
	 */
	public void updateAlarmUI(boolean enabled){
		mLock.setImageResource(enabled ? R.drawable.ic_scenehomepage_alarm_lock : R.drawable.ic_scenehomepage_alarm_unlock);
		mToggle.setBackgroundResource(enabled ? R.drawable.bg_alarm_on : R.drawable.bg_alarm_off);
	}
	
	public void updateCameraPager(LinkedList<CameraDevice> devices) {
		mCameraPager.updateCamera(devices);
	}
	
	public void initCameraPager(LinkedList<CameraDevice> devices) {
		// The flag is set only after initCamera returns, so a failing init leaves it false.
		mCameraPager.initCamera(getActivity(), devices);
		mIsCameraInitialized = true;
	}
	
	/**
	 * Update the scene information list on the first page
	 * 
	 * @param sceneInfos the latest scene information list
	 */
	public void updateSceneInfos(LinkedList<SceneInfo> sceneInfos){
		// Pages built from the old list keep their SceneInfo objects until updateSceneAdapter
		// rebuilds them.
		sSceneInfos = sceneInfos;
		updateSceneAdapter();
		Log.e("devtag", "scene updated.");
	}
	
	/**
	 * Pass the current scene information list to the first page grid adapter, then rebuild the
	 * pages and show page mInitChildScreenCount.
	 */
	public void updateSceneAdapter(){
		mGridAdapter.update(sSceneInfos);
		// Because getItemPosition returns POSITION_NONE, this destroys and recreates every page,
		// so page indices and scene indices stay in step.
		mPagerAdapter.notifyDataSetChanged();
		// For example, after a third scene is added mInitChildScreenCount is 3, and page 3 is the
		// new scene because page 0 is the home page.
		mViewPager.setCurrentItem(mInitChildScreenCount);
	}
	
	/**
	 * Rebuild the first scene page.
	 */
	public void updateSceneFragment(){
		// Rebinds the widgets under the fragment's root view. The pager's home page, which is
		// inflated separately, is not affected.
		initializeSceneFirstPageView(getView(), sSceneInfos);
		Log.d("devtag", "scene updated");
	}
	
	private FirstPageGridViewAdapter mGridAdapter;
	/**
	 * Initialize first page for scene
	 * 
	 * @param view the original view
	 * @param sceneInfos all scene information to be shown in grid view
	 */
	private void initializeSceneFirstPageView(View view, LinkedList<SceneInfo> sceneInfos){
		GridView gridview = (GridView) view.findViewById(R.id.gridview);
		// A new adapter on every bind; mGridAdapter keeps only the latest, which is the one
		// updateSceneAdapter refreshes.
		mGridAdapter = new FirstPageGridViewAdapter(sceneInfos);
		gridview.setAdapter(mGridAdapter);
		
		mToggle = view.findViewById(R.id.alarm_toggle);
		mLock = (ImageView) view.findViewById(R.id.ic_lock);
		// Only the value 1 shows the alarm as on; any other value shows it as off.
		updateAlarmUI(alarmInfo.enabled == 1);
		ImageView sirenTone = (ImageView) view.findViewById(R.id.ic_indicator);
		sirenTone.setOnClickListener(new SirenToneClickListener(sirenTone));
		// The stored tone shows as a choice from the list does; siren_type 0 means none was chosen.
		if(alarmInfo.siren_type > 0){
			// siren_type is 1-based while the array is 0-based: siren_type 1 shows
			// RES_DRAWABLE[0]. Values are expected in 1..6 to match the six drawables.
			sirenTone.setImageResource(RES_DRAWABLE[alarmInfo.siren_type - 1]);
		}
		EditText timeTrigger = (EditText) view.findViewById(R.id.editText2);
		// These show the stored values. A typed value is saved only when the editor reports the
		// Done action.
		timeTrigger.setText(String.valueOf(alarmInfo.trigger_duration));
		timeTrigger.setOnEditorActionListener(new AlarmTriggerEditorListener(timeTrigger));
		EditText timeDuration = (EditText) view.findViewById(R.id.editText3);
		timeDuration.setText(String.valueOf(alarmInfo.duration));
		timeDuration.setOnEditorActionListener(new AlarmDurationEditorListener(timeDuration));
		mToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between 0 and 1; any value other than 1 becomes 1.
				alarmInfo.enabled = alarmInfo.enabled == 1 ? 0 : 1;
				// When no tone is set, the first toggle stores tone 1, trigger 0 and duration 5.
				// The tone icon and the text fields still show the old values until the page is
				// bound again.
				if(alarmInfo.siren_type == 0){
					alarmInfo.siren_type = 1;
					alarmInfo.trigger_duration = 0;
					alarmInfo.duration = 5;
				}
				// The same mapping as updateAlarmUI, written here with the test inverted.
				mLock.setImageResource(alarmInfo.enabled == 0 ? R.drawable.ic_scenehomepage_alarm_unlock : R.drawable.ic_scenehomepage_alarm_lock);
				mToggle.setBackgroundResource(alarmInfo.enabled == 0 ? R.drawable.bg_alarm_off : R.drawable.bg_alarm_on);
				// Sends the whole state, not only the alarm change.
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
	}
	
	/**
	 * Bind one scene page: its title and icon (touch to edit), the delete and play buttons, the grid
	 * of its sensors (a drop adds the sensor dragged from the sensor list) and the bin (a drop
	 * removes a sensor dragged out of the grid).
	 * 
	 * @param view the page view
	 * @param sceneInfo the scene shown
	 * @param position the scene's index in the scene list
	 */
	private void initializeSensorSceneChildPageView(View view, SceneInfo sceneInfo, int position){
		TextView titleText = (TextView) view.findViewById(R.id.title);
		ImageView iconImg = (ImageView) view.findViewById(R.id.icon);
		ImageView deleteImg = (ImageView) view.findViewById(R.id.imageView3);
		ImageView discardImg = (ImageView) view.findViewById(R.id.content_discard);
		ImageView discardImg2 = (ImageView) view.findViewById(R.id.content_discard_2);
		GridView gridView = (GridView) view.findViewById(R.id.content);
		
		titleText.setText(sceneInfo.title);
		// The scene index is captured at bind time. This stays correct because every structural
		// change rebuilds all pages.
		titleText.setOnTouchListener(new SceneTitleTouchListener(titleText, sceneInfo, position));
		iconImg.setImageResource(Util.getIconResId(getActivity(), sceneInfo.iconName));
		iconImg.setOnTouchListener(new SceneIconTouchListener(iconImg, sceneInfo, position));
		deleteImg.setOnTouchListener(new SceneDeleteTouchListener(sceneInfo, deleteImg));
		// The play button captures only the index, and StartSceneClickListener looks the scene up
		// in sSceneInfos when it is clicked.
		view.findViewById(R.id.content_play).setOnClickListener(new StartSceneClickListener(position));
		
		MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(getActivity(), sceneInfo);
		gridView.setAdapter(gridViewAdapter);
		// A drop on the grid adds a sensor dragged in from outside a scene grid;
		// SensorDropAddListener ignores drags that start in a grid.
		gridView.setOnDragListener(new SensorDropAddListener(gridViewAdapter, sceneInfo, position));
		// The bin swaps its two images while a sensor from a grid hovers over it, and removes that
		// sensor on drop.
		discardImg.setOnDragListener(new SensorDropRemoveListener(discardImg, discardImg2, gridViewAdapter, sceneInfo, position));
	}
	
	/**
	 * The dialog adds nothing when cancelled; on OK, AddSceneDialogListener checks for a duplicate
	 * name and adds the scene.
	 */
	private void addNewSceneDialog(){
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
		EditText nameEdit = (EditText) layout.findViewById(R.id.editText1);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(getString(R.string.scene_add_title));
		b.setView(layout);
		b.setPositiveButton(getString(android.R.string.ok), new AddSceneDialogListener(nameEdit));
		b.setNegativeButton(getString(android.R.string.cancel), null);
		b.create().show();
	}
	
	/**
	 * On OK, SceneTitleDialogListener writes the new title to the scene and to this page's label.
	 */
	private void titleEditDialog(TextView titleText, SceneInfo sceneInfo, int position){
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
		EditText titleEdit = (EditText) layout.findViewById(R.id.editText1);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(getString(R.string.scene_edit_title));
		b.setView(layout);
		b.setPositiveButton(getString(android.R.string.ok), new SceneTitleDialogListener(titleEdit, sceneInfo, titleText));
		b.setNegativeButton(getString(android.R.string.cancel), null);
		b.create().show();
	}
	
	private void iconSelectDialog(ImageView iconImg, SceneInfo sceneInfo, int position){
		// The popup is anchored on the icon, and the choice is applied through
		// SceneIconSelectListener.
		new IconSelectPopup(getActivity(), new SceneIconSelectListener(sceneInfo, iconImg)).show(iconImg);
	}
	
	/**
	 * Indexed by siren_type - 1. The six entries match the six tones offered by
	 * SirenToneClickListener.
	 */
	private static final int[] RES_DRAWABLE = new int[]{
			R.drawable.ic_siren_1_red,
			R.drawable.ic_siren_2_red,
			R.drawable.ic_siren_3_red,
			R.drawable.ic_siren_4_red,
			R.drawable.ic_siren_5_red,
			R.drawable.ic_siren_6_red,
		};
	
	/**
	 * Store the alarm siren tone picked from the list (which is 0-based, siren_type 1-based) and
	 * show its icon.
	 */
	private void updateSirenTone(int which, ImageView sirenTone){
		// Choosing the third item gives which = 2, which stores siren_type 3 and shows
		// RES_DRAWABLE[2].
		alarmInfo.siren_type = which + 1;
		sirenTone.setImageResource(RES_DRAWABLE[which]);
		NetworkManager.sendNewInfosToServer(getActivity());
	}
	
	/**
	 * One tile per scene on the first page; tapping a tile plays that scene.
	 */
	class FirstPageGridViewAdapter extends BaseAdapter {

		private LinkedList<SceneInfo> sceneInfos;
		
		public FirstPageGridViewAdapter(LinkedList<SceneInfo> sceneInfos){
			this.sceneInfos = sceneInfos;
		}

		@Override
		public int getCount() {
			return sceneInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return sceneInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A view is inflated on every call and convertView is ignored, so each tile's listener
			// is always bound to its own position.
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_scene_first_icon, parent, false);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			TextView textView = (TextView) convertView.findViewById(R.id.textView1);
			
			textView.setText(sceneInfos.get(position).title);
			imageView.setImageResource(Util.getIconResId(getActivity(), sceneInfos.get(position).iconName));
			
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The scene is read from the adapter's current list when the tile is tapped. A
					// new task is created each time because an AsyncTask can run only once.
					new StartPlaySensorTask().execute(sceneInfos.get(position));
				}
			});
			return convertView;
		}
		
		public void update(LinkedList<SceneInfo> sceneInfos){
			Log.d("devtag", "Pass in: " + sceneInfos);
			Log.d("devtag", "Existing: " + this.sceneInfos);
			// Replaces the reference rather than copying, so the adapter then shares the caller's
			// list.
			this.sceneInfos = sceneInfos;
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Page 0 is the home page, pages 1 to n show scene index page - 1, and the last page adds a
	 * scene. With two scenes the count is 4: home, scene 0, scene 1, add.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		private Context ctx;
		private static final int POSITION_HOME = 0;
		private static final int TYPE_HOME = 1000;
		private static final int TYPE_ITEM = 2000;
		private static final int TYPE_ADD_NEW_ITEM = 3000;
		
		public ViewPagerAdapter(Context ctx){
			this.ctx = ctx;
		}
		
		@Override
		public int getCount() {
			return sSceneInfos.size() + 2; // one is for the home page, the second is for add new item 
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // Every page reports as changed, so notifyDataSetChanged rebuilds all pages rather
		    // than reusing any of them.
		    return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			switch(getItemViewType(position)){
			case TYPE_HOME:
				view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_phone_sensor, null);
				// This reassigns mGridAdapter, mLock and mToggle to this page's widgets, replacing
				// those bound in onCreateView.
				initializeSceneFirstPageView(view, sSceneInfos);
				break;
			case TYPE_ITEM:
				view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_pir, container, false);
				view.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves the touch unconsumed, so it still reaches the
						// page's children and the pager.
						return false;
					}
				});
				// The page shares the motion sensor's layout: the sensor's part gives way to the scene's.
				for (int id : new int[] { R.id.pir_content, R.id.seekBar1, R.id.listView1 }) {
					view.findViewById(id).setVisibility(View.GONE);
				}
				view.findViewById(R.id.scene_content).setVisibility(View.VISIBLE);
				// Page positions are shifted by the home page: page 1 shows sSceneInfos.get(0).
				initializeSensorSceneChildPageView(view, sSceneInfos.get(position-1), position-1);
				break;
			case TYPE_ADD_NEW_ITEM:
				view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dimmer, null);
				ImageView bgImg = (ImageView) view.findViewById(android.support.design.R.color.material_grey_850);
				// A touch recognised as a click on the background opens the add-scene dialog.
				bgImg.setOnTouchListener(new MyOnTouchListener() {
					@Override
					public void onClick() {
						addNewSceneDialog();
					}
				});
				break;
			}
			
			// The view must be added to the container here; destroyItem removes the same view.
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		/**
		 * With no scenes the count is 2, so position 0 is home, position 1 is the add page, and no
		 * scene page exists.
		 */
		public int getItemViewType(int position){
    		if(position == POSITION_HOME){
    			return TYPE_HOME;
    		} else if(position == getCount()-1){
    			return TYPE_ADD_NEW_ITEM;
    		} else {
    			return TYPE_ITEM;
    		}
    	}
	}
	
	/**
	 * Uses the same page layout as ViewPagerAdapter (home, one page per scene, add) for a
	 * cover-flow widget, and reuses views that the widget passes back.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter{

		private Context ctx;
		public FancyCoverFlow mCoverFlow;
		private static final int POSITION_HOME = 0;
		private static final int COUNT_TYPE = 3;
		private static final int TYPE_HOME = 1000;
		private static final int TYPE_ITEM = 2000;
		private static final int TYPE_ADD_NEW_ITEM = 3000;
		
		@Override
		public int getViewTypeCount() {
			return COUNT_TYPE;
		}
		
		@Override
		public int getItemViewType(int position) {
			if(position == POSITION_HOME){
    			return TYPE_HOME;
    		} else if(position == getCount()-1){
    			return TYPE_ADD_NEW_ITEM;
    		} else {
    			return TYPE_ITEM;
    		}
		}
		
		public CoverFlowAdapter(Context ctx, FancyCoverFlow coverFlow){
			this.ctx = ctx;
			mCoverFlow = coverFlow;
		}
		
		@Override
		public int getCount() {
			// The same count rule as the pager: scenes plus the home page and the add page.
			return sSceneInfos.size() + 2; // one is for the home page, the second is for add new item 
		}

		@Override
		public Object getItem(int position) {
			// Only scene pages have an item, the scene at position - 1.
			return getItemViewType(position) == TYPE_ITEM ? sSceneInfos.get(position-1) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getCoverFlowItem(int position, View reuseableView,
				android.view.ViewGroup parent) {
			View view = null;
			// A view is built only when no reusable view is passed in. A recycled scene page is
			// bound again to the scene of this position; the home and add pages are kept as they are.
			if(reuseableView == null){
				FancyCoverFlow.LayoutParams lp = new FancyCoverFlow.LayoutParams(FancyCoverFlow.LayoutParams.MATCH_PARENT, FancyCoverFlow.LayoutParams.MATCH_PARENT);
				switch(getItemViewType(position)){
				case TYPE_HOME:
					view = LayoutInflater.from(getActivity()).inflate(android.support.design.R.layout.notification_template_part_time, null);
					initializeSceneFirstPageView(view, sSceneInfos);
					
					// Asks the parent not to intercept touches, so the widgets on the home page
					// receive them.
					parent.requestDisallowInterceptTouchEvent(true);
					// The home page is wrapped in a RelativeLayout that fills the item, and the
					// wrapper is what the cover flow gets.
					RelativeLayout base = new RelativeLayout(ctx);
					view.setLayoutParams(new RelativeLayout.LayoutParams(FancyCoverFlow.LayoutParams.MATCH_PARENT, FancyCoverFlow.LayoutParams.MATCH_PARENT));
					base.addView(view);
					reuseableView = base;
					reuseableView.setLayoutParams(lp);
					break;
				case TYPE_ITEM:
					view = LayoutInflater.from(getActivity()).inflate(net.simonvt.numberpicker.R.layout.number_picker_with_selector_wheel, null);
					reuseableView = view;
					reuseableView.setLayoutParams(lp);
					reuseableView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					});
					// Page positions are shifted by the home page, so position 1 shows scene index
					// 0.
					initializeSensorSceneChildPageView(view, sSceneInfos.get(position-1), position-1);
					break;
				case TYPE_ADD_NEW_ITEM:
					view = LayoutInflater.from(getActivity()).inflate(R.layout.loading_indicator, null);
					reuseableView = view;
					reuseableView.setLayoutParams(lp);
					ImageView bgImg = (ImageView) reuseableView.findViewById(R.id.bg_img);
					bgImg.setOnTouchListener(new MyOnTouchListener() {
						@Override
						public void onClick() {
							addNewSceneDialog();
						}
					});
					break;
				}
			} else if(getItemViewType(position) == TYPE_ITEM){
				// A reused scene page keeps its widgets, but its listeners and grid are rebound to
				// the scene at this position.
				initializeSensorSceneChildPageView(reuseableView, sSceneInfos.get(position-1), position-1);
			}
			return reuseableView;
		}

	}
	
	/**
	 * My grid view adapter for selected scene information
	 * 
	 *
	 */
	public class MyGridViewAdapter extends BaseAdapter {
		
		private Context ctx;
		private List<SensorComps> sensorComps;
		private SceneInfo sceneInfo;
		private MyGridViewAdapter instance;
		
		public MyGridViewAdapter(Context ctx, SceneInfo sceneInfo){
			this.ctx = ctx;
			this.sceneInfo = sceneInfo;
			// Shares the scene's list, so a value written through this adapter changes the scene
			// itself.
			sensorComps = sceneInfo.sensorComps;
			// Kept so the anonymous listeners can pass this adapter to
			// CallbackListener.removeSensorItem.
			instance = this;
		}
		
		/**
		 * Replaces the list reference and redraws the grid; the scene's own list is not touched.
		 */
		public void updateSensorList(List<SensorComps> sensorComps){
			this.sensorComps = sensorComps;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sensorComps.size();
		}

		@Override
		public Object getItem(int position) {
			return sensorComps.get(position).sensor.getSensorView();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Returns the sensor's own view and ignores convertView; the status text and listeners
			// are set again on every call.
			final View sensorView = sensorComps.get(position).sensor.getSensorView();
			final Channel channel = sensorComps.get(position).sensor.getChannel();
			final TextView statusText = (TextView) sensorView.findViewById(android.support.design.R.color.secondary_text_default_material_dark);
			// Status by function type. A siren shows one blue string for 0, or a red string
			// followed by the tone number. A curtain or dimmer shows its value as a white
			// percentage. Any other type shows a blue string for 0 and a red one for any other
			// value.
			if(channel.functype == Sensor.Siren){
				switch(sensorComps.get(position).value){
				case 0:
					statusText.setText(ctx.getString(R.string.sensor_name_co));
					statusText.setTextColor(Color.BLUE);
					break;
				default:
					statusText.setText(ctx.getString(R.string.sensor_include) + String.valueOf(sensorComps.get(position).value));
					statusText.setTextColor(Color.RED);
					break;
				}
			} else if(channel.functype == Sensor.Currtain || channel.functype == Sensor.Dimmer){
				statusText.setText(String.valueOf(sensorComps.get(position).value) + "%");
				statusText.setTextColor(Color.WHITE);
			} else {
				if(sensorComps.get(position).value == 0){
					statusText.setText(ctx.getString(R.string.sensor_name_curtain));
					statusText.setTextColor(Color.BLUE);
				} else {
					statusText.setText(ctx.getString(R.string.sensor_name_dimmer));
					statusText.setTextColor(Color.RED);
				}
			}
			
			// Assumes that getSensorView returns a Sensor.SensorView.
			final Sensor.SensorView sensorView2 = (Sensor.SensorView) sensorView;
			sensorView.setOnClickListener(new View.OnClickListener() {
				
				// Holds the seek bar value between the end of a drag and the confirm click; it is
				// reset from the stored value each time the dimmer popup opens.
				public int mProgressValue;
				
				@Override
				public void onClick(View v) {
					// A known device opens a popup chosen by function type; an unknown device
					// opens a dialog that offers to remove it from the scene.
					if(!sensorView2.isUnknowDevice()){
						if(channel.functype == Sensor.Siren){
							// siren tone selection
							final MyChromeHelpPopup popup = new MyChromeHelpPopup(SceneFragment.this.getActivity(), "", android.support.design.R.layout.abc_screen_content_include);
							final View popupView = popup.getView();
							// The three arrays run in parallel: entry i gives the view id, the
							// unselected icon and the selected icon of tone i + 1.
							int[] RES_ID = new int[]{
									android.support.design.R.color.foreground_material_light,
									android.support.design.R.color.highlighted_text_material_dark,
									android.support.design.R.color.highlighted_text_material_light,
									android.support.design.R.color.hint_foreground_material_dark,
									android.support.design.R.color.hint_foreground_material_light,
									android.support.design.R.color.material_blue_grey_800,
								};
							
							int[] RES_DRAWABLE_W = new int[]{
									R.drawable.ic_room_31,
									R.drawable.ic_room_33,
									R.drawable.ic_room_35,
									R.drawable.ic_room_37,
									R.drawable.ic_room_39,
									R.drawable.ic_room_40,
								};
							
							int[] RES_DRAWABLE_R = new int[]{
									R.drawable.ic_room_30,
									R.drawable.ic_room_32,
									R.drawable.ic_room_34,
									R.drawable.ic_room_36,
									R.drawable.ic_room_38,
									R.drawable.ic_room_4,
								};
							
							// Marks the current tone. If the stored value is 4, then at i = 3 the
							// view gets RES_DRAWABLE_R[3] and every other view gets its W icon.
							for(int i=0; i<RES_ID.length; i++){
								final int pos = i+1;
								int id = RES_ID[i];
								final ImageView img = (ImageView) popupView.findViewById(id);
								if(sensorComps.get(position).value == i+1){
									img.setImageResource(RES_DRAWABLE_R[i]);
								} else {
									img.setImageResource(RES_DRAWABLE_W[i]);
								}
								img.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Stores the 1-based tone and refreshes this cell's status
										// directly, without redrawing the grid.
										sensorComps.get(position).value = pos;
										statusText.setText(getString(R.string.sensor_include) + String.valueOf(sensorComps.get(position).value));
										statusText.setTextColor(Color.RED);
										NetworkManager.sendNewInfosToServer(getActivity());
										popup.dismiss();
									}
								});
							}
							
							// This choice stores 0, which getView shows with the same blue string.
							popupView.findViewById(android.support.design.R.color.material_blue_grey_900).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sensorComps.get(position).value = 0;
									statusText.setText(getString(R.string.sensor_name_co));
									statusText.setTextColor(Color.BLUE);
									NetworkManager.sendNewInfosToServer(getActivity());
									popup.dismiss();
								}
							});
							
							popup.show(v);
						} else if(channel.functype == Sensor.Currtain || channel.functype == Sensor.Dimmer){ // dimmer control
							final MyChromeHelpPopup popup = new MyChromeHelpPopup(ctx, "", android.support.design.R.layout.abc_action_mode_bar);
							final View popupView = popup.getView();
							final TextView valueTextView = (TextView) popupView.findViewById(R.color.default_line_indicator_unselected_color);
							final SeekBar seekBar = (SeekBar) popupView.findViewById(R.color.default_title_indicator_footer_color);
							// The stored value is used directly as seek bar progress, so values
							// are expected in the bar's range.
							mProgressValue = sensorComps.get(position).value;
							valueTextView.setText(mProgressValue + "%");
							seekBar.setProgress(mProgressValue);
							seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
									// Only the end of a drag updates mProgressValue;
									// onProgressChanged changes just the label, so the value
									// confirmed is the one where the last drag stopped.
									mProgressValue = seekBar.getProgress();
									valueTextView.setText(mProgressValue + "%");
								}
								
								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}
								
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									valueTextView.setText(progress + "%");
								}
							});
							popupView.findViewById(R.color.default_title_indicator_selected_color).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Saving happens only on this click; dismissing the popup any
									// other way keeps the old value.
									sensorComps.get(position).value = mProgressValue;
									statusText.setText(mProgressValue + "%");
									NetworkManager.sendNewInfosToServer(ctx);
									popup.dismiss();
								}
							});
							popup.show(sensorView);
						} else {
							final MyChromeHelpPopup popup = new MyChromeHelpPopup(getActivity(), "", android.support.design.R.layout.abc_popup_menu_item_layout);
							final View popupView = popup.getView();
							Switch switchComp = (Switch) popupView.findViewById(android.support.design.R.color.foreground_material_dark);
							// Any positive value shows as on.
							switchComp.setChecked(sensorComps.get(position).value > 0);
							switchComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									// On stores 255 and off stores 0. The status text follows the
									// same two branches that getView uses for these types.
									sensorComps.get(position).value = isChecked ? 255 : 0;
									if(sensorComps.get(position).value == 0){
										statusText.setText(getString(R.string.sensor_name_curtain));
										statusText.setTextColor(Color.BLUE);
									} else {
										statusText.setText(getString(R.string.sensor_name_dimmer));
										statusText.setTextColor(Color.RED);
									}
									NetworkManager.sendNewInfosToServer(getActivity());
									popup.dismiss();
								}
							});
							popup.show(v);
						}
					} else {
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						b.setTitle(ctx.getString(R.string.dialog_msg_configuring));
						b.setMessage(ctx.getString(R.string.dialog_list_item_max));
						b.setPositiveButton(ctx.getString(R.string.dialog_list_item_off), new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog, int whichButton) {
								// Removal goes through the host activity, using the index this
								// cell was bound at.
								listener.removeSensorItem(instance, sceneInfo, position);
								NetworkManager.sendNewInfosToServer(getActivity());
							}
						});
						b.setNegativeButton(getString(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text), null);
						b.create().show();
					}

					// This runs on every tap, whichever branch ran above, even while a popup or
					// dialog is still open.
					mCurrentSceneInfo = sceneInfo;
					listener.updateSensorInfoInOneSensorFragment(mCurrentSceneInfo.title, sensorComps.get(position).sensor);
				}
			});
			sensorView.setOnLongClickListener(new View.OnLongClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onLongClick(final View view) {

					// Sensor.showShadow is given the cell's view; the drag listener set next on
					// the long-pressed view tracks the drag.
					Sensor.showShadow(sensorView);
					view.setOnDragListener(new View.OnDragListener() {
						
						@Override
						public boolean onDrag(View v, DragEvent event) {
							boolean result = false;
							switch(event.getAction()) {
					            case DragEvent.ACTION_DRAG_STARTED:
									// Records the dragged sensor and raises the flag.
									// SensorDropAddListener ignores drops while the flag is set,
									// and SensorDropRemoveListener acts only while it is set.
									mDraggingSensor = sensorComps.get(position).sensor;
									mIsDraggingSensor = true;
									result = true;
									break;
								case DragEvent.ACTION_DRAG_ENTERED:
									result = true;
									break;
								case DragEvent.ACTION_DRAG_ENDED:
									// Detaching the listener when the drag ends keeps a later drag
									// from another source from setting the flag through this view.
									view.setOnDragListener(null);
									mIsDraggingSensor = false;
									break;
								case DragEvent.ACTION_DRAG_LOCATION:
									result = true;
									break;
								case DragEvent.ACTION_DRAG_EXITED:
									result = true;
									break;
								case DragEvent.ACTION_DROP:
									result = true;
									break;
							}
							return result;
						}
					});
					return true;
				}
			});
			return sensorView;
		}
		
		class ViewHolder {
			
			TextView title;
			TextView status;
			ImageView icon;
			RelativeLayout bg;
		}
		 
	}
	
	/**
	 * Accepts drops on a scene's grid. On a drop it asks the host activity to add a sensor, but
	 * only when the drag did not start in a scene grid.
	 */
	class SensorDropAddListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean result = false;

			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				result = true;
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				result = true;
				break;
			
			case DragEvent.ACTION_DRAG_EXITED:
				result = true;
				break;
			case DragEvent.ACTION_DROP:
				result = true;
				if(!mIsDraggingSensor){
					// The activity chooses the sensor and updates the adapter; a false result
					// leaves everything as it was and shows a toast.
					boolean ok = listener.addSensorItem(gridViewAdapter, sceneInfo);
					if(ok){
						NetworkManager.sendNewInfosToServer(getActivity());
						// Page position is scene index + 1, so the rebuilt pager reopens this
						// scene's page.
						mInitChildScreenCount = position + 1;
						updateSceneAdapter();
					} else {
						Toast.makeText(getActivity(), getString(R.string.sensor_unknown), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				result = false;
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				result = true;
				break;
			default:
				break;
			}
			return result;
		}

		/**
		 * Captured per page when the page is bound; the pages are rebuilt after every structural
		 * change, so these stay current.
		 */
		private MyGridViewAdapter gridViewAdapter;
		private SceneInfo sceneInfo;
		private int position;

		SensorDropAddListener(MyGridViewAdapter gridViewAdapter, SceneInfo sceneInfo, int position){
			this.gridViewAdapter = gridViewAdapter;
			this.sceneInfo = sceneInfo;
			this.position = position;
		}
	}
	
	/**
	 * Handles the bin on a scene page. While a sensor dragged from a grid hovers, it shows the
	 * second image, and on drop it removes the sensor through the host activity.
	 */
	class SensorDropRemoveListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				result = true;
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				result = true;
				// The highlight appears only for a sensor dragged from a grid; leaving the bin
				// always restores the first image.
				if (mIsDraggingSensor) {
					deleteImg.setVisibility(View.INVISIBLE);
					deleteImg2.setVisibility(View.VISIBLE);
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				result = true;
				deleteImg.setVisibility(View.VISIBLE);
				deleteImg2.setVisibility(View.INVISIBLE);
				break;
			case DragEvent.ACTION_DROP:
				result = true;
				if (mIsDraggingSensor) {
					// Passes the index this page's scene had when the page was bound.
					listener.removeSensorItem(gridViewAdapter, sceneInfo, position);
					NetworkManager.sendNewInfosToServer(getActivity());
					mInitChildScreenCount = position + 1;
					
					// The pages are rebuilt and the flag is cleared only in this case; otherwise
					// the flag is cleared when the source view receives ACTION_DRAG_ENDED.
					if(gridViewAdapter.getCount() == 1){ // only one item remains
						updateSceneAdapter();
						mIsDraggingSensor = false;
					}

					deleteImg.setVisibility(View.VISIBLE);
					deleteImg2.setVisibility(View.INVISIBLE);
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				result = false;
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				result = true;
				break;
			default:
				break;
			}
			return result;
		}
		
		private MyGridViewAdapter gridViewAdapter;
		private SceneInfo sceneInfo;
		private int position;
		private ImageView deleteImg;
		private ImageView deleteImg2;

		SensorDropRemoveListener(ImageView deleteImg, ImageView deleteImg2, MyGridViewAdapter gridViewAdapter, SceneInfo sceneInfo, int position){
			this.gridViewAdapter = gridViewAdapter;
			this.sceneInfo = sceneInfo;
			this.position = position;
			this.deleteImg = deleteImg;
			this.deleteImg2 = deleteImg2;
		}
	}

	/**
	 * Deletes the scene of its page when the delete icon is clicked.
	 */
	class SceneDeleteTouchListener extends MyOnTouchListener {

		@Override
		public void onClick() {
			// Removes the scene object from the shared list, then shows page size(). With three
			// scenes, deleting one leaves size 2, and page 2 is the last scene left; deleting the
			// only scene shows the home page.
			sSceneInfos.remove(sceneInfo);
			mInitChildScreenCount = sSceneInfos.size();
			updateSceneAdapter();
			NetworkManager.sendNewInfosToServer(getActivity());
			
			deleteImg.setOnClickListener(null);
		}
		
		private SceneInfo sceneInfo;
		private ImageView deleteImg;
		
		SceneDeleteTouchListener(SceneInfo sceneInfo, ImageView deleteImg){
			this.sceneInfo = sceneInfo;
			this.deleteImg = deleteImg;
		}

	}

	class SceneIconTouchListener extends MyOnTouchListener{

		@Override
		public void onClick() {
			iconSelectDialog(iconImg, sceneInfo, position);
		}
		
		private ImageView iconImg;
		private SceneInfo sceneInfo;
		private int position;
		
		SceneIconTouchListener(ImageView iconImg, SceneInfo sceneInfo, int position){
			this.iconImg = iconImg;
			this.sceneInfo = sceneInfo;
			this.position = position;
		}


	}

	class SceneTitleTouchListener extends MyOnTouchListener {

		@Override
		public void onClick() {
			titleEditDialog(titleText, sceneInfo, position);
		}
		
		private TextView titleText;
		private SceneInfo sceneInfo;
		private int position;
		
		SceneTitleTouchListener(TextView titleText, SceneInfo sceneInfo, int position){
			this.titleText = titleText;
			this.sceneInfo = sceneInfo;
			this.position = position;
		}

	}

	/**
	 * Asks the device at NetworkManager.ip to run a scene, named by its title, over HTTP GET off
	 * the UI thread; it returns null on success or the error text.
	 */
	class StartPlaySensorTask extends AsyncTask<SceneInfo, Void, String>{

		private SceneInfo sceneInfo;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(SceneInfo... params) {
			sceneInfo = params[0];
			
			String url = "http://" + NetworkManager.ip + "/network.cgi";

			try {
				// URLEncoder encodes a space as '+', which is then replaced by %20, so the title
				// "Good night" is sent as doscene=Good%20night.
				url += "?doscene=" + URLEncoder.encode(sceneInfo.title, "UTF-8").replace("+", "%20");
				Log.d("url", url);
				DefaultHttpClient client = NetworkManager.getDefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = client.execute(httpGet);
				// The response body is read only to consume the entity; its content is not used.
				// An IOException is logged and returned, so that onPostExecute tells the user.
				EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
			
			// Null means success; onPostExecute shows a toast only for a non-null result.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				Toast.makeText(getActivity(), R.string.toast_error_cant_connect, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	class StartSceneClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The scene is looked up when the click happens, by the index captured when the page
			// was bound.
			new StartPlaySensorTask().execute(sSceneInfos.get(position));
		}
		
		private int position;
		
		StartSceneClickListener(int position){
			this.position = position;
		}
	}

	class SceneTitleDialogListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String title = titleEdit.getText().toString();
			// The title is rejected if isSceneExisted finds it among the scenes. Otherwise the
			// scene and this page's label are updated in place and the pages are not rebuilt.
			if(SceneInfo.isSceneExisted(sSceneInfos, title)){
				Toast.makeText(getActivity(), R.string.toast_error_duplicate_name, Toast.LENGTH_LONG).show();
			} else {
				sceneInfo.title = title;
				titleText.setText(title);
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		}
		
		private EditText titleEdit;
		private SceneInfo sceneInfo;
		private TextView titleText;
		
		SceneTitleDialogListener(EditText titleEdit, SceneInfo sceneInfo, TextView titleText){
			this.titleEdit = titleEdit;
			this.sceneInfo = sceneInfo;
			this.titleText = titleText;
		}
		
	}

	class SceneIconSelectListener implements IconSelectPopup.OnClick{
		@Override
		public void onClick(String name, int res) {
			// The icon field is cleared and the new choice is kept in iconName, which is the field
			// Util.getIconResId reads when pages are bound.
			sceneInfo.icon = "";
			sceneInfo.iconName = name;
			iconImg.setImageResource(res);
			NetworkManager.sendNewInfosToServer(getActivity());
		}
		
		private ImageView iconImg;
		private SceneInfo sceneInfo;
		
		SceneIconSelectListener(SceneInfo sceneInfo, ImageView iconImg){
			this.sceneInfo = sceneInfo;
			this.iconImg = iconImg;
		}
	}

	class AddSceneDialogListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String name = nameEdit.getText().toString();
			// The duplicate check is given the new SceneInfo itself, not just its name.
			SceneInfo s = new SceneInfo(name);
			if(SceneInfo.isSceneExisted(sSceneInfos, s)){
				Toast.makeText(getActivity(), R.string.toast_error_duplicate_name, Toast.LENGTH_LONG).show();
			} else {
				sSceneInfos.add(s);
				NetworkManager.sendNewInfosToServer(getActivity());
				// After the add, the list size equals the new scene's page. With two scenes,
				// adding one gives size 3, and page 3 is the new scene.
				mInitChildScreenCount = sSceneInfos.size();
				updateSceneAdapter();
			}
		}
		
		private EditText nameEdit;
		AddSceneDialogListener(EditText nameEdit){
			this.nameEdit = nameEdit;
		}
		
	}

	/**
	 * Implemented by the host activity, which owns the actual sensor list changes and the sensor
	 * detail view.
	 */
	public interface CallbackListener{
		
		/**
		 * Adds a sensor to the scene and its grid adapter; returns false when nothing was added,
		 * and the caller then shows a toast.
		 */
		public boolean addSensorItem(MyGridViewAdapter gridViewAdapter, SceneInfo currentSceneInfo);

		public void removeSensorItem(MyGridViewAdapter gridViewAdapter, SceneInfo currentSceneInfo, int position);

		public void updateSensorInfoInOneSensorFragment(String currentTitle, Sensor sensor);
		
		public void setSceneHomepage(ImageView bg);
		
	}

	class SirenToneItemListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Reads the image view of the click listener that opened the list, so the icon that
			// changes is the one that was tapped.
			updateSirenTone(which, parent.sirenTone);
		}
		
		private SirenToneClickListener parent;
		
		SirenToneItemListener(SirenToneClickListener parent){
			this.parent = parent;
		}
		
	}

	class SirenToneClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Six labels, so which runs from 0 to 5 and maps to siren_type 1 to 6 in
			// updateSirenTone.
			String tones[] = new String[]{
					"1", "2", "3", "4", "5", "6"
			};
			
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(getString(R.string.dialog_list_item_wifi));
			b.setItems(tones, new SirenToneItemListener(this));
			b.setNegativeButton(getString(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text), null);
			b.create().show();
		}
		
		private ImageView sirenTone;
		
		SirenToneClickListener(ImageView sirenTone){
			this.sirenTone = sirenTone;
		}
	}

	class AlarmTriggerEditorListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d("devtag2", "actionId = "+ actionId);
			// Only the Done action saves. Text that is not an integer, such as an empty field, is
			// dropped and the stored value is kept; returning false lets the editor's default
			// handling run.
			if(actionId == EditorInfo.IME_ACTION_DONE){
				try {
					alarmInfo.trigger_duration = Integer.valueOf(timeTrigger.getText().toString());
					NetworkManager.sendNewInfosToServer(getActivity());
				} catch (NumberFormatException e) {
					// ignore input that is not a number
				}
			}
			return false;
		}
		
		private EditText timeTrigger;
		
		AlarmTriggerEditorListener(EditText timeTrigger){
			this.timeTrigger = timeTrigger;
		}
		
	}

	class AlarmDurationEditorListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d("devtag2", "actionId = "+ actionId);
			// Same rules as the trigger field: only Done saves, and text that is not an integer
			// leaves alarmInfo.duration unchanged.
			if(actionId == EditorInfo.IME_ACTION_DONE){
				try {
					alarmInfo.duration = Integer.valueOf(timeDuration.getText().toString());
					NetworkManager.sendNewInfosToServer(getActivity());
				} catch (NumberFormatException e) {
					// ignore input that is not a number
				}
			}
			return false;
		}
		
		private EditText timeDuration;
		
		AlarmDurationEditorListener(EditText timeDuration){
			this.timeDuration = timeDuration;
		}
		
	}

}
