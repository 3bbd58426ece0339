/*
 * Shows the macros of one shared static list in two views: a side ListView of rows with an enable
 * toggle, and a cover flow of edit cards followed by one card for adding a macro.
 * initializeMacroInfoView wires each edit card, and its taps, dialogs, popups and drag drops
 * change the MacroInfo in place, refresh the cover flow adapter and then call
 * NetworkManager.sendNewInfosToServer. Fields hold the drag state for removing a scene sensor: the
 * dragged tile's listener in MyGridViewAdapter sets them, and the discard target reads them. The
 * host activity must implement CallbackListener, which carries out event and sensor additions and
 * removals, and onActivityCreated must run before updateMacroInfos because it creates both
 * adapters. Playing a macro runs StartPlaySensorTask, which sends each scene sensor value over
 * HTTP off the main thread.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.GridInScrollView;
import com.ralmevex.me.view.IconSelectPopup;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.belbezo.android.ProgressHUD;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MacroFragment extends BaseFragment {

	private FancyCoverFlow coverFlow;
	private CoverFlowAdapter coverflowAdapter;
	/**
	 * Static, so every instance of the fragment and AddMacroClickListener share one list.
	 * updateMacroInfos replaces the reference, not the contents.
	 */
	private static LinkedList<MacroInfo> macroInfos = new LinkedList<MacroInfo>();
	/**
	 * True only between ACTION_DRAG_STARTED and ACTION_DRAG_ENDED of a drag begun by long-pressing
	 * a sensor tile in a card's grid. While it is false, the discard target ignores drops.
	 */
	private boolean isMacroSensorDragged=false;
	/**
	 * Sensor of the tile being dragged, read through getDraggedSensor when the tile is dropped on
	 * the discard target.
	 */
	private Sensor dragedSensor;
	/**
	 * The host activity, cast in onActivityCreated. A host that does not implement
	 * CallbackListener throws ClassCastException there.
	 */
	private CallbackListener listener;
	private ListView list;
	private MacroAdapter mMacroAdapter;

	/**
	 * Returns the live list, not a copy, so a caller that adds to it changes what both adapters
	 * show once they are notified.
	 */
	public static LinkedList<MacroInfo> getMacroInfos(){
		return macroInfos;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only looks up the list and the cover flow here; the adapters are attached in
		// onActivityCreated, where the host activity is also cast to the listener.
		LayoutInflater ll=LayoutInflater.from(getActivity());
		View view=ll.inflate(R.layout.fragment_macro, null);
		list = (ListView) view.findViewById(R.id.list);
		coverFlow = (FancyCoverFlow) view.findViewById(R.id.coverflow);

		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listener=(CallbackListener)getActivity();
		mMacroAdapter = new MacroAdapter();
		list.setAdapter(mMacroAdapter);
		coverflowAdapter = new CoverFlowAdapter(getActivity());
		coverFlow.setAdapter(coverflowAdapter);
	}

	/**
	 * Makes the given list the shared static one, so later edits go to it. Both adapters must
	 * already exist, so call this only after onActivityCreated.
	 */
	public void updateMacroInfos(LinkedList<MacroInfo>data){
		macroInfos=data;
		mMacroAdapter.notifyDataSetChanged();
		coverflowAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds one cover-flow card to a macro: title, icon, trigger event, both durations, scene
	 * sensor grid and enable switch, plus the handlers that edit macroInfo. position is the
	 * macro's index in macroInfos at bind time, and the delete and play handlers use it.
	 */
	private void initializeMacroInfoView(View view,final MacroInfo macroInfo,final int position){

		View title=view.findViewById(R.id.macro_info_title);
		final TextView titleText=(TextView)title.findViewById(R.id.textView1);
		final ImageView iconImg=(ImageView)title.findViewById(R.id.imageView3);
		ImageView deleteImg=(ImageView)title.findViewById(R.id.imageView1);
		GridInScrollView gridView=(GridInScrollView)view.findViewById(R.id.gridview);
		final ImageView discardImg=(ImageView)view.findViewById(R.id.content_discard);
		final ImageView discardImg2=(ImageView)view.findViewById(R.id.content_discard_2);
		ImageView palyImg=(ImageView)view.findViewById(R.id.content_play);


		View event=view.findViewById(R.id.event);
		final TextView eventText=(TextView)event.findViewById(R.id.textView1);
		final RelativeLayout eventContentLayout=(RelativeLayout)event.findViewById(R.id.iconViews);
		eventText.setText("Event");


		View time=view.findViewById(R.id.time);
		final TextView timeText=(TextView)time.findViewById(R.id.textView1);
		final RelativeLayout timeContentLayout=(RelativeLayout)time.findViewById(R.id.iconViews);
		final TextView timeShowText=(TextView)timeContentLayout.findViewById(R.id.showtimetext);
		timeShowText.setVisibility(View.VISIBLE);
		timeText.setText("Duration");


		final ImageView addDeviceImg=(ImageView)view.findViewById(R.id.add_device_layout).findViewById(R.id.imageView1);


		View ccount_time=view.findViewById(R.id.count_time_layout);
		final TextView ccounttimeText=(TextView)ccount_time.findViewById(R.id.textView1);
		final RelativeLayout ccounttimeContentLayout=(RelativeLayout)ccount_time.findViewById(R.id.iconViews);
		final TextView ccounttimeShowText=(TextView)ccounttimeContentLayout.findViewById(R.id.showtimetext);
		ccounttimeShowText.setVisibility(View.VISIBLE);
		ccounttimeText.setText("Duration");


		final ImageView switchBtn=(ImageView)view.findViewById(R.id.switch_bt);

		titleText.setText(macroInfo.title);
		titleText.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				showEditMacroInfoTitle(titleText,macroInfo,position);
			}
		}
		);

		// A Base64 icon takes precedence over iconName. If decoding fails, the exception is
		// dropped and the image keeps what it showed before. MacroIconClickListener empties icon,
		// so a chosen drawable wins after that.
		if (!macroInfo.icon.isEmpty()) {
			try {
				byte[] decodedByte = Base64.decode(macroInfo.icon, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length); 
				iconImg.setImageBitmap(bitmap);
			} catch (Exception e) {}
		}
		else if(!macroInfo.iconName.isEmpty()){

			// getIdentifier finds the drawable by name at run time, and a name with no matching
			// drawable yields 0.
			int id=getActivity().getResources().getIdentifier(macroInfo.iconName, "drawable", getActivity().getPackageName());
			iconImg.setImageResource(id);
		}
		iconImg.setOnTouchListener(new MyOnTouchListener(){
			public void onClick(){
				new IconSelectPopup(getActivity(), new MacroIconClickListener(MacroFragment.this, macroInfo, iconImg)).show(iconImg);
			}
		}
		);

		deleteImg.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				// Removes by the index captured at bind time, then pushes the whole changed list
				// to the server. The side list is redrawn too, so its rows keep to their macros.
				macroInfos.remove(position);
				coverflowAdapter.notifyDataSetChanged();
				mMacroAdapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});

		// The event box is rebuilt only when the trigger has a sensor; otherwise it keeps its
		// current contents.
		if(macroInfo.trigger!=null&&macroInfo.trigger.getSensor()!=null){
			// A nonzero trigger duration gives the duration box the touch background.
			if(macroInfo.trigger.duration!=0)
				timeContentLayout.setBackgroundResource(R.drawable.bg_sensor_touch);

			eventContentLayout.removeAllViews();
			Sensor.SensorView sensor=new Sensor(getActivity(),macroInfo.trigger.getSensor()).getSensorView();
			int statusColor=Color.WHITE;
			String statusText="";
			// Builds the status label from the trigger threshold according to the sensor kind.
			// Kinds not listed get an empty white label.
			switch (macroInfo.trigger.getSensor().getChannel().functype) {
			case Sensor.Temperature:
				// Shows Celsius and Fahrenheit. For example, a threshold of 25 gives 25*9/5+32 =
				// 77, so the text reads the op, then 25°C/77°F.
				statusText=macroInfo.trigger.op+" "+macroInfo.trigger.threshold+"°C"+"/"+(macroInfo.trigger.threshold*9/5+32)+"°F";
				break;
			case Sensor.Illumination:
				statusText=macroInfo.trigger.threshold+"%";
				break;
			case Sensor.DoorWindow:
				// A door or window threshold of 0 means closed and is shown in blue; any other
				// value means open and is shown in red.
				if(macroInfo.trigger.threshold==0){
					statusText="Close";

					statusColor=Color.BLUE;
				}else{
					statusText="Open";

					statusColor=Color.RED;
				}
				break;
			case Sensor.PIR:
				statusText="Trigger";

				statusColor=Color.RED;
				break;
			default:
				break;
			}
			sensor.setStatusColor(statusColor);
			sensor.setStatusText(statusText);
			eventContentLayout.addView(sensor);
		}
		eventContentLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the event box opens the trigger's own choice dialog, and the box and the
				// cover flow adapter are handed to it.
				macroInfo.trigger.showChooseDialog(getActivity(),coverflowAdapter,eventContentLayout);
			}
		});

		// Returning true for ACTION_DRAG_STARTED keeps this box receiving the drag, so the later
		// ACTION_DROP reaches it. Only unlisted actions return false.
		eventContentLayout.setOnDragListener(new View.OnDragListener(){
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean dragEventConsumed = true;
				int dragAction = event.getAction();
				switch(dragAction){
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					dragEventConsumed=true;
					break;
				case DragEvent.ACTION_DROP:
					dragEventConsumed=true;
					// On a drop the box turns red and the host adds the dropped item as the
					// macro's event. The change is then sent and the cover flow refreshed.
					eventContentLayout.setBackgroundResource(R.drawable.bg_sensor_red);
					listener.addMacroEventItem(eventContentLayout,macroInfo);
					NetworkManager.sendNewInfosToServer(getActivity());
					coverflowAdapter.notifyDataSetChanged();
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				default:
					dragEventConsumed=false;
					break;
				}
				return dragEventConsumed;
			}
		});

		// The grid shows the sensors of the macro's scene. Its constructor reads
		// macroInfo.sceneInfo, so a scene must be set before the card is bound.
		final MyGridViewAdapter gridViewAdapter=new MyGridViewAdapter(getActivity(),macroInfo);

		gridView.setAdapter(gridViewAdapter);
		gridView.setOnDragListener(new View.OnDragListener(){


			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean dragEventConsumed = true;
				int dragAction = event.getAction();
				switch(dragAction){
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_STARTED:                    
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					dragEventConsumed=true;
					break;
				case DragEvent.ACTION_DROP:
					dragEventConsumed=true;
					// Once a scene has been picked from the add-device popup, isUsedScene is true
					// and the grid refuses new sensors.
					if(macroInfo.isUsedScene)
					{
						Toast.makeText(getActivity(), "Can't add new senesor in the Macro", Toast.LENGTH_SHORT).show();
					}
					else{
					listener.addMacroSceneSensorItem(gridViewAdapter,macroInfo);
					NetworkManager.sendNewInfosToServer(getActivity());
					coverflowAdapter.notifyDataSetChanged();
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				default:
					dragEventConsumed=false;
					break;
				}
				return dragEventConsumed;
			}
		});

		// The discard target has two images. While a grid sensor hovers over it, discardImg2
		// replaces discardImg, and the pair is restored on exit or drop.
		discardImg.setOnDragListener(new View.OnDragListener(){


			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean dragEventConsumed = true;
				int dragAction = event.getAction();
				switch(dragAction){
				case DragEvent.ACTION_DRAG_STARTED:  
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					break;
				case DragEvent.ACTION_DROP:
					dragEventConsumed=true;
					// A drop from any drag that did not start on a grid tile is consumed but
					// changes nothing.
					if(isMacroSensorDragged){
						if(macroInfo.isUsedScene)
						{
							Toast.makeText(getActivity(), "Can't remove the senesor in the Macro", Toast.LENGTH_SHORT).show();
						}
						else{
						// The host removes the sensor that the tile's drag listener recorded in
						// dragedSensor.
						listener.removeMacroSceneSensorItem(gridViewAdapter,macroInfo,getDraggedSensor());
						NetworkManager.sendNewInfosToServer(getActivity());
						}
						discardImg.setVisibility(View.VISIBLE);
						discardImg2.setVisibility(View.INVISIBLE);
						coverflowAdapter.notifyDataSetChanged();
					}
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					if(isMacroSensorDragged){
						discardImg.setVisibility(View.INVISIBLE);
						discardImg2.setVisibility(View.VISIBLE);
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					discardImg.setVisibility(View.VISIBLE);
					discardImg2.setVisibility(View.INVISIBLE);
					break;
				default:
					dragEventConsumed=false;
					break;
				}
				return dragEventConsumed;
			}
		});

		palyImg.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				// Play does something only when the macro at this index has a scene; its sensor
				// list is handed to StartPlaySensorTask.
				if(macroInfos.get(position).sceneInfo!=null){
					new StartPlaySensorTask().execute(macroInfos.get(position).sceneInfo.sensorComps);
				}
			}
		});



		// The trigger duration is shown in seconds.
		timeShowText.setText(String.valueOf(macroInfo.trigger.duration)+"s");
		timeContentLayout.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				LayoutInflater ll=LayoutInflater.from(getActivity());
				View numberView=ll.inflate(R.layout.view_number_picker, null);
				final NumberPicker np=(NumberPicker)numberView.findViewById(R.id.numberPicker);
				// The picker allows 0 to 100. The value is written to the trigger only when the
				// positive button is pressed, so dismissing the dialog leaves the trigger as it
				// was.
				np.setMinValue(0);
				np.setMaxValue(100);
				np.setFocusable(true);
				np.setFocusableInTouchMode(true);
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				builder.setView(numberView);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						macroInfo.trigger.duration=np.getValue();
						coverflowAdapter.notifyDataSetChanged();
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});
				AlertDialog dialog=builder.create();
				dialog.show();
			}
		});

		addDeviceImg.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				final MyChromeHelpPopup helpPopup = new MyChromeHelpPopup(getActivity(),"",R.layout.dialog_schedule_choose_scene);
				View customView = helpPopup.getView();

				int[] viewRes={
						R.id.item1,
						R.id.item2,
						R.id.item3,
						R.id.item4,
						R.id.item5,
						R.id.item6,
				};
				// Only six slots exist in the popup, so only the first six scenes are offered.
				for(int i=0;i<SceneFragment.getSceneInfoInfos().size()&&i<viewRes.length;i++){
					final SceneInfo sceneInfo=SceneFragment.getSceneInfoInfos().get(i);
					TextView item=(TextView)customView.findViewById(viewRes[i]);
					item.setText(sceneInfo.title);
					item.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Choosing a scene replaces the macro's scene and sets isUsedScene.
							// From then on, adding or removing grid sensors by drag is refused.
							macroInfo.isUsedScene=true;
							macroInfo.sceneInfo=sceneInfo;
							coverflowAdapter.notifyDataSetChanged();
							helpPopup.dismiss();
							NetworkManager.sendNewInfosToServer(getActivity());
						}
					});
				}
				helpPopup.show(addDeviceImg);
			}
		}
				);


		// This duration belongs to the macro itself, apart from the trigger duration above, and it
		// uses the same 0 to 100 picker.
		if(macroInfo.duration>0)
			ccounttimeContentLayout.setBackgroundResource(R.drawable.bg_sensor_touch);
		ccounttimeShowText.setText(String.valueOf(macroInfo.duration)+"s");
		ccounttimeContentLayout.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				LayoutInflater ll=LayoutInflater.from(getActivity());
				View numberView=ll.inflate(R.layout.view_number_picker, null);
				final NumberPicker np=(NumberPicker)numberView.findViewById(R.id.numberPicker);
				np.setMinValue(0);
				np.setMaxValue(100);
				np.setFocusable(true);
				np.setFocusableInTouchMode(true);
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				builder.setView(numberView);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						macroInfo.duration=np.getValue();
						coverflowAdapter.notifyDataSetChanged();
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});
				AlertDialog dialog=builder.create();
				dialog.show();
			}
		});

		// enabled is 1 for on, and any other value shows as off. A tap flips it between 1 and 0
		// and changes the image at once.
		if(macroInfo.enabled==1){
			switchBtn.setImageResource(R.drawable.bt_on);
		}else{
			switchBtn.setImageResource(R.drawable.bt_off);
		}
		switchBtn.setOnTouchListener(new MyOnTouchListener(){
			public void onClick() {
				if(macroInfo.enabled==1){
					switchBtn.setImageResource(R.drawable.bt_off);
					macroInfo.enabled=0;
				}else{
					switchBtn.setImageResource(R.drawable.bt_on);
					macroInfo.enabled=1;
				}
				coverflowAdapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});

	}

	/**
	 * Renames the macro to the text typed in the dialog. The text is used as entered, so an empty
	 * entry gives an empty title. Cancel closes the dialog without a change.
	 */
	private void showEditMacroInfoTitle(final TextView titleText,final MacroInfo macroInfo, int position){
		AlertDialog.Builder builder=new AlertDialog.Builder(this.getActivity());
		LayoutInflater ll=LayoutInflater.from(this.getActivity());
		View layout=ll.inflate(R.layout.dialog_single_edit, null);
		final EditText titleEdit=(EditText)layout.findViewById(R.id.editText1);
		builder.setTitle("New Macro Name");
		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String title=titleEdit.getText().toString();
				macroInfo.title=title;
				titleText.setText(title);
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}


	public Sensor getDraggedSensor(){
		return dragedSensor;
	}

	/**
	 * Package access, so AddMacroClickListener can refresh the cover flow after it adds a macro.
	 */
	CoverFlowAdapter getCoverflowAdapter(){
		return coverflowAdapter;
	}

	// 回傳目前選取的 macro
	private MacroInfo getCurrentMacroInfo(){
		return macroInfos.get(coverFlow.getSelectedItemPosition()-1);
	}
	

	/**
	 * Side list adapter with one row per macro, showing title, icon and an enable toggle. Every
	 * call inflates a new row, so convertView is not reused.
	 */
	private class MacroAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return macroInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return macroInfos.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.phone_macro_item, parent, false);
			
			MacroInfo macroInfo =  (MacroInfo) getItem(position);
			
			int iconId;
			View imageBg;
			TextView title = ((TextView) view.findViewById(android.support.design.R.id.title));
			
			title.setText(macroInfo.title);
			Log.d("MacroAdapter", "iconName = "+macroInfos.get(position).iconName);
			// This row takes its icon from iconName only, not from the Base64 icon. When no
			// drawable has that name, getIdentifier returns 0 and ic_scene_59 is shown instead.
			iconId=getActivity().getResources().getIdentifier(macroInfos.get(position).iconName, "drawable", getActivity().getPackageName());
			
			imageBg = view.findViewById(android.support.design.R.id.icon);
			if(iconId==0) iconId=R.drawable.ic_scene_59;
			imageBg.setBackgroundResource(iconId);
			
			ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggle); 
			// The state is set before the listener is attached, so binding a row sends no update.
			toggle.setChecked(macroInfo.enabled==1? true:false);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Writes through macroInfos by position, so the cover flow card for the same
					// macro sees the new state.
					macroInfos.get(position).enabled = isChecked? 1:0;
					NetworkManager.sendNewInfosToServer(getActivity());
				}
			});
			
			return view;
		}
	}
	/**
	 * Cover flow adapter. Positions 0 to size-1 are macro edit cards, and position size is the add
	 * card. With three macros, positions 0, 1 and 2 show macros and 3 shows the add card.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter{
		private Context ctx;

		public CoverFlowAdapter(Context ctx){
			super();
			this.ctx=ctx;
		}

		public int getCount() {
			// one extra item at the end for adding a new macro
			return macroInfos.size()+1;
		}

		public Object getItem(int position) {
			// The add card at the end has no macro.
			return position<macroInfos.size()?macroInfos.get(position):null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getCoverFlowItem(final int position, View reusableView, ViewGroup parent) {
			View addMacroView=reusableView;
			// The add card is inflated fresh on every call, and tapping its image opens the add
			// dialog.
			if(position>=macroInfos.size()){
				FancyCoverFlow.LayoutParams lp=new FancyCoverFlow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				addMacroView=LayoutInflater.from(getActivity()).inflate(R.layout.view_add_macro_info, null);
				addMacroView.setLayoutParams(lp);
				ImageView imageView=(ImageView)addMacroView.findViewById(R.id.imageView1);
				imageView.setOnTouchListener(new MyOnTouchListener(){

					@Override
					public void onClick() {
						showAddNewMacroInfo();
					}
				});
			}else{
				// A macro card inflates its layout only when there is no view to reuse, but
				// initializeMacroInfoView rebinds it on every call. Its touch listener returns
				// false, so touches are not consumed by the card itself.
				if (reusableView == null) {
					FancyCoverFlow.LayoutParams lp=new FancyCoverFlow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					addMacroView=LayoutInflater.from(getActivity()).inflate(R.layout.view_macro_info, null);
					addMacroView.setLayoutParams(lp);
					addMacroView.setOnTouchListener(new View.OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}

					});
				}
				initializeMacroInfoView(addMacroView,macroInfos.get(position),position);
			}
			return addMacroView;
		}
	}

	/**
	 * Asks for the new macro's name. AddMacroClickListener handles OK and rejects duplicates.
	 */
	private void showAddNewMacroInfo(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this.getActivity());
		LayoutInflater ll=LayoutInflater.from(this.getActivity());
		View layout=ll.inflate(R.layout.dialog_single_edit, null);
		final EditText nameEdit=(EditText)layout.findViewById(R.id.editText1);
		builder.setTitle("Add new macro");
		builder.setView(layout);
		builder.setPositiveButton("OK", 
				new AddMacroClickListener(this, nameEdit));
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * Callbacks the host activity must implement. The fragment calls them on drops and deletes,
	 * then sends the update to the server itself.
	 */
	public interface CallbackListener{
		void addMacroEventItem(RelativeLayout addView,MacroInfo macroInfo);
		void addMacroSceneSensorItem(MyGridViewAdapter mGridViewAdapter,MacroInfo macroInfo);
		void removeMacroSceneSensorItem(MyGridViewAdapter mGridViewAdapter,MacroInfo macroInfo,Sensor sensor);
	}



	/**
	 * Grid adapter for the sensors of one macro's scene. Each tile shows a status derived from its
	 * value, a tap edits that value in a popup, and a long press starts the drag that removes the
	 * tile. It keeps the list it was given until updateSensorList replaces it.
	 */
	public class MyGridViewAdapter extends BaseAdapter {
		private Context ctx;
		private List<SensorComps>sensorComps;
		/**
		 * Kept so the delete dialog's listener can pass this adapter, because inside an anonymous
		 * class this refers to the listener.
		 */
		private MyGridViewAdapter instance;
		private MacroInfo macroInfo;
		public MyGridViewAdapter(Context ctx,MacroInfo macroInfo){
			this.ctx=ctx;
			this.macroInfo=macroInfo;
			this.sensorComps=macroInfo.sceneInfo.sensorComps;
			this.instance=this;
		}

		public void updateSensorList(List<SensorComps>data){
			this.sensorComps=data;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// When the list is empty the count is 1, so position 0 equals the size and getView
			// shows the add tile. When sensors exist, the count equals the size and no add tile
			// appears.
			int count=sensorComps.size();

			if(sensorComps.size()==0){count=count+1;}

			return count;
		}

		@Override
		public Object getItem(int position) {
			return position<sensorComps.size()?sensorComps.get(position).sensor.getSensorView():null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(position==sensorComps.size()){
				// The add tile is an item_sensor view with its children removed and the add
				// background set.
				View addView=LayoutInflater.from(getActivity()).inflate(R.layout.item_sensor, null);
				RelativeLayout relative=(RelativeLayout)addView.findViewById(R.id.relativeLayout1);
				relative.removeAllViews();
				AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
				addView.setLayoutParams(params);
				relative.setBackgroundResource(R.drawable.bg_marco_add_device);
				return addView;
			}else{
				// Each sensor supplies its own view, which is returned as the tile, so convertView
				// is not used.
				final View view = sensorComps.get(position).sensor.getSensorView();

				final Channel channel =  sensorComps.get(position).sensor.getChannel();
				final TextView statusText = ((TextView) view.findViewById(R.id.textView2)); 

				// Status by kind: for Siren, value 0 is Mute in blue and any other value is Siren
				// n in red. Currtain shows the value as a percentage in white. Any other kind
				// shows Off in blue for 0 and On in red otherwise.
				if(channel.functype==Sensor.Siren){

					switch (sensorComps.get(position).value) {
					case 0:						
						statusText.setText("Mute");
						statusText.setTextColor(Color.BLUE);
						break;
					default:
						statusText.setText("Siren "+String.valueOf(sensorComps.get(position).value));
						statusText.setTextColor(Color.RED);
						break;
					}

				}
				else if(channel.functype==Sensor.Currtain){
					statusText.setText(String.valueOf(sensorComps.get(position).value)+"%");
					statusText.setTextColor(Color.WHITE);
				}
				else{

					if(sensorComps.get(position).value ==0){
						statusText.setText("Off");
						statusText.setTextColor(Color.BLUE);
					}
					else
					{
						statusText.setText("On");
						statusText.setTextColor(Color.RED);
					}
				}

				final Sensor.SensorView sensorView=(Sensor.SensorView)view;
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// When sensorView.isUnknowDevice() is false, a tap opens an editor popup
						// for the device kind; otherwise it only offers to delete the tile after
						// confirmation.
						if(!sensorView.isUnknowDevice()){
							if(channel.functype==Sensor.Siren){
								final MyChromeHelpPopup helpPopup = new MyChromeHelpPopup(getActivity(),"",R.layout.dialog_scene_switch_siren);
								View sirenView=helpPopup.getView();
								int[] RES_ID={
										R.id.icon1,
										R.id.icon2,
										R.id.icon3,
										R.id.icon4,
										R.id.icon5,
										R.id.icon6
								};
								int[] RES_DRAWABLE_W={
										R.drawable.ic_siren_1_white ,
										R.drawable.ic_siren_2_white,
										R.drawable.ic_siren_3_white,
										R.drawable.ic_siren_4_white,
										R.drawable.ic_siren_5_white,
										R.drawable.ic_siren_6_white
								};
								final int[] RES_DRAWABLE_R={
										R.drawable.ic_siren_1_red ,
										R.drawable.ic_siren_2_red,
										R.drawable.ic_siren_3_red,
										R.drawable.ic_siren_4_red,
										R.drawable.ic_siren_5_red,
										R.drawable.ic_siren_6_red
								};
								// The six siren icons map to values 1 to 6, and the icon matching
								// the current value is drawn red. Tapping the third icon (i = 2)
								// stores 3 and shows Siren 3.
								for(int i=0;i<RES_ID.length;i++){
									final int position_=i+1;
									int id=RES_ID[i];
									final ImageView imageView=(ImageView)sirenView.findViewById(id);
									if(sensorComps.get(position).value==(i+1)){
										imageView.setImageResource(RES_DRAWABLE_R[i]);
									}else{
										imageView.setImageResource(RES_DRAWABLE_W[i]);
									}
									imageView.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											sensorComps.get(position).value=position_;
											statusText.setText("Siren "+String.valueOf(sensorComps.get(position).value));
											statusText.setTextColor(Color.RED);
											NetworkManager.sendNewInfosToServer(getActivity());
											helpPopup.dismiss();
										}
									});
								}
								TextView mute=(TextView)sirenView.findViewById(R.id.mute);
								mute.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										// Mute stores 0.
										sensorComps.get(position).value=0;
										statusText.setText("Mute");
										statusText.setTextColor(Color.BLUE);
										NetworkManager.sendNewInfosToServer(getActivity());
										helpPopup.dismiss();
									}

								});

								helpPopup.show(view);
							}
							else if(channel.functype==Sensor.Currtain){
								final MyChromeHelpPopup helpPopup=new MyChromeHelpPopup(ctx,"",R.layout.dialog_choose_tirgger_sensor_value);
								View switchView=helpPopup.getView();

								NumberPicker numberPicker1=(NumberPicker)switchView.findViewById(R.id.numberPicker1);
								NumberPicker numberPicker2=(NumberPicker)switchView.findViewById(R.id.numberPicker2);

								Button ok=(Button)switchView.findViewById(R.id.ok);
								Button cancel=(Button)switchView.findViewById(R.id.cancel);

								// The Currtain picker covers 0 to 100 percent. Each change is
								// written to the sensor and sent at once, so OK and Cancel only
								// close the popup and a moved value stays.
								numberPicker1.setMinValue(0);
								numberPicker1.setMaxValue(100);
								numberPicker1.setFocusable(false);
								numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										sensorComps.get(position).value=newVal ;
										coverflowAdapter.notifyDataSetChanged();
										NetworkManager.sendNewInfosToServer(ctx);
									}

								});

								ok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										helpPopup.dismiss();
									}
								});
								cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										helpPopup.dismiss();
									}
								});

								// A single value needs only one picker.
								numberPicker2.setVisibility(View.GONE);

								helpPopup.show(view);

							}
							else{
								final MyChromeHelpPopup helpPopup = new MyChromeHelpPopup(getActivity(),"",R.layout.dialog_scene_switch);
								Switch sw=(Switch)helpPopup.getView().findViewById(R.id.switch1);

								// Any positive value shows the switch as on. Toggling stores 255
								// for on and 0 for off, and refreshes the status text to match.
								sw.setChecked(sensorComps.get(position).value >0);
								sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(CompoundButton buttonView,
											boolean isChecked) {
										sensorComps.get(position).value= isChecked?255:0;


										if(sensorComps.get(position).value ==0){
											statusText.setText("Off");
											statusText.setTextColor(Color.BLUE);
										}
										else{
											statusText.setText("On");
											statusText.setTextColor(Color.RED);
										}
										NetworkManager.sendNewInfosToServer(getActivity());
										helpPopup.dismiss();
									}
								});

								helpPopup.show(view);
							}
						}else{
							AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
							builder.setTitle("Confirm");
							builder.setMessage("Delete this device");
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									listener.removeMacroSceneSensorItem(instance,macroInfo,sensorComps.get(position).sensor);
									NetworkManager.sendNewInfosToServer(getActivity());
								}
							});
							builder.setNegativeButton("Cancel", null);
							builder.create().show();
						}
					}
				});

				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press draws the shadow and attaches a one-off drag listener to
						// the tile. When the drag starts, that listener records the dragged sensor
						// and sets isMacroSensorDragged.
						Sensor.showShadow(v);
						v.setOnDragListener(new View.OnDragListener(){
							@Override
							public boolean onDrag(View v, DragEvent event) {
								boolean dragEventConsumed = false;
								int dragAction = event.getAction();
								switch(dragAction){
								case DragEvent.ACTION_DRAG_STARTED:
									dragedSensor=sensorComps.get(position).sensor;
									isMacroSensorDragged=true;
									dragEventConsumed=true;
									break;
									// Notifies the listener that the drag shadow has entered the drop target
								case DragEvent.ACTION_DRAG_ENTERED:
									dragEventConsumed=true;
									break;
									// Notifies the listener that the drag shadow has exited the drop target
								case DragEvent.ACTION_DRAG_EXITED:
									dragEventConsumed=true;
									break;
									// Notifies the listener that the user has released the dragged view and it has dropped inside the listener's drop target 
								case DragEvent.ACTION_DROP:
									dragEventConsumed = true;
									break;
									// Notifies the listener that the drag shadow has moved within the drop target  
								case DragEvent.ACTION_DRAG_LOCATION:
									dragEventConsumed=true;
									break;
									// Notifies the listener that the drag and drop operation has concluded.  
								case DragEvent.ACTION_DRAG_ENDED:
									// When the drag ends, the listener removes itself and clears
									// the flag, so the discard target ignores drops until another
									// tile is long-pressed.
									v.setOnDragListener(null);
									isMacroSensorDragged=false;
									dragEventConsumed = true;
									break;
								}
								return dragEventConsumed;
							}
						});
						return true;
					}
				});

				return view;
			}
		}

		class ViewHolder{
			ImageView icon;
			TextView title;
			TextView status;
			RelativeLayout bg;
		}
	}

	/**
	 * Plays a macro's scene: sends each sensor's value to the device, one after another, on a
	 * background thread while a progress dialog is shown.
	 */
	class StartPlaySensorTask extends AsyncTask<List<SensorComps> , Void, String> {
		private ProgressHUD progressHUD;
		private List<SensorComps>sensorComps;

		@Override
		protected void onPreExecute() {
			progressHUD = ProgressHUD.show(getActivity(), "Play macro...", false, false, null);
			progressHUD.show();
		}

		@Override
		protected void onPostExecute(String result) {
			progressHUD.dismiss();
			// A non-null result is the last failure message, and any failure produces the same
			// toast.
			if(result!=null){
				Toast.makeText(getActivity(), R.string.toast_error_cant_connect, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(List<SensorComps>... params) {
			sensorComps=params[0];
			String failure=null;
			for(SensorComps sensorComp : sensorComps){
				// Each request is a GET to sdk.cgi at the address in NetworkManager.ip. Its json
				// parameter is the switch command that sendUrlEncode builds for this sensor's
				// device, channel and value.
				String url = "http://" + NetworkManager.ip +"/sdk.cgi";
				url += "?json="+NetworkManager.sendUrlEncode("switch", sensorComp.sensor.getDevice(), sensorComp.sensor.getChannel(), sensorComp.value);
				try {
					//Prepare connection
					HttpParams httpParameters = new BasicHttpParams();
					// Connect timeout is 20 s and read timeout is 30 s; the response body is read
					// and then dropped.
					int timeoutConnection = 20000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient client = new DefaultHttpClient(httpParameters);
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = client.execute(httpget);
					EntityUtils.toString(response.getEntity(), "UTF-8");
					try {
						// A 2 s pause follows each successful request, so three sensors take at
						// least 6 s. After a failure the loop goes on without the pause.
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					// Failures are logged and the loop goes on to the next sensor; the last one is
					// returned, so that onPostExecute tells the user.
					e.printStackTrace();
					failure=e.toString();
				} catch (IOException e) {
					e.printStackTrace();
					failure=e.toString();
				}

			}
			// Null when every request succeeded.
			return failure;
		}
	}
}
