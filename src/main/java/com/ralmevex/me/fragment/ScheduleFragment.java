/*
 * Shows the schedules in the static list scheduleInfos in two places: as cards in a cover flow,
 * where each card edits one schedule, and as rows in a ListView with an on/off toggle. Each edit
 * on a card (title, icon, start and end date and time, frequency, chosen scene or macro, sensors
 * added or removed, enabled state) changes the shared ScheduleInfo in place and then pushes the
 * whole set with NetworkManager.sendNewInfosToServer. The hosting activity must implement
 * CallbackListener, which carries out sensor adds and removes for a card's grid. A long press on a
 * grid sensor records draggedSensor and isSchduleSensorDragged, and the discard image reads both
 * on drop. The play button runs StartPlaySensorTask, which sends one HTTP switch command per
 * sensor off the UI thread.
 */
package com.ralmevex.me.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.IconSelectPopup;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.ralmevex.me.view.MyFragmentView;
import com.belbezo.android.ProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ScheduleFragment extends BaseFragment{
	public MyFragmentView fragmentView;
	private CoverFlowAdapter coverFlowAdapter;
	private FancyCoverFlow coverFlow;
	private CallbackListener listener;
	/**
	 * Set when a grid sensor's drag starts, and read through getDraggedSensor by the discard
	 * image's drop handler.
	 */
	private Sensor draggedSensor;
	/**
	 * True from a grid sensor's ACTION_DRAG_STARTED until its ACTION_DRAG_ENDED. The discard image
	 * ignores drops and enters while it is false.
	 */
	private boolean isSchduleSensorDragged = false;
	/**
	 * Uri of the picture picked from the library. onActivityResult sets it and setIconFromAlbum
	 * decodes it when the result carries no bitmap.
	 */
	private Uri destination;
	
	private ListView list;
	/**
	 * Static, so the list outlives any one fragment instance and can be reached through
	 * getScheduleInfos, as ScheduleIconSelectListener does. updateScheduleInfos replaces the
	 * reference as a whole.
	 */
	private static LinkedList<ScheduleInfo> scheduleInfos = new LinkedList<ScheduleInfo>();
	
	public static LinkedList<ScheduleInfo> getScheduleInfos(){
		return scheduleInfos;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the views are found here; the adapters are attached in onActivityCreated, once the
		// activity is available to be cast to CallbackListener.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_schedule, container, false);
		
		list = (ListView) view.findViewById(R.id.list);
		coverFlow = (FancyCoverFlow) view.findViewById(R.id.coverflow);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast fails with ClassCastException if the hosting activity does not implement
		// CallbackListener. The drop handlers on every card call listener, so it must be set
		// before any card is bound.
		listener = (CallbackListener) getActivity();
		coverFlowAdapter = new CoverFlowAdapter(getActivity());
		coverFlow.setAdapter(coverFlowAdapter);
		
		ScheduleAdapter adapter = new ScheduleAdapter();
		list.setAdapter(adapter);
	}
	
	/**
	 * Both the cover-flow adapter and the ListView's ScheduleAdapter are told of the new list.
	 */
	public void updateScheduleInfos(LinkedList<ScheduleInfo> newScheduleInfos){
		// Both adapters read the static list on every call, so swapping the reference and
		// notifying is enough. coverFlowAdapter and the list adapter are only created in
		// onActivityCreated, so this must not be called before then.
		scheduleInfos = newScheduleInfos;
		coverFlowAdapter.notifyDataSetChanged();
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Refreshes the status label of every sensor in each scene-based schedule whose scene title
	 * equals currentSceneTitle. A siren at value 0 reads "Mute" in blue, and any other value reads
	 * "Siren n" in red, for example value 3 gives "Siren 3". Other sensors read "Off" in blue at 0
	 * and "On" in red for any other value, so 255 and 1 both read "On".
	 */
	public void updateSensorInfoFromSceneFragment(String currentSceneTitle,Sensor newSensorInfo){
		for(ScheduleInfo scheduleInfo : scheduleInfos){
			if(scheduleInfo.isIncludeFormScene){
				// Only schedules that use a scene and have one set are touched. Titles are
				// compared with equals, so every schedule whose scene has that title is updated.
				if(scheduleInfo.macroInfo.sceneInfo != null)
					if(scheduleInfo.macroInfo.sceneInfo.title.equals(currentSceneTitle)){
						for(SensorComps sensorComps : scheduleInfo.macroInfo.sceneInfo.sensorComps){
							if(sensorComps.sensor.getChannel().functype == Sensor.Siren)
								switch(sensorComps.value){
									case 0:
										sensorComps.sensor.getSensorView().setStatusText("Mute");
										sensorComps.sensor.getSensorView().setStatusColor(Color.BLUE);
										break;
									default:
										sensorComps.sensor.getSensorView().setStatusText("Siren " + String.valueOf(sensorComps.value));
										sensorComps.sensor.getSensorView().setStatusColor(Color.RED);
										break;
								}
							else
								if(sensorComps.value == 0){
									sensorComps.sensor.getSensorView().setStatusText("Off");
									sensorComps.sensor.getSensorView().setStatusColor(Color.BLUE);
								}
								else{
									sensorComps.sensor.getSensorView().setStatusText("On");
									sensorComps.sensor.getSensorView().setStatusColor(Color.RED);
								}
						}
					}
			}
		}
	}
	
	public Sensor getDraggedSensor(){
		return draggedSensor;
	}
	
	/**
	 * Positions 0 to size-1 are schedule cards and position size is the add card. For example,
	 * with two schedules, positions 0 and 1 are cards and 2 is the add card.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter
	{
		private Context ctx;
		
		public CoverFlowAdapter(Context ctx)
		{
			this.ctx = ctx;
		}
		
		// One extra item at the end for the "add schedule" card
		@Override
		public int getCount()
		{
			return scheduleInfos.size() + 1;
		}

		@Override
		public Object getItem(int i)
		{
			// Only valid for i below scheduleInfos.size(); the add card at index size has no
			// ScheduleInfo.
			return scheduleInfos.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getCoverFlowItem(final int position, View reusableView, ViewGroup parent)
		{
			// The last position is the add card, which uses its own layout and opens a name dialog
			// instead of binding a schedule.
			if(position == scheduleInfos.size()){
				if(reusableView == null){
					FancyCoverFlow.LayoutParams params = new FancyCoverFlow.LayoutParams(FancyCoverFlow.LayoutParams.MATCH_PARENT, FancyCoverFlow.LayoutParams.MATCH_PARENT);
					reusableView = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_schdule_info, null);
					reusableView.setLayoutParams(params);
				}
				
				ImageView bgImg = (ImageView) reusableView.findViewById(R.id.imageView1);
				// A new listener replaces the previous one each time this view is bound.
				bgImg.setOnTouchListener(new MyOnTouchListener() {
					@Override
					public void onClick() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
						final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
						
						builder.setTitle("Add new schedule");
						builder.setView(view);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = nameEdit.getText().toString();
								ScheduleInfo newScheduleInfo = new ScheduleInfo(name);
								
								// The new schedule goes at the end, just before the add card. The
								// whole set is sent to the server before the cover flow is
								// redrawn, so the add card moves one step right.
								scheduleInfos.add(newScheduleInfo);
								NetworkManager.sendNewInfosToServer(getActivity());
								
								coverFlowAdapter.notifyDataSetChanged();
							}
						});
						builder.setNegativeButton("Cancel", null);
						builder.create().show();
					}
				});
			} else {
				if(reusableView == null){
					FancyCoverFlow.LayoutParams params = new FancyCoverFlow.LayoutParams(FancyCoverFlow.LayoutParams.MATCH_PARENT, FancyCoverFlow.LayoutParams.MATCH_PARENT);
					reusableView = LayoutInflater.from(getActivity()).inflate(R.layout.view_schedule_info, parent, false);
					reusableView.setLayoutParams(params);
				}
				// Cards are bound in full on every call, so each handler set inside captures this
				// call's position.
				initializeScheduleInfoView(reusableView, position);
			}

			return reusableView;
		}
		
	}
	/**
	 * Binds one schedule card. Every handler captures position and the ScheduleInfo read at bind
	 * time; most edits write through scheduleInfos.get(position) and then push the whole set. A
	 * cover-flow refresh binds the card again, so handlers pick up new positions after a schedule
	 * is removed.
	 */
	private void initializeScheduleInfoView(View view, final int position){
		
		final ScheduleInfo contantScheduleInfo = scheduleInfos.get(position);
		
		View titleView = view.findViewById(R.id.schedule_info_title);
		final TextView titleText = (TextView) titleView.findViewById(R.id.textView1);
		final ImageView iconImg = (ImageView) titleView.findViewById(R.id.imageView3);
		final ImageView deleteImg = (ImageView) titleView.findViewById(R.id.imageView1);
		final GridView gridView = (GridView) view.findViewById(R.id.gridview);
		final ImageView discardImg = (ImageView) view.findViewById(R.id.content_discard);
		final ImageView discardImg_2 = (ImageView) view.findViewById(R.id.content_discard_2);
		final ImageView palyImg = (ImageView) view.findViewById(R.id.content_play);
		
		View fromDateView = view.findViewById(R.id.item1);
		((TextView)fromDateView.findViewById(R.id.title)).setText("From");
		final TextView fromDateText = (TextView) fromDateView.findViewById(R.id.content);
		
		View toDateView = view.findViewById(R.id.item2);
		((TextView)toDateView.findViewById(R.id.title)).setText("To");
		final TextView toDateText = (TextView) toDateView.findViewById(R.id.content);
		
		View frequencyView = view.findViewById(R.id.item3);
		((TextView)frequencyView.findViewById(R.id.title)).setText("Frequency");
		final TextView frequencyText = (TextView) frequencyView.findViewById(R.id.content);
		
		View chooseView = view.findViewById(R.id.item4);
		((TextView)chooseView.findViewById(R.id.title)).setText("Add");
		final TextView sceneText = (TextView) chooseView.findViewById(R.id.sence);
		final TextView macroText = (TextView) chooseView.findViewById(R.id.marco);
		final TextView orText = (TextView) chooseView.findViewById(R.id.or);
		
		final ToggleButton enableBtn = (ToggleButton) view.findViewById(R.id.toggle);
		
		// If a schedule uses its own sensor list and that list already has sensors, the Add row is
		// hidden, so no scene or macro can be chosen for it. This reads
		// macroInfo.sceneInfo.sensorComps directly, so a schedule that is not included needs both
		// objects present.
		if(!contantScheduleInfo.isInclude)
			if(contantScheduleInfo.macroInfo.sceneInfo.sensorComps.size() > 0)
				chooseView.setVisibility(View.INVISIBLE);
		
		titleText.setText(contantScheduleInfo.title);
		titleText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				showEditScheduleInfoTitle(titleText, position);
			}
		});
		
		// A stored Base64 picture takes precedence over a named drawable. A decode failure is
		// swallowed and leaves whatever image the view already shows; this also happens when both
		// fields are empty.
		if(!contantScheduleInfo.icon.isEmpty()){
			try{
			    byte[] encodeByte=Base64.decode(contantScheduleInfo.icon, Base64.DEFAULT);
			    Bitmap bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			    iconImg.setImageBitmap(bitmap);
			}catch(Exception e){
			}
		} else {
			if(!contantScheduleInfo.iconName.isEmpty()){
				// getIdentifier returns 0 when no drawable has that name.
				int id = getActivity().getResources().getIdentifier(contantScheduleInfo.iconName,"drawable", getActivity().getPackageName());
				iconImg.setImageResource(id);
			}
		}
		iconImg.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// One of the app's icons, or a picture from the library (onActivityResult).
				final String[] ITEMS = { "Icon", getString(R.string.dialog_list_item_from_library) };
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_tittle_change_image);
				builder.setItems(ITEMS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into ITEMS: 0 opens the icon popup, and 1 opens the
						// system picker, whose result reaches onActivityResult.
						if(which == 0){
							new IconSelectPopup(getActivity(), new ScheduleIconSelectListener(ScheduleFragment.this, position, iconImg)).show(iconImg);
						}else{
							((MainActivity) getActivity()).mShouldFinish = false;
							// Request code 0; onActivityResult does not check the code, so any
							// result is treated as this picker's.
							startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);
						}
					}
				});
				builder.create().show();
			}
		});
		
		fromDateText.setText(contantScheduleInfo.getStartDate());
		fromDateText.setOnTouchListener(new MyOnTouchListener() {
			// These fields hold the picker's month as zero-based, as DatePicker reports it, so they
			// start from the one-based stored month less one, and OK adds the one back.
			int datePickerMonth = contantScheduleInfo.start_month - 1;
			int datePickerDay = contantScheduleInfo.start_day;
			
			@Override
			public void onClick() {
				// A date changed in a dialog closed with "No" is not kept for the next one.
				datePickerMonth = contantScheduleInfo.start_month - 1;
				datePickerDay = contantScheduleInfo.start_day;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_and_time_picker, null);
				DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
				// The year given to the picker is a fixed value that is never read back; only
				// month and day are stored, and the year spinner is hidden below.
				datePicker.init(2014, contantScheduleInfo.start_month - 1, contantScheduleInfo.start_day, new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						datePickerMonth = monthOfYear;
						datePickerDay = dayOfMonth;
					}
				});
				
				// Hide the year spinner of the date picker
				try {
					// Finds the picker's private mYearPicker field by reflection. If no field has
					// that name, nothing is hidden and no error is raised; the listed exceptions
					// are swallowed.
					Field[] f = datePicker.getClass().getDeclaredFields();
					for (Field field : f) {
						if (field.getName().equals("mYearPicker")) {
							field.setAccessible(true);
							Object yearPicker = field.get(datePicker);
							((View) yearPicker).setVisibility(View.GONE);
						}
					}
				}
				catch(SecurityException | IllegalArgumentException | IllegalAccessException e){}
				
				// The time has no change listener because it is read straight from the picker when
				// OK is pressed.
				TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
				timePicker.setCurrentHour(contantScheduleInfo.start_hour);
				timePicker.setCurrentMinute(contantScheduleInfo.start_minute);
				
				builder.setView(view);
				builder.setTitle("Choose time");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Example: picker month 0 is stored as start_month 1, and picker month 11
						// as 12.
						scheduleInfos.get(position).start_month = datePickerMonth + 1;
						scheduleInfos.get(position).start_day = datePickerDay;
						scheduleInfos.get(position).start_hour= timePicker.getCurrentHour();
						scheduleInfos.get(position).start_minute = timePicker.getCurrentMinute();
						
						fromDateText.setText(scheduleInfos.get(position).getStartDate());
						
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});
				builder.setNegativeButton("No", null);
				builder.create().show();
			}
		});
		
		toDateText.setText(contantScheduleInfo.getEndDate());
		toDateText.setOnTouchListener(new MyOnTouchListener() {
			// Same flow as the start date, but for the end_* fields and the To label.
			int datePickerMonth = contantScheduleInfo.end_month - 1;
			int datePickerDay = contantScheduleInfo.end_day;
			
			@Override
			public void onClick() {
				datePickerMonth = contantScheduleInfo.end_month - 1;
				datePickerDay = contantScheduleInfo.end_day;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_and_time_picker, null);
				DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
				// The end month is shifted to the picker's zero-based month in the same way as the
				// start month.
				datePicker.init(2014, contantScheduleInfo.end_month - 1, contantScheduleInfo.end_day, new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						datePickerMonth = monthOfYear;
						datePickerDay = dayOfMonth;
					}
				});
				// Hide the year spinner of the date picker
				try {
					Field[] f = datePicker.getClass().getDeclaredFields();
					for (Field field : f) {
					    if (field.getName().equals("mYearPicker")) {
					        field.setAccessible(true);
					        Object yearPicker = field.get(datePicker);
					        ((View) yearPicker).setVisibility(View.GONE);
					    }
					}
				}
				catch(SecurityException | IllegalArgumentException | IllegalAccessException e){}
				
				TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
				timePicker.setCurrentHour(contantScheduleInfo.end_hour);
				timePicker.setCurrentMinute(contantScheduleInfo.end_minute);
				
				builder.setView(view);
				builder.setTitle("Choose time");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Example: if the user picks the picker's month 5, end_month is stored as
						// 6.
						scheduleInfos.get(position).end_month = datePickerMonth + 1;
						scheduleInfos.get(position).end_day = datePickerDay;
						scheduleInfos.get(position).end_hour = timePicker.getCurrentHour();
						scheduleInfos.get(position).end_minute = timePicker.getCurrentMinute();

						toDateText.setText(scheduleInfos.get(position).getEndDate());
						
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});
				builder.setNegativeButton("No", null);
				builder.create().show();
			}
		});
		
		
		// The label text comes from the schedule's weekday data through getWeekdayString.
		frequencyText.setText(contantScheduleInfo.getWeekdayString(getActivity()));
		frequencyText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// Only the first two of the six popup rows are used, as Daily and Weekly; the
				// other four are hidden.
				final String[] ITEMS = { "Daily", "Weekly"};
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "", R.layout.dialog_schedule_choose_scene);
				View view = chromeHelpPopup.getView();
				final int[] ids = {
						R.id.item1,
						R.id.item2,
						R.id.item3,
						R.id.item4,
						R.id.item5,
						R.id.item6
				};
				
				for(int i=0;i<ids.length;i++){
					final int weekPosition = i;
					TextView textView = (TextView) view.findViewById(ids[weekPosition]);
					if(weekPosition < 2)
						textView.setText(ITEMS[weekPosition]);
					else
						textView.setVisibility(View.GONE);
					
					// ScheduleFrequencyListener receives the row index (0 for Daily, 1 for
					// Weekly), the label to refresh and the popup. Hidden rows also get a
					// listener, but rows set to GONE cannot be tapped.
					textView.setOnClickListener(new ScheduleFrequencyListener(ScheduleFragment.this, position, weekPosition, frequencyText, chromeHelpPopup));
				}
				
				
				chromeHelpPopup.show(frequencyText);
			}
		});
		
		// Once a scene is chosen, the Add row shows only "Scene" and hides the macro choice and
		// the "or".
		if(contantScheduleInfo.macroInfo != null)
			if(contantScheduleInfo.isIncludeFormScene){
				sceneText.setVisibility(View.VISIBLE);
				sceneText.setText("Scene");
				orText.setVisibility(View.INVISIBLE);
				macroText.setVisibility(View.INVISIBLE);
			}
		sceneText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "", R.layout.dialog_schedule_choose_scene);
				View view = chromeHelpPopup.getView();
				final int[] ids = {
						R.id.item1,
						R.id.item2,
						R.id.item3,
						R.id.item4,
						R.id.item5,
						R.id.item6
				};
				
				// The popup has six rows, so only the first six scenes are offered. The same limit
				// applies to macros below.
				for(int i=0;i<SceneFragment.getSceneInfoInfos().size() && i<ids.length;i++){
					final SceneInfo sceneInfo = SceneFragment.getSceneInfoInfos().get(i);
					TextView textView = (TextView) view.findViewById(ids[i]);
					textView.setText(sceneInfo.title);
					
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only the first choice takes effect. Once isInclude is set, later
							// taps on either chooser change nothing.
							if(!contantScheduleInfo.isInclude){
								contantScheduleInfo.isInclude = true;
								contantScheduleInfo.isIncludeFormScene = true;
								
								sceneText.setText(sceneInfo.title);
								
								// The schedule keeps its own MacroInfo object, and its sceneInfo
								// now refers to the same object held in SceneFragment's list, not
								// a copy.
								scheduleInfos.get(position).macroInfo.title = sceneInfo.title;
								scheduleInfos.get(position).macroInfo.sceneInfo = sceneInfo;
								
								coverFlowAdapter.notifyDataSetChanged();
								chromeHelpPopup.dismiss();
								
								NetworkManager.sendNewInfosToServer(getActivity());
							}
						}
					});
				}
				
				chromeHelpPopup.show(sceneText);
			}
		});
		
		// A macro-based schedule shows "Macro". The title check separates a chosen macro from the
		// schedule's own list, whose macro title is set to the schedule title by the drop handler
		// and showEditScheduleInfoTitle. For example, schedule "Night" with a macro titled "Night"
		// still shows the chooser.
		if(contantScheduleInfo.macroInfo != null)
			if(contantScheduleInfo.isInclude && !contantScheduleInfo.isIncludeFormScene){
				if(!contantScheduleInfo.title.equals(contantScheduleInfo.macroInfo.title)){
					macroText.setVisibility(View.VISIBLE);
					macroText.setText("Macro");
					orText.setVisibility(View.INVISIBLE);
					sceneText.setVisibility(View.INVISIBLE);
				}
			}
		macroText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "", R.layout.dialog_schedule_choose_scene);
				View view = chromeHelpPopup.getView();
				final int[] ids = {
						R.id.item1,
						R.id.item2,
						R.id.item3,
						R.id.item4,
						R.id.item5,
						R.id.item6
				};
				
				for(int i=0;i<MacroFragment.getMacroInfos().size() && i<ids.length;i++){
					final MacroInfo macroInfo = MacroFragment.getMacroInfos().get(i);
					TextView textView = (TextView) view.findViewById(ids[i]);
					textView.setText(macroInfo.title);
					
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!contantScheduleInfo.isInclude){
								contantScheduleInfo.isInclude = true;
								contantScheduleInfo.isIncludeFormScene = false;
								
								macroText.setText(macroInfo.title);
								
								// The schedule's whole MacroInfo is replaced by the object from
								// MacroFragment's list, so that macro's sensors become this card's
								// grid after the refresh.
								scheduleInfos.get(position).macroInfo = macroInfo;
								
								coverFlowAdapter.notifyDataSetChanged();
								chromeHelpPopup.dismiss();
								
								NetworkManager.sendNewInfosToServer(getActivity());
							}
						}
					});
				}
				
				chromeHelpPopup.show(macroText);
			}
		});
		
		// The adapter holds the schedule's own sensor list object, so changes made to that list
		// appear in the grid after notifyDataSetChanged.
		final MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(getActivity(), contantScheduleInfo.macroInfo.sceneInfo.sensorComps);
		gridView.setAdapter(gridViewAdapter);
		// The handler returns true for ACTION_DRAG_STARTED so the grid keeps receiving later
		// events of the drag, including ACTION_DROP.
		gridView.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean mRet = true;
				switch(event.getAction()){
					case DragEvent.ACTION_DRAG_STARTED:
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						break;
					case DragEvent.ACTION_DROP:
						// A sensor can only be dropped onto a schedule that uses its own list.
						// Before the add, the macro title is set to the schedule title, which
						// marks the list as the schedule's own for the macro-label check.
						if(contantScheduleInfo.isInclude)
							Toast.makeText(getActivity(), "Can't add new senesor in the Macro", Toast.LENGTH_SHORT).show();
						else{
							contantScheduleInfo.macroInfo.title = contantScheduleInfo.title;
							listener.addSchduleSceneSensorItem(gridViewAdapter, contantScheduleInfo);
							NetworkManager.sendNewInfosToServer(getActivity());
							coverFlowAdapter.notifyDataSetChanged();
						}
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						break;
					default:
						mRet = false;
						break;
				}
				return mRet;
			}
		});
		
		// Removes the schedule at the captured position. The cover-flow refresh then binds the
		// later cards again with their shifted positions.
		deleteImg.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				scheduleInfos.remove(position);
				coverFlowAdapter.notifyDataSetChanged();
				
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
		
		palyImg.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// The task plays the sensors in list order, each with its stored value.
				if(contantScheduleInfo.macroInfo.sceneInfo != null)
					new StartPlaySensorTask().execute(contantScheduleInfo.macroInfo.sceneInfo.sensorComps);
			}
		});
		
		// Acts only on drags started from a grid sensor. Entering swaps in the highlighted
		// discardImg_2, and exit or drop swaps back to discardImg.
		discardImg.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean mRet = true;
				switch(event.getAction()){
					case DragEvent.ACTION_DRAG_STARTED:
						break;
					case DragEvent.ACTION_DRAG_LOCATION:
						break;
					case DragEvent.ACTION_DROP:
						if(isSchduleSensorDragged){
							if(contantScheduleInfo.isInclude)
								Toast.makeText(getActivity(), "Can't remove the senesor in the Schdule", Toast.LENGTH_SHORT).show();
							else{
								// The sensor removed is the one recorded when the drag started.
								listener.removeSchduleSceneSensorItem(gridViewAdapter, contantScheduleInfo, getDraggedSensor());
								
								NetworkManager.sendNewInfosToServer(getActivity());
							}
							discardImg.setVisibility(View.VISIBLE);
							discardImg_2.setVisibility(View.INVISIBLE);
							
							coverFlowAdapter.notifyDataSetChanged();
						}
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						if(isSchduleSensorDragged){
							discardImg.setVisibility(View.INVISIBLE);
							discardImg_2.setVisibility(View.VISIBLE);
						}
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						discardImg.setVisibility(View.VISIBLE);
						discardImg_2.setVisibility(View.INVISIBLE);
						break;
					default:
						mRet = false;
						break;
				}
				return mRet;
			}
		});
		
		// enabled is stored as an int: 1 means on and 0 means off, and any other value shows as
		// off.
		enableBtn.setChecked(scheduleInfos.get(position).enabled == 1);
		enableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				scheduleInfos.get(position).enabled = isChecked ? 1 : 0;
				
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
	}
	
	/**
	 * Opens a dialog that renames the schedule at position. On OK, the card's title label and the
	 * cover flow are updated and the whole set is pushed to the server.
	 */
	private void showEditScheduleInfoTitle(final TextView titleText,final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.editText1);
		builder.setTitle("Edit Schedule Name");
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newTitle = titleEdit.getText().toString();
				scheduleInfos.get(position).title = newTitle;
				// The macro title of the schedule's own sensor list is kept equal to the schedule
				// title, so the own-sensor-list check near the macro label continues to hold after a
				// rename. A chosen macro is the macro screen's own object and keeps its title.
				if(!scheduleInfos.get(position).isInclude)
					scheduleInfos.get(position).macroInfo.title = newTitle;
				titleText.setText(newTitle);
				
				coverFlowAdapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}
	
	/**
	 * ListView rows, one per schedule, with no add row. A new row is inflated on every call and
	 * convertView is ignored, so each toggle listener is new and tied to its own position.
	 */
	private class ScheduleAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount()
		{
			return scheduleInfos.size();
		}

		@Override
		public Object getItem(int i)
		{
			return scheduleInfos.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.phone_macro_item, parent, false);
			ScheduleInfo item = (ScheduleInfo) getItem(position);

			TextView titleTextView = (TextView) view.findViewById(R.id.title);
			titleTextView.setText(item.title);

			Log.d("ScheduleDebug", "iconName = " + scheduleInfos.get(position).iconName);
			view.findViewById(R.id.left_icon).setBackgroundResource(R.drawable.btn_schedule_ic);
			// An empty or unknown iconName gives id 0 and falls back to ic_scene_59. A Base64 icon
			// is not shown in this list.
			int drawable = getActivity().getResources().getIdentifier(scheduleInfos.get(position).iconName, "drawable", getActivity().getPackageName());
			view.findViewById(R.id.icon).setBackgroundResource(drawable == 0 ? R.drawable.ic_scene_59 : drawable);

			final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.toggle);
			toggleButton.setBackgroundResource(R.drawable.schedule_toggle);
			// The checked state is set before the listener is attached, so binding a row does not
			// push to the server.
			toggleButton.setChecked(item.enabled == 1);
			
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					scheduleInfos.get(position).enabled = isChecked ? 1 : 0;
					
					NetworkManager.sendNewInfosToServer(getActivity());
				}
			});

			return view;
		}
	}
	
	/**
	 * Seven checkbox rows over a bit mask: row pos maps to bit 1<<pos. For example, mask 5 (binary
	 * 101) checks rows 0 and 2.
	 */
	class WeekdayAdapter extends BaseAdapter
	{
		int mWeekdays;
		
		public WeekdayAdapter(int weekdays){
			mWeekdays = weekdays;
		}
		
		public int getWeekdays() {
			return mWeekdays;
		}
		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("resource")
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ipcam_setting, parent, false);
			
			String[] names = {
				getString(R.string.dialog_list_item_daily),
				getString(R.string.dialog_list_item_weakly),
				getString(R.string.dialog_list_item_enable),
				getString(R.string.dialog_list_item_friday),
				getString(R.string.dialog_list_item_disable),
				getString(R.string.dialog_list_item_lastday),
				getString(R.string.delete)
			};
			
			TextView titleTextView = (TextView) view.findViewById(R.id.title);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			titleTextView.setText(names[pos]);
			// Both setChecked calls come before the listener is attached, so they do not change
			// mWeekdays.
			checkBox.setChecked(false);
			
			// Each bit of mWeekdays marks one weekday
			if((mWeekdays & (1<<pos)) != 0){
				checkBox.setChecked(true);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking adds 1<<pos and unchecking subtracts it; for example, row 3 adds or
					// removes 8. This matches setting or clearing the bit because each box starts
					// from the mask's own bit.
					int i = isChecked?1:-1;
					int sum = i*(1<<pos);
					mWeekdays += sum;
				}
			});
			return view;
		}
	}
	
	/**
	 * Grid of one schedule's sensor list. getView returns the view owned by each Sensor instead of
	 * inflating one, so convertView is ignored and a sensor always appears as its own view object.
	 */
	public class MyGridViewAdapter extends BaseAdapter
	{
		private Context ctx;
		private List<SensorComps> sensorComps;
		/**
		 * Lets the inner listeners pass this adapter to CallbackListener.
		 */
		private MyGridViewAdapter instance;
		
		public MyGridViewAdapter(Context ctx, List<SensorComps> sensorComps) 
		{
			this.ctx = ctx;
			this.sensorComps = sensorComps;
			instance = this;
		}
		
		/**
		 * Swaps the list the grid shows. The unknown-device dialog compares this exact list object
		 * to find the schedule that owns it.
		 */
		public void updateSensorList(List<SensorComps> sensorComps)
		{
			this.sensorComps = sensorComps;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return sensorComps.size();
		}

		@Override
		public Object getItem(int i)
		{
			return sensorComps.get(i).sensor.getSensorView();
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The click and long-click listeners are set again on every bind and replace the older
			// ones on the shared sensor view.
			View sensorView = sensorComps.get(position).sensor.getSensorView();
			final Channel channel = sensorComps.get(position).sensor.getChannel();
			
			final TextView statusText = (TextView)sensorView.findViewById(R.id.textView2);
			final Sensor.SensorView sensorView2 = (Sensor.SensorView) sensorView;
			sensorView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {										
						
					// An unknown device only offers deletion. The adapter has no ScheduleInfo, so
					// the owning schedule is found by matching its sensor list object to this one.
					if(sensorView2.isUnknowDevice()){
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Confirm");
						builder.setMessage("Delete this device");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {															
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The grid shows the sensor list of the schedule that holds it.
								for(ScheduleInfo scheduleInfo : scheduleInfos){
									if(scheduleInfo.macroInfo.sceneInfo.sensorComps == sensorComps){
										listener.removeSchduleSceneSensorItem(instance, scheduleInfo, sensorComps.get(position).sensor);
										NetworkManager.sendNewInfosToServer(getActivity());
										break;
									}
								}
							}
						});
						builder.setNegativeButton("Cancel", null);
						builder.create().show();
						
					}else{
					
					
					// A siren gets a six-tone picker plus Mute; any other sensor gets an on/off
					// switch.
					if(channel.functype == Sensor.Siren){
						
						final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "", R.layout.dialog_scene_switch_siren);
						View sirenView = chromeHelpPopup.getView();
						int[] RES_ID = {
								R.id.icon1,
								R.id.icon2,
								R.id.icon3,
								R.id.icon4,
								R.id.icon5,
								R.id.icon6
						};
						
						int[] RES_DRAWABLE_W = {
								R.drawable.ic_siren_1_white,
								R.drawable.ic_siren_2_white,
								R.drawable.ic_siren_3_white,
								R.drawable.ic_siren_4_white,
								R.drawable.ic_siren_5_white,
								R.drawable.ic_siren_6_white
						};
						
						int[] RES_DRAWABLE_R = {
								R.drawable.ic_siren_1_red,
								R.drawable.ic_siren_2_red,
								R.drawable.ic_siren_3_red,
								R.drawable.ic_siren_4_red,
								R.drawable.ic_siren_5_red,
								R.drawable.ic_siren_6_red
						};
						
						// Siren tones are numbered 1..6; the selected one is shown in red
						for(int i=0;i<RES_ID.length;i++){
							// tone is a final copy of i+1 for the click listener. For example, the
							// third icon stores value 3 and sets the label to "Siren 3".
							final int tone = i+1;
							int id = RES_ID[i];
							ImageView icon = (ImageView) sirenView.findViewById(id);
							if(sensorComps.get(position).value == i+1)
								icon.setImageResource(RES_DRAWABLE_R[i]);
							else
								icon.setImageResource(RES_DRAWABLE_W[i]);
							icon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sensorComps.get(position).value = tone;
									statusText.setText("Siren " + String.valueOf(sensorComps.get(position).value));
									statusText.setTextColor(Color.RED);
									
									NetworkManager.sendNewInfosToServer(getActivity());
									chromeHelpPopup.dismiss();
								}
							});
						}
						
						TextView muteText = (TextView) sirenView.findViewById(R.id.mute);
						muteText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Mute stores 0, the value that updateSensorInfoFromSceneFragment
								// also shows as "Mute".
								sensorComps.get(position).value = 0;
								statusText.setText("Mute");
								statusText.setTextColor(Color.BLUE);
								
								NetworkManager.sendNewInfosToServer(getActivity());
								chromeHelpPopup.dismiss();
							}
						});
						
						// The popup is anchored at the tapped sensor view.
						chromeHelpPopup.show(view);
						
					}else
					{
						final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "", R.layout.dialog_scene_switch);				
						Switch switchComp = (Switch) chromeHelpPopup.getView().findViewById(R.id.switch1);					
						// Any positive value shows as on. Turning the switch on stores 255 and
						// turning it off stores 0.
						switchComp.setChecked(sensorComps.get(position).value > 0);
						
						switchComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {						
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {																	
								sensorComps.get(position).value = isChecked ? 255 : 0;
								
								if(sensorComps.get(position).value == 0){
									statusText.setText("Off");
									statusText.setTextColor(Color.BLUE);
								}	
								else{
									statusText.setText("On");
									statusText.setTextColor(Color.RED);
								}
								
								NetworkManager.sendNewInfosToServer(getActivity());
								chromeHelpPopup.dismiss();
							}
						});										
						
						chromeHelpPopup.show(view);
					}
				}
										
			}
	});
							
			// A long press calls Sensor.showShadow on the pressed view and attaches a drag
			// listener to it for one drag. The listener records the sensor when the drag starts,
			// and on the drag's end it removes itself and clears the flag.
			sensorView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					Sensor sensor = sensorComps.get(position).sensor;
					Sensor.showShadow(view);
					view.setOnDragListener( new View.OnDragListener() {
						@Override
						public boolean onDrag(View v, DragEvent event) {
							boolean mRet = false;
							switch(event.getAction()){
								case DragEvent.ACTION_DRAG_STARTED:
									// This marks the drag as a grid-sensor drag for the discard
									// image, which checks isSchduleSensorDragged on enter and
									// drop.
									draggedSensor = sensorComps.get(position).sensor;
									isSchduleSensorDragged = true;
									
									mRet = true;
									break;
								case DragEvent.ACTION_DRAG_ENTERED:
									mRet = true;
									break;
								case DragEvent.ACTION_DRAG_LOCATION:
									mRet = true;
									break;
								case DragEvent.ACTION_DRAG_EXITED:
									mRet = true;
									break;
								case DragEvent.ACTION_DROP:
									mRet = true;
									break;
								case DragEvent.ACTION_DRAG_ENDED:
									// Removing the listener here stops a later drag that starts
									// elsewhere from setting draggedSensor through this view.
									view.setOnDragListener(null);
									isSchduleSensorDragged = false;
									mRet = true;
									break;
							}
							
							return mRet;
						}
					});
					
					return true;
				}
			});
			
			return sensorView;
		}
	}
	
	/**
	 * Example: with selected position 5 and first visible position 3, the icon is taken from child
	 * 2.
	 */
	private ImageView getCurrentIconImg(){
		// Children are counted from the first one shown, not from the first schedule.
		return (ImageView) coverFlow.getChildAt(coverFlow.getSelectedItemPosition() - coverFlow.getFirstVisiblePosition())
												.findViewById(R.id.schedule_info_title).findViewById(R.id.imageView3);
	}
	
	/**
	 * Returns null if the stream cannot be opened or read. The first pass fills the options with
	 * the bounds, but the sample size is a fixed 8, so a 4000x3000 picture is decoded at about
	 * 500x375.
	 */
	public  Bitmap decodeSampledBitmapFromURI(Uri uri) {
	    Bitmap iamge = null;
	    try 
	    {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the bounds; the second decodes at an eighth of the size.
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 8;
            options.inJustDecodeBounds = false;
            in = getActivity().getContentResolver().openInputStream(uri);
            iamge = BitmapFactory.decodeStream(in, null, options);
            in.close();
	    } 
	    catch (FileNotFoundException e) {}
	    catch (IOException e) {}
	    
	    return iamge;
	}
	/**
	 * Runs for any request code. On a cancelled result nothing else changes, but mShouldFinish is
	 * still set back to true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((MainActivity) getActivity()).mShouldFinish = true;
		// The picture comes back as a bitmap, or else as the Uri of the one picked.
		if(resultCode == Activity.RESULT_OK){
			destination = data.getData();
			setIconFromAlbum((Bitmap) data.getParcelableExtra("data"));
		}
	}
	
	/**
	 * The bitmap from the intent extra is used if present; otherwise destination is decoded. The
	 * result is shown on the cover flow's selected card and stored in icon as Base64 PNG. iconName
	 * is cleared, so the Base64 branch is taken when the card is bound again.
	 */
	public void setIconFromAlbum(Bitmap dataBitmap){
		ImageView iconImg = getCurrentIconImg();
		Bitmap bitmap = dataBitmap != null ? dataBitmap : decodeSampledBitmapFromURI(destination);
		if(bitmap != null){
			iconImg.setImageBitmap(bitmap);
			
			ByteArrayOutputStream baos=new  ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        byte[] appicon = baos.toByteArray();
	        String base64String = Base64.encodeToString(appicon,Base64.DEFAULT);
	        
	        ScheduleInfo scheduleInfo = getCurrentScheduleInfo();
	        scheduleInfo.icon = base64String;
	        scheduleInfo.iconName = "";
	        
	        NetworkManager.sendNewInfosToServer(getActivity());
		}
	}
	
	private ScheduleInfo getCurrentScheduleInfo(){
		return scheduleInfos.get(coverFlow.getSelectedItemPosition());
	}
	
	/**
	 * Scans the installed applications for an exact package-name match and returns false when none
	 * matches.
	 */
	public boolean isPackageExisted(String targetPackage){
	    PackageManager pm=getActivity().getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    boolean existed = false;
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(targetPackage)){
	        	existed = true;
	        	break;
	        }
	    }
	    return existed;
	}
	
	/**
	 * Implemented by the hosting activity, which is cast in onActivityCreated. It is called from
	 * the grid drop handler, the discard handler and the unknown-device dialog, each time with the
	 * grid's adapter and the ScheduleInfo concerned.
	 */
	public interface CallbackListener
	{
		public void addSchduleSceneSensorItem(MyGridViewAdapter instance, ScheduleInfo schduleInfo);
		public void removeSchduleSceneSensorItem(MyGridViewAdapter instance, ScheduleInfo schduleInfo, Sensor sensor);
	}
	
	/**
	 * The HUD is shown in onPreExecute and dismissed in onPostExecute, both on the UI thread,
	 * while doInBackground runs on a worker thread. The result string is always null.
	 */
	@SuppressWarnings("unchecked")
	class StartPlaySensorTask extends AsyncTask<List<SensorComps>, Void, String>
	{
		private List<SensorComps> sensorComps;
		private ProgressHUD progressHUD;
		
		@Override
		protected void onPreExecute() 
		{
			progressHUD = ProgressHUD.show(getActivity(), "Play schedule...", false, false, null);
			progressHUD.show();
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			progressHUD.dismiss();
		}
		
		// Sends a switch command for each sensor, pausing between them
		@Override
		protected String doInBackground(List<SensorComps>... params)
		{
			sensorComps = params[0];
			for(SensorComps comps : sensorComps){
				// Each sensor gets one GET to sdk.cgi on NetworkManager.ip, with the command,
				// device, channel and value encoded as the json parameter.
				String host = "http://" + NetworkManager.ip + "/sdk.cgi";
				String url = host + "?json=" + NetworkManager.sendUrlEncode("switch", comps.sensor.getDevice(), comps.sensor.getChannel(), comps.value);
				try {					
					final HttpParams httpParameters = new BasicHttpParams();
					// Allows 20 s to connect and 30 s between reads. Each request has its own new
					// client with these limits.
					int timeoutConnection = 20000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				    HttpGet httpGet = new HttpGet(url);
				    HttpResponse response = httpClient.execute(httpGet);
				    // The body is read in full and discarded. The 2 s pause runs only after a
				    // request succeeds; a failure is printed and the loop moves on without
				    // pausing. For example, three sensors that all answer take at least 6 s in
				    // pauses alone.
				    EntityUtils.toString(response.getEntity(), "UTF-8");
				    try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
				    e.printStackTrace();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
			return null;
		}
	}
}
