/*
 * Runs the main screen of a home-automation pad. It reaches a gateway either through an IOTC
 * tunnel or by treating the login uid as the gateway IP, then handles every gateway reply from
 * local broadcasts in sensorReceiver. The requests run in a chain: getinterface, then getdevice
 * for each interface, then get_server_data plus an event loop that polls once a second from
 * currentSeq + 1. The first complete get_server_data builds the five tabbed pages and the cameras.
 * Static lists (interfaces, cameras, registered devices, target names) hold state shared with the
 * fragments and SensorObservable, and the activity answers the fragments' callbacks by copying the
 * sensor being dragged into rooms, scenes, macros and schedules.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDeviceDTO;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.fragment.BaseFragment;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SensorFragment;
import com.ralmevex.me.fragment.SettingFragment;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.util.IOTCTunnel;
import com.ralmevex.me.view.BreathView;
import com.ralmevex.me.view.SensorListView;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.P2PCam264.AppConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles gateway replies only while resumed, through sensorReceiver, and serves as the callback
 * target of the sensor list and of every page. The pages are fragments this activity creates
 * itself in initUI and hands to the pager by position.
 */
public class MainActivity extends BaseActivity implements SensorListView.CallbackListener,
		SensorFragment.CallbackListener,IPCamSensorFragment.CallbackListener,
		SettingFragment.CallbackListener,RoomFragment.CallbackListener,
		IOTCTunnel.CallbackListener, ScheduleFragment.CallbackListener,MacroFragment.CallbackListener,
		SceneFragment.CallbackListener{
	
	/**
	 * Action of the local broadcasts that sensorReceiver listens for; replies reach this activity
	 * only while the receiver is registered, between onResume and onPause.
	 */
	public static final String RECEIVE_TAG = "MainActivity";
	/**
	 * Interface uid sent with the first getinterface request, both on a direct connection and
	 * after the tunnel reports success.
	 */
	public static final int DEFAULT_UID = 0;
	/**
	 * Display size in pixels, filled once by getDeviceSize during onCreate and read statically
	 * elsewhere.
	 */
	public static int deviceWidth;
	public static int deviceHeight;
	/**
	 * Created anew in each onCreate and also stored in SensorObservable's own static field, so
	 * both names refer to the same object.
	 */
	public static SensorObservable sSensorObservable;
	public SensorListView sensorListView;
	public SceneFragment sceneFragment;
	public SensorFragment sensorFragment;
	public RoomFragment roomFragment;
	SettingFragment settingFragment;
	public  BreathView mBreathIndicator;
	/**
	 * Display names keyed by "interfaceUid.deviceUid.chid", for example "1.5.2". They are merged
	 * from get_server_data, and keys that no listed sensor produces are then removed.
	 */
	public static Map<String, String> targetNames = new HashMap<String,String>();
	/**
	 * dataUpdateTimeStamp comes from each event reply's send.dat_ts, and uiUpdateTimeStamp copies
	 * it after a full get_server_data. The two differ exactly when the gateway has reported data
	 * newer than what the pages show.
	 */
	private long uiUpdateTimeStamp, dataUpdateTimeStamp;
	/**
	 * Filled only by a getinterface reply, which clears it first; currentIface indexes into it, so
	 * each interfaces.get(currentIface) call needs at least one entry to be present.
	 */
	public static LinkedList<Interface> interfaces = new LinkedList<Interface>();
	/**
	 * Replaced as a whole by the registeredDevices array of each get_server_data reply that has
	 * one.
	 */
	public static List<RegisteredDevice> sRegisteredDevices = new LinkedList<RegisteredDevice>();
	/**
	 * Rebuilt by composeAndStartCarmera when the cameras string changes, and appended by the
	 * add-camera dialog while it holds fewer than four entries.
	 */
	public static LinkedList<CameraDevice> sCameraDevices = new LinkedList<CameraDevice>();
    private int mCurrentPage;
    
    /**
     * Set at the end of the first complete get_server_data. Until then the setting button does
     * nothing, and the pages and tabs are built again by the next such reply.
     */
    private boolean mIsInitialized;  
    /**
     * True between onPause and onResume; the one-second poll timers check it before sending.
     */
    private boolean isPaused;
    /**
     * Set when a getevent timer fired while paused and so sent nothing; onResume then sends that
     * poll itself, since no other code path restarts the loop.
     */
    private boolean mEventPollSkipped;
    /**
     * True while a gesture is in progress, that is after any event but ACTION_UP or ACTION_CANCEL;
     * during that time a getdevice reply does not rebuild the sensor tiles.
     */
    private boolean mIsFingerDown;
    
    /**
     * While true, any onPause kills the process. The QR scan button sets it false so that leaving
     * for the scanner keeps the app running, and onActivityResult sets it back.
     */
    public boolean mShouldFinish = true;
    /**
     * Cameras string of the last composeAndStartCarmera; a later get_server_data rebuilds the
     * cameras only if its string differs from this one by even one character.
     */
    private String mCameraRawCache = "";
    /**
     * Uid field of the add-camera dialog; null until that dialog is first shown, after which QR
     * and LAN search results are written into it.
     */
    private EditText uidInput;
    
    /**
     * Tab icon ids in page order, indexed like ICON_RES_P and the ViewPagerAdapter positions. The
     * grandparent view of each icon is the tab that takes clicks and drags and gets the highlight.
     */
    private final int[] ICON_ID = { R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule };
    /**
     * Highlight background of each tab when it is selected, in the same order as ICON_ID.
     */
    private final int[] ICON_RES_P = { R.drawable.button_fuction_blue,
            R.drawable.button_fuction_blue, 
            R.drawable.button_fuction_pink,
            R.drawable.button_fuction_green,
            R.drawable.button_fuction_orange };	
    
    /**
     * Filled by initMainFragmentAndTabs; setCurrentPagerItem reads every entry, so it must not run
     * before that.
     */
    private ImageView[] icons = new ImageView[ICON_ID.length];
    /**
     * Sequence number of the newest event handled. It is zero until the first event reply, and
     * each poll asks for events from currentSeq + 1.
     */
    public int currentSeq;
    /**
     * Index into interfaces of the gateway interface in use; reset to 0 by each getinterface reply
     * that lists at least one interface.
     */
    private int currentIface = 0;
    
    /**
     * While true, each getdevice reply schedules another getdevice a second later; startGetDevice
     * and stopGetDevice switch it.
     */
    private boolean repeatGetDevice = false;
    
    private ViewPager viewPager;
    
    private MacroFragment macroFragment;
    private ScheduleFragment scheduleFragment;
    
    /**
     * Tunnel to the gateway, created in onCreate when the login uid needs one and created again by
     * reconnectGateway.
     */
    private IOTCTunnel p2pTunnel;
    
    /**
     * The include or exclude dialog while it is open; the event loop dismisses it when a device is
     * found or removed.
     */
    private AlertDialog mAlertDialog;
    /**
     * Configuring dialog shown after a device is found during include; the IncludedIntoNetwork
     * event or the dialog's own two-minute timer closes it.
     */
    private AlertDialog mLearningDialog;
    
    /**
     * Set by the first getevent reply other than "200". Until then each getdevice reply also
     * requests server data and starts an event poll from sequence 0.
     */
    private boolean mIsGetDeviceLoopStart = false;
    
    // Told when a device has joined or left, from the include and exclude dialogs of the sensor
    // list's option menu.
    private OnDeviceIncluded mOnDeviceIncluded;
    private OnDeviceExcluded mOnDeviceExcluded;
    
    /**
     * A QR result is written to every place that may be waiting for one: this activity's
     * add-camera dialog, the sensor list's add-camera dialog when it is showing, and the setting
     * fragment. Successful results for requests 291 and 294 go to the room fragment's image
     * chooser. mShouldFinish is restored last, so the next pause ends the process again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("debug", "requestCode : " + requestCode);
        IntentResult qrresult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        // uidInput is assigned only once the add-camera dialog has been built; a scan from the
        // settings' gateway dialog goes to setQRcodeResult.
        if (resultCode == Activity.RESULT_OK && qrresult != null) {
            String contents = qrresult.getContents();
            if (uidInput != null) uidInput.setText(contents);
            // or to the add-camera form of the sensor page, when that one is open
            if (sensorListView.addCamDialog != null && sensorListView.addCamDialog.isShowing()) sensorListView.uidInput.setText(contents);
            settingFragment.setQRcodeResult(contents);
        }
        if ( resultCode == Activity.RESULT_OK &&
        		(requestCode == 291 || requestCode == 294)) {
        	roomFragment.imageChooserManager.submit(requestCode, intent);
        }
        mShouldFinish = true;
    }
	
	/**
	 * An open back-stack entry, such as a sensor detail, is popped first. With nothing stacked,
	 * the room page passes the key to the superclass, and every other page finishes the activity,
	 * as does a screen whose pager is not built yet.
	 */
	@Override
	public void onBackPressed() {
		
		int count = this.getFragmentManager().getBackStackEntryCount(); 
        Log.d("kkk", "count = " + count);
		if( count != 0) {
		    this.getFragmentManager().popBackStack();	
		}else {
		    
		    // viewPager stays null until the first get_server_data has built the tabs.
		    if( viewPager == null) {
		        this.finish();
		    }else {
		        
            int currentItem = this.viewPager.getCurrentItem();
            switch( currentItem ){
                case ViewPagerAdapter.SENSOR: {
                        this.finish();
                    }
                    break;
                    
                case ViewPagerAdapter.ROOM: {
                        super.onBackPressed();
                    }
                    break;
                    
                case ViewPagerAdapter.SCENE: {
                        this.finish();
                    }
                    break;
                    
                case ViewPagerAdapter.SCHEDULE: {
                        this.finish();
                    }
                    break;
                    
                default: {
                        this.finish();
                    }
                    break;
                }		        
		        
		    }
		}	       

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages and the sensor details are fragments this activity builds and holds itself,
		// and a detail gets its sensor through a setter: when the system builds the activity anew
		// (a rotation, a restart of the process), none is restored, and all are built again here.
		super.onCreate(null);
		
		setContentView(R.layout.phone_fragment_main);
		initSettingButton(this);
		mBreathIndicator = (BreathView) findViewById(R.id.breath_view);
		// The new SensorObservable is published to both static fields before any reply can arrive,
		// because the receiver's handlers call it.
		SensorObservable.sSensorObservable = sSensorObservable = new SensorObservable(this);
		AppConfig.ConfigMars();		
		// The IOTC and AV modules are shut down first, and the AV module is started again before
		// either connection path uses them.
		IOTCAPIs.IOTC_DeInitialize();
		AVAPIs.avDeInitialize();
		AVAPIs.avInitialize(64);
		
		// The extras "uid" and "password" come from the login screen; the password is kept in
		// NetworkManager, and the reset dialog later checks against it.
		Bundle b = getIntent().getExtras();
		
		String uid = b.getString("uid");
		String password = b.getString("password");
	    NetworkManager.password = password;
	    LocalStorageManager.setUsingTunnel(this, GatewayManager.isUsingTunnel(uid));
		// On the tunnel path the gateway is reached through IOTCTunnel with user "admin", and the
		// first getinterface is sent only from successConnected. On the direct path the uid is
		// stored as the gateway IP and getinterface is sent at once.
		if(GatewayManager.isUsingTunnel(uid)){
		    try {
                GatewayManager.IS_USE_TUNNEL = true;
                GatewayManager.UID = uid;
                LocalStorageManager.setGatewayUID(this, uid);
                LocalStorageManager.setGatewayPassword(this, password);
                p2pTunnel = new IOTCTunnel((IOTCTunnel.CallbackListener) this, "admin", password, uid);
                p2pTunnel.startTunnel(this);
                
            } catch (IOException e) {
                e.printStackTrace();
            }		    
		}else{
            // Picks a local UDP port from 10000 to 19999 from the clock: a time ending in ...3456
            // ms gives 3456 + 10000 = 13456.
            int UDPPort = (int) (System.currentTimeMillis() % 10000 + 10000);
            IOTCAPIs.IOTC_Initialize2(UDPPort);
            NetworkManager.ip = uid;
            LocalStorageManager.setGatewayIP(this, uid);
            GatewayManager.UID = uid;
            NetworkManager.getInterface(this, DEFAULT_UID);
		}
		// initUI only creates the fragment objects; the pager and tabs wait for the first
		// get_server_data.
		getDeviceSize();
		initUI();
	}

	@Override
	public void onDestroy() {
	    if(NetworkManager.ip.contains("127.0.0.1")) {
	        p2pTunnel.stop();
	    }
		super.onDestroy();
	}
	/**
	 * The receiver is unregistered first, so gateway replies broadcast while paused are not
	 * handled, and the event and device timers see isPaused and stop polling. When mShouldFinish
	 * is true the process is killed before super.onPause runs, so any pause not preceded by
	 * clearing that flag ends the app.
	 */
	@Override
    public void onPause() {
	    unregisterBroadcast();
	    isPaused = true;
	    if (mShouldFinish) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
	    super.onPause();
	}
	/**
	 * Registers the receiver again, restarts the event loop if a poll was skipped while paused,
	 * and starts the P2P thread of each camera.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		registerBroadcast();
		// A poll skipped while paused ended the event loop: start it again.
		if(mEventPollSkipped){
			mEventPollSkipped = false;
			// Asks for events from currentSeq + 1, so events numbered after the last one handled
			// are requested again after the pause.
			NetworkManager.getEvent(this, interfaces.get(currentIface).uid, currentSeq + 1);
		}

		if(sCameraDevices != null) {
		    for(CameraDevice camera : sCameraDevices) {
		        camera.startP2PCameraInThread();
		    }	        
		}

	}
	
	/**
	 * Throws if no interface has been loaded yet, or if a new getinterface reply left the list
	 * empty.
	 */
	public Interface getInterface() {				
		return interfaces.get(this.currentIface);
	}

	/**
	 * True when an event reply has brought a send.dat_ts different from the one the pages were
	 * last filled with; onPageSelected then asks for server data.
	 */
	public boolean doesUiNeedUpdate() {
		return this.uiUpdateTimeStamp != this.dataUpdateTimeStamp;
	}
	
	/**
	 * Dispatches on the "cmd" extra. Each reply carries the raw "response" text and the interface
	 * "uid"; some commands add more extras, such as "seq" for getdevice and "action", "chid" and
	 * "val" for switch.
	 */
	private BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
	        final String response = bundle.getString("response");
	        String cmd = bundle.getString("cmd");
	        final int uid = bundle.getInt("uid");
	        // Event loop: each reply schedules the next poll one second later, so one poll is
	        // outstanding at a time as long as every request gets a reply.
	        if(cmd.equals("jsongetevent")){
	            // A response of exactly "200" carries no events: the indicator stops and the next
	            // poll asks again with the unchanged currentSeq.
	            if(response.equals(String.valueOf(200))){
	                mBreathIndicator.stopBreathDevice();
	                new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            if(!isPaused){                                
                                NetworkManager.getEvent(MainActivity.this, interfaces.get(currentIface).uid, currentSeq + 1);
                            }else{
                                mEventPollSkipped = true;
                            }
                        }
                    }.start();
	            }else{	                	                
	                // Any other response is read as an event log. The first one marks the loop as
	                // started, so getdevice replies stop starting new polls.
	                mIsGetDeviceLoopStart = true;
	                mBreathIndicator.startBreathDevice();
	                LinkedList<Event> tempEvents = fromResponseGetEvents(response);
	                for (Event e : tempEvents) {
	                    // Only events newer than currentSeq are shown and logged. currentSeq
	                    // changes only after this loop, so during the first reply it stays 0 for
	                    // every event, and the RemovedFromNetwork and IncludedIntoNetwork branches
	                    // below are skipped for all of them.
	                    if( e.getSeq() > currentSeq ) {
	                        sSensorObservable.showEventOnSensorFragmentAndWriteEventToLogger(MainActivity.this, e, 0);
	                        // FoundOneDevice acts only while the include dialog is open: it closes
	                        // that dialog, sends abort and save, and opens the configuring dialog
	                        // with a 120-second countdown.
	                        if( e.getCode() == Event.FoundOneDevice && mAlertDialog != null) {
	                            mAlertDialog.dismiss();
	                            mAlertDialog = null;	                            
	                            NetworkManager.doAbort(context, uid);
	                            NetworkManager.doSave(context,uid);
	                            
	                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	                            View view = LayoutInflater.from(MainActivity.this).inflate(
	                                    R.layout.loading_indicator, null);
	                            builder.setMessage(R.string.dialog_msg_configuring);
	                            final TextView countdownText = (TextView) view
	                                    .findViewById(R.id.countdown_text);
	                            builder.setView(view);
	                            
                                mLearningDialog = builder.show();
	                            // Shows the seconds left, counting down from 120, once a second,
	                            // and closes the dialog at the end unless IncludedIntoNetwork has
	                            // closed it first.
	                            new CountDownTimer(120000,1000){

                                    @Override
                                    public void onFinish() {
                                        if(mLearningDialog != null && mLearningDialog.isShowing()) {
                                            mLearningDialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                                        
                                    }
	                                
	                            }.start();
	                            
	                            
	                        } else if( currentSeq != 0 && e.getCode() == Event.RemovedFromNetwork ){
	                            // RemovedFromNetwork closes the exclude dialog, tells the listener
	                            // set by setOnDeviceExcluded, ends the exclude mode with abort and
	                            // save, and fetches the device list again.
	                            if( mAlertDialog != null && mAlertDialog.isShowing()) {
	                                mAlertDialog.dismiss();
	                                mAlertDialog = null;   	                                
	                            }
	                            if( mOnDeviceExcluded != null) {
	                                mOnDeviceExcluded.onExcluded();
	                            }
	                            
	                            NetworkManager.doAbort(context, uid);
	                            NetworkManager.doSave(context, uid);
	                            
	                            NetworkManager.getDevice(MainActivity.this, interfaces.get(currentIface).uid);
	                            
	                        }else if( currentSeq != 0 && e.getCode() == Event.IncludedIntoNetwork ){
	                            // IncludedIntoNetwork ends the configuring step: the dialog
	                            // closes, a toast and the include listener report it, and the
	                            // device list is fetched again.
	                            if( mLearningDialog != null && mLearningDialog.isShowing()) {
                                    mLearningDialog.dismiss(); 	                                
	                            }
	                            Toast.makeText(MainActivity.this, getString(R.string.sensor_include), Toast.LENGTH_LONG).show();
	                            if( mOnDeviceIncluded != null) {
	                                mOnDeviceIncluded.onIncluded();
	                            }
	                            
	                            NetworkManager.getDevice(MainActivity.this, interfaces.get(currentIface).uid);
	                            
                            }                   
	                    }
                    }
	                
	                // currentSeq takes the sequence number of the last event in the array. For
	                // events 42 to 45 it becomes 45 and the next poll asks from 46; an empty or
	                // unparsable log leaves it unchanged.
	                if( !tempEvents.isEmpty()) {
	                    currentSeq = tempEvents.getLast().getSeq();
	                }
	                
	                
	                // The same one-second re-poll as for a "200" reply, skipped and flagged while
	                // paused.
	                new CountDownTimer(1000, 1000) {
                           @Override
                           public void onTick(long millisUntilFinished) {
                           }
                           @Override
                           public void onFinish() {
                               if(!isPaused){
                                   NetworkManager.getEvent(MainActivity.this, interfaces.get(currentIface).uid, currentSeq + 1);
                               }else{
                                   mEventPollSkipped = true;
                               }
                           }
                       }.start();
	            }
	        }else if(cmd.equals("getdevice")){
	            // A seq of -1000 takes the second branch, which merges each listed device into the
	            // existing sensors instead of rebuilding the device list of the interface.
	            int seq = bundle.getInt("seq");
	            if( seq != -1000){	                
	                Interface i = null;
	                // Finds the interface whose uid matches the reply's; its device list is then
	                // cleared and filled from the "device" array in the order given.
	                for (Interface tempInterface : interfaces) {	                    
	                    if( tempInterface.uid == uid) {
	                        i = tempInterface;
	                        break;
	                    }
	                }                
	                try {
	                    JSONObject jsonObject;	                
	                    jsonObject = new JSONObject(response);
	                    JSONArray devicesJsonArray = jsonObject.getJSONArray("device");
	                    final int devicesArraySize = devicesJsonArray.length();
	                    i.devices.clear();
	                    for (int j = 0 ; j < devicesArraySize; j++) {
	                        JSONObject tempJsonObject = devicesJsonArray.getJSONObject(j);
	                        Device de = new Device(tempJsonObject);
	                        i.devices.add(de);
	                    }
	                    // A reply already on its way when a detail opened leaves the sensors as they
	                    // are: the detail's sensor stays the one that gets the events. So does a reply
	                    // while a finger is down, which would take the tile from under it.
	                    if(!sensorFragment.isShowingDetail() && !mIsFingerDown) {
	                        sensorListView.updateSensors( MainActivity.this, interfaces);
	                        // the new tiles show their room marks, as after get_server_data
	                        showRoomIcons();
	                    }
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	                // Until the event loop has started, each getdevice reply requests server data
	                // and a poll from sequence 0. With several interfaces, each of their replies
	                // does so.
	                if(!mIsGetDeviceLoopStart) {
	                    NetworkManager.getServerData(MainActivity.this);
	                    NetworkManager.getEvent(MainActivity.this, i.uid, 0);
	                }	 
	                
	                
	                // Polls devices again once a second only while repeatGetDevice is set and the
	                // activity is not paused; otherwise the chain ends here, and only
	                // startGetDevice begins it again.
	                new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            if(!isPaused && repeatGetDevice){
                                NetworkManager.getDevice(MainActivity.this, interfaces.get(currentIface).uid);  
                             }
                        }
                    }.start();	                
	            }else{	                
	                try {
                        JSONObject jsonObject;
                      
                        jsonObject = new JSONObject(response);
                        JSONArray devicesJsonArray = jsonObject.getJSONArray("device");
                        final int devicesArraySize = devicesJsonArray.length();
                        for (int j = 0 ; j < devicesArraySize; j++) {
                            JSONObject tempJsonObject = devicesJsonArray.getJSONObject(j);
                            Device tempDevice = new Device(tempJsonObject);
                            // Each device is applied both to the sensor list and to the sensors of
                            // every room, because rooms hold their own Sensor copies.
                            Sensor.updateSensorListAndRoomDeviceInfo(MainActivity.this, tempDevice, sensorListView.getSensors());
                            for(RoomInfo roomInfo : RoomFragment.getRoomInfos()) {
                                Sensor.updateSensorListAndRoomDeviceInfo(MainActivity.this, tempDevice, roomInfo.sensors);
                            }
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                     
	            }	           
	            
	        }else if(cmd.equals("abort")) {
	            try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject control = jsonObj.getJSONObject("control");
                    switch( control.getInt("respcode")) {
                    case 100: 
                        break;
                    }
	            } catch (JSONException e) {
                    e.printStackTrace();
                }	            
	        }else if(cmd.equals("switch")){
	            String action = bundle.getString("action");
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject control = jsonObj.getJSONObject("control");
                    // On respcode 100 the broadcast's action decides what changes on screen; any
                    // other respcode shows the gateway's respmsg. The val and chid values come
                    // from the broadcast extras, not from the JSON.
                    switch( control.getInt("respcode")) {
                        case 100: {
                                if(action.equalsIgnoreCase("Change PIR Value")){
                                    // The new PIR value is shown on the sensor list and saved
                                    // through LocalStorageManager.
                                    int pirValue = bundle.getInt("val");
                                    sensorListView.setPirValue(pirValue);
                                    LocalStorageManager.setPIRValue(MainActivity.this, pirValue);
                                }else if(action.equalsIgnoreCase("Plug on") || action.equalsIgnoreCase("Plug off")){
                                
                                }else if( action.equalsIgnoreCase("Change Currtain Value")){
                                    
                                    sSensorObservable.changeCurrtainerValue(bundle.getInt("uid"), bundle.getInt("chid"), bundle.getInt("val"));
                                }else if( action.equalsIgnoreCase("Change Dimmer Value")){
                                    sSensorObservable.changeDimmerValue(bundle.getInt("uid"), bundle.getInt("chid"), bundle.getInt("val"));
                                }                            
                            }
                            break;
                        default: {
                                Toast.makeText(MainActivity.this, control.getString("respmsg"), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }else if(cmd.equals("include")){
	            try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject control = jsonObj.getJSONObject("control");
                    // A respcode of 100 leaves the include dialog open; the device itself is
                    // reported later through the event loop's FoundOneDevice and
                    // IncludedIntoNetwork events. Other codes show respmsg.
                    switch( control.getInt("respcode")) {
                        case 100: {
                                
                            }
                            break;
                        default: {
                                Toast.makeText(MainActivity.this, control.getString("respmsg"), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }else if(cmd.equals("exclude")){
	            try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject control = jsonObj.getJSONObject("control");
                    // As for include: a respcode of 100 waits for RemovedFromNetwork in the event
                    // log, and any other code shows respmsg.
                    switch( control.getInt("respcode")) {
                        case 100: {
                               
                            }
                            break;
                        default: {
                                Toast.makeText(MainActivity.this, control.getString("respmsg"), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }else if(cmd.equals("getinterface")) {
	            // The list is emptied before parsing, so after a reply with no interfaces, or with
	            // a code other than 100, it stays empty and getInterface() throws.
	            interfaces.clear();
                try {
                    JSONObject jsonObj;                
                    jsonObj = new JSONObject(response);
                    JSONObject control = jsonObj.getJSONObject("control");
                    
                    JSONArray tempJsonArray = jsonObj.getJSONArray("iface");
                    switch( control.getInt("respcode")) {
                        case 100:{	                               
                                int ifaceQuantity = tempJsonArray.length();                
                                if( ifaceQuantity > 0) {
                                    // Each interface is stored and its devices are requested at
                                    // once; the getdevice replies then start the server-data and
                                    // event requests.
                                    for (int k = 0; k < ifaceQuantity; k++) {
                                        JSONObject jsonObjectInterface = tempJsonArray.getJSONObject(k);
                                        Interface tempInterface = new Interface(jsonObjectInterface);                                   
                                        interfaces.add(tempInterface);
                                        NetworkManager.getDevice(MainActivity.this, tempInterface.uid);
                                        Log.d("trace", "currentSeq = " + currentSeq);
                                    }
                                    currentIface = 0;
                                }                           
                            }
                            break;
                        default: {
                                Toast.makeText(MainActivity.this, control.getString("respmsg"), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                    
                }catch (JSONException e) {
                    // A reply that is not the expected JSON counts as a failed login: the activity
                    // finishes and the login screen opens with a message.
                    finish();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    Toast.makeText(MainActivity.this, "Cannot connect to gateway, please check your username/password", Toast.LENGTH_LONG).show();
                }	
	        }else if(cmd.equals("get_gateway_version")) {
	            // The setting fragment reloads its stored values only while it is attached.
	            if(settingFragment.isAdded()) {
	                settingFragment.readDataFromLocalStorage(MainActivity.this);
	            }	            
	        }else if(cmd.equals("getAlarmData")) {
	            // The alarm object replaces SceneFragment.alarmInfo. The scene page shows it as
	            // enabled only when enabled equals 1, and is updated only once the pages exist.
	            try {
                    JSONObject jsonObject = new JSONObject(response);
                    if( jsonObject.has("alarm")) {
                        AlarmInfo info = new Gson().fromJson(jsonObject.getJSONObject("alarm").toString(), AlarmInfo.class);
                        SceneFragment.alarmInfo = info;
                        if( mIsInitialized) {
                            boolean isEnabled = false;
                            if( SceneFragment.alarmInfo.enabled == 1) {
                                isEnabled = true;
                            }
                            sceneFragment.updateAlarmUI(isEnabled);
                        }
                    }                
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }else if(cmd.equals("get_server_data")){
	            // Applies the server data in a fixed order: registered devices, alarm, one-time
	            // page setup, cameras, names, rooms, scenes, macros, schedules. Macros are read
	            // before schedules because the schedule parser takes the macro list.
	            try {
	                JSONObject jsonObject = new JSONObject(response);
	                if( jsonObject.has("registeredDevices")) {	                    
	                    sRegisteredDevices = new Gson().fromJson(jsonObject.getJSONArray("registeredDevices").toString(), 
                                new TypeToken<LinkedList<RegisteredDevice>>() {}.getType());
	                }
	                
	                if( jsonObject.has("alarm")) {
	                    AlarmInfo info = new Gson().fromJson(jsonObject.getJSONObject("alarm").toString(), AlarmInfo.class);
	                    SceneFragment.alarmInfo = info;
	                    if( mIsInitialized) {
	                        sceneFragment.updateSceneFragment();
	                    }
	                }
	                
	                // The first reply builds the tabs and pager, and the rest of this reply is
	                // then applied to the pages just attached.
	                if(!mIsInitialized) {
	                    initMainFragmentAndTabs();
	                }
	                
	                // On the first reply the cameras are built outright. Later, a different
	                // cameras string stops every running camera thread before the rebuild, and an
	                // identical string leaves them running.
	                if( jsonObject.has("cameras")) {
	                    String cameraRaw = jsonObject.getString("cameras");
	                    Log.d("trace", "cameras = " + cameraRaw);	                    
                        if(!mIsInitialized) {
                            composeAndStartCarmera(cameraRaw);
                        }else {
                            if( !mCameraRawCache.equals(cameraRaw)) {
                                for( CameraDevice cameraDevice : sCameraDevices) {
                                    cameraDevice.stopP2PCameraInThread(false);
                                }
                                composeAndStartCarmera(cameraRaw);                  
                            }
                        }
	                }
	                
	                // Each name in the reply is added or overwritten, and the sensor names are
	                // refreshed after each one.
	                if( jsonObject.has("targetNames")) {
	                   try{
	                        JSONObject tempJsonObject = jsonObject.getJSONObject("targetNames");
	                        Iterator<?> ite = tempJsonObject.keys();
                            while( ite.hasNext()) {
                                try{
                                    String key = ite.next().toString();
                                    String value = tempJsonObject.getString(key);
                                    targetNames.put(key, value);
                                    sSensorObservable.changeAllSensorName();
                                }catch(JSONException e){
                                    
                                }
                            }                        
                            // drop names whose sensor is no longer listed
                            Iterator<Map.Entry<String, String>> iter = targetNames.entrySet().iterator();
                            // A name is kept only if some sensor on the list builds the same
                            // "interface.device.channel" key; with an empty sensor list every name
                            // is removed.
                            while( iter.hasNext()) {
                                boolean needRemoved = true;
                                Map.Entry<String, String> targetName = iter.next();
                                for( Sensor sensor : sensorListView.getSensors()) {
                                    String key = sensor.getInterface().uid+"."+sensor.getDevice().uid+"."+sensor.getChannel().chid;
                                    if( key.equals(targetName.getKey())) {
                                        needRemoved = false;
                                        break;
                                    }
                                }
                                if(needRemoved) {
                                    iter.remove();
                                }
                            }
	                    }catch(JSONException e) {
	                        e.printStackTrace();
	                    }
	                }
	                
	                
	                // Rooms are replaced, and the room marks on the sensor tiles are redrawn from
	                // them.
	                if( jsonObject.has("rooms")) {
                           LinkedList<RoomInfo> roomInfos = NetworkManager.targetStringToRoomInfos(MainActivity.this, jsonObject.getJSONArray("rooms"));
                           roomFragment.updateRoomInfos(roomInfos);
                           showRoomIcons();
                    }
	                
	                if( jsonObject.has("scenes")) {
	                    LinkedList<SceneInfo> sceneInfos = NetworkManager.targetStringToSenceInfos(MainActivity.this, jsonObject.getJSONArray("scenes"));
	                    sceneFragment.updateSceneInfos(sceneInfos);
                    }	                
                    
                    // An empty list by default, so the schedule parser always gets one, even when
                    // the reply has no macros.
                    LinkedList<MacroInfo> macroInfos = new LinkedList<MacroInfo>();
                    if( jsonObject.has("macros")) {
                        macroInfos = NetworkManager.targetStringToMacroInfos(MainActivity.this, jsonObject.getJSONArray("macros"));
                        macroFragment.updateMacroInfos(macroInfos);
                    }
                    
                    if( jsonObject.has("schedules")) {
                        LinkedList<ScheduleInfo> scheduleInfos = NetworkManager.targetStringToSchedules(MainActivity.this, jsonObject.getJSONArray("schedules"), macroInfos);
                        scheduleFragment.updateScheduleInfos(scheduleInfos);
                    }
                    
                    // GCM registration and the initialized flag come last, so a JSON error earlier
                    // in the first reply leaves the whole setup to be repeated by the next reply.
                    if(!mIsInitialized) {                            
                        registerGCM();
                        mIsInitialized = true;
                    }
                    
	               
	                // Marks the pages as current up to the last event timestamp seen, so
	                // doesUiNeedUpdate returns false until a newer send.dat_ts arrives.
	                uiUpdateTimeStamp = dataUpdateTimeStamp;

	            }catch(JSONException exe){
                    Log.e("debug", "JSONException : " + exe.getMessage());
	            }
	        }else if( cmd.equals("check_firmware_update")) {
	            Log.d("trace2", response);
	            // A response starting with "1" opens the new-firmware dialog; any other response
	            // shows the toast saying no update is needed.
	            if( response.startsWith("1")) {
                    showUpdateFirmwareDialog();
	            }else {
	                showNoUpdateFirmwareToast();
	            }
	        }else if( cmd.equals("update_firmware")) {
	            // Once the update request returns, status polling starts.
	            NetworkManager.getFirmwareUpdateStatus(MainActivity.this);
	        }else if( cmd.equals("check_firmware_update_status")) {
	            // The status is the text before the last "<br>". Empty text shows success. Text
	            // containing "Can't" is shown up to the first "<" and polling stops. Any other
	            // text is shown and polled again after a second: "Writing 40%<br>" shows "Writing
	            // 40%".
	            String status = response.substring(0, response.lastIndexOf("<br>"));
	            if(status.length() == 0) {
	                Toast.makeText(MainActivity.this, R.string.success_update_firmware, Toast.LENGTH_SHORT).show();
	            }else if( status.contains("Can't")){
	                Toast.makeText(MainActivity.this, response.substring(0, response.indexOf("<")), Toast.LENGTH_SHORT).show();
	            }else {
	                Toast.makeText(MainActivity.this, status, Toast.LENGTH_SHORT).show();
	                new Handler().postDelayed(new Runnable(){
	                    public void run(){	                   
	                        NetworkManager.getFirmwareUpdateStatus(MainActivity.this);
	                    }
	                }, 1000);
	            }
	        }
	    }

	};

	
	/** Marks the tile of each sensor that is in a room. */
	private void showRoomIcons() {
	    for (RoomInfo roomInfo : RoomFragment.getRoomInfos()) {
	        for (Sensor sensor : roomInfo.sensors) {
	            sSensorObservable.showRoomIcon(this, sensor);
	        }
	    }
	}
	
	/**
	 * Records the finger state for every touch before normal dispatch; ACTION_DOWN and ACTION_MOVE
	 * leave it true, and it goes false only when the gesture ends or is cancelled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    mIsFingerDown = ev.getActionMasked() != MotionEvent.ACTION_UP && ev.getActionMasked() != MotionEvent.ACTION_CANCEL;
	    return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Starts the one-second getdevice chain with an immediate request; each reply schedules the
	 * next one while repeatGetDevice stays true.
	 */
	@Override
	public void startGetDevice() {
	    repeatGetDevice = true;
	    NetworkManager.getDevice(this, interfaces.get(currentIface).uid);
	}
	/**
	 * Clearing the flag ends the chain at the next reply's timer; a request already sent is still
	 * handled when its reply comes.
	 */
	@Override
	public void stopGetDevice() {
	    repeatGetDevice = false;
	}
	
	/**
	 * Opens the detail of a sensor inside the sensor page; while it is showing, getdevice replies
	 * leave the sensor tiles unchanged.
	 */
	@Override
	public void showSensorDetailFragment(BasicSensorFragment fragment) {
		sensorFragment.showSensorDetailFragment(fragment);
		
	}

	@Override
	public void showFirstFragment() {
	}
	
	/**
	 * Pushes the current camera list to both views that show cameras, the sensor list and the
	 * scene page's pager.
	 */
	public void updateCamera() {
		sensorListView.updateCameras(sCameraDevices);
		sceneFragment.updateCameraPager(sCameraDevices);
	}
	
	/**
	 * Holds one listener, run when an IncludedIntoNetwork event arrives; a new call replaces the
	 * old one.
	 */
	public void setOnDeviceAdded(OnDeviceIncluded listener) {
		mOnDeviceIncluded = listener;
	}
	
	/**
	 * Holds one listener, run when a RemovedFromNetwork event arrives; a new call replaces the old
	 * one.
	 */
	public void setOnDeviceExcluded(OnDeviceExcluded listener) {
		mOnDeviceExcluded = listener;
	}
	
	/**
	 * Removes the first camera with the same uid, redraws the sensor list and the scene pager from
	 * the shorter list, and closes the sensor detail by passing null.
	 */
	@Override
	public void removeCamera(CameraDevice cameraDevice) {
		for(int i=0; i < sCameraDevices.size(); ++i) {
			if(sCameraDevices.get(i).uid.equals(cameraDevice.uid)) {
				sCameraDevices.remove(i);
				break;
			}
		}
		sensorListView.removeCamera(sCameraDevices);
		sceneFragment.updateCameraPager(sCameraDevices);
		sensorFragment.showSensorDetailFragment(null);		
	}
	/**
	 * Clears the sensor tiles, then reconnects in the stored mode. In tunnel mode a running tunnel
	 * is stopped and a new one started five seconds later, or started at once if none is running.
	 * Without a tunnel, the stored gateway IP is restored and getinterface is sent directly.
	 */
	@Override
	public void reconnectGateway() {
	    sensorListView.updateSensors(this, null);
	    if(LocalStorageManager.getUsingTunnel(this)) {
	        if(NetworkManager.ip.contains("127.0.0.1")) {	            
	            p2pTunnel.stop();	            
	            // Starts the tunnel again after five seconds with the stored username, password
	            // and uid; successConnected then sends getinterface.
	            new CountDownTimer(5000, 1000){

                    @Override
                    public void onTick(long arg0) {
                        
                    }

                    @Override
                    public void onFinish() {
                        
                        try {
                            p2pTunnel = new IOTCTunnel((IOTCTunnel.CallbackListener) MainActivity.this, LocalStorageManager.getGatewayUsername(MainActivity.this), 
                                    LocalStorageManager.getGatewayPassword(MainActivity.this), 
                                    LocalStorageManager.getGatewayUID(MainActivity.this));
                            p2pTunnel.startTunnel(MainActivity.this);
                        } catch (IOException e) {
                           
                        }
                    }
                    
	            }.start();
	            
	            
	        }else {
	            try {
                    p2pTunnel = new IOTCTunnel((IOTCTunnel.CallbackListener) this, LocalStorageManager.getGatewayUsername(this), 
                            LocalStorageManager.getGatewayPassword(this), 
                            LocalStorageManager.getGatewayUID(this));
                    p2pTunnel.startTunnel(this);
                } catch (IOException e) {
                   
                }
	        }
	    }else {
	        if(NetworkManager.ip.contains("127.0.0.1")) {
                p2pTunnel.stop();
            }
	        NetworkManager.ip = LocalStorageManager.getGatewayIP(this);
	        NetworkManager.getInterface(this, DEFAULT_UID);
	    }
	}

	/**
	 * Opens the detail of a sensor inside the room page.
	 */
	@Override
	public void showRoomSensorDetailFragment(BasicSensorFragment fragment) {
		roomFragment.showSensorDetailFragment(fragment);
		
	}

	/**
	 * Takes the sensor being dragged from the sensor list. Only a camera with a snapshot is
	 * accepted: the snapshot is shown in the preview and the camera becomes the room's camera.
	 * Anything else changes nothing.
	 */
	@Override
	public void setCameraView(ImageView cameraPre, RoomInfo roomInfo) {
		Sensor draggedSensor = sensorListView.getDraggedSensor();
		if( draggedSensor == null ) { 
			Log.e("debug","fxxk");
			return;
		}
		
		// function type -1 marks an IP camera
		if( draggedSensor.getChannel().functype == Sensor.CameraSensor) {
			CameraDevice draggedDevice = (CameraDevice)draggedSensor;
			
			if( draggedDevice.getSnapShot() != null ) {
				cameraPre.setImageBitmap(draggedDevice.getSnapShot());
				roomInfo.cameraDevice = draggedDevice;
			}
			
		}
	}
	
	
	/**
	 * A sensor already in any room is refused with a toast, so each sensor belongs to at most one
	 * room, and cameras are never added to the grid. The room gets its own Sensor copy, while the
	 * room mark goes on the dragged tile of the sensor list.
	 */
	@Override
	public void addSensorItem(RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo roomInfo) {
		Sensor draggedSensor = sensorListView.getDraggedSensor();
		for (RoomInfo info : RoomFragment.getRoomInfos()) {
		    for (Sensor sensor : info.sensors) {
                if( sensor.isTheSameSensor(draggedSensor)){
                    Toast.makeText(this, R.string.toast_sensor_added, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
		
		if( draggedSensor.getChannel().functype != Sensor.CameraSensor ) {
			for( Sensor sensor : roomInfo.sensors ) {
				if( sensor.isTheSameSensor(draggedSensor)) {
					return;
				}
			}
			Sensor addedSensor = new Sensor(MainActivity.this, draggedSensor);
			roomInfo.sensors.add(addedSensor);
			gridAdapter.updateSensorList(roomInfo.sensors);
				
			sSensorObservable.showRoomIcon(this, draggedSensor);
		}		
	}

	/**
	 * Removes the sensor being dragged in the room page: its mark leaves the sensor-list tile, it
	 * leaves the room grid, and it is removed from the observable.
	 */
	@Override
	public void removeSensorItem(RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo roomInfo, int roomInfoPosition) {
		
		Sensor sensor = roomFragment.getDraggedSensor();
		
		sSensorObservable.hideRoomIcon(this, sensor);		
		roomInfo.sensors.remove(sensor);
		gridAdapter.updateSensorList(roomInfo.sensors);
		
		sSensorObservable.removeObserver(sensor);
	}
	
	/**
	 * Removes the given sensor from the room and from the observable, without touching any room
	 * mark on the sensor list.
	 */
	@Override
	public void removeSensorItem(RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo roomInfo, Sensor sensor) {
		roomInfo.sensors.remove(sensor);
		gridAdapter.updateSensorList(roomInfo.sensors);
		
		sSensorObservable.removeObserver(sensor);
	}

	/**
	 * Called once the tunnel is up: sends the same getinterface request that the direct path sends
	 * from onCreate, plus the firmware and gateway-version checks.
	 */
	@Override
	public void successConnected() {
		NetworkManager.getInterface(this, DEFAULT_UID);
		NetworkManager.checkFirmwareUpdateOrNot(this, "check_firmware_update");
		NetworkManager.getGatewayVersion(this);
	}

	@Override
	public void onTunnelStatusChanged(int errorcode) {
	    
	}

	/**
	 * Sets the dragged sensor as the macro's trigger. Only the function types in
	 * LEGAL_MACRO_EVENT_SENSOR qualify, and only a sensor not already among the macro scene's
	 * sensors. The previous trigger is removed from the observable before a new copy replaces it.
	 */
	@Override
	public void addMacroEventItem(RelativeLayout eventLayout,
			MacroInfo macroInfo) {
		Sensor sensor = sensorListView.getDraggedSensor();
		for (int functionType : BaseFragment.LEGAL_MACRO_EVENT_SENSOR) {			
			if( sensor.getChannel().functype == functionType) {
				for (SensorComps sensorComps : macroInfo.sceneInfo.sensorComps) {
					if( sensorComps.sensor.isTheSameSensor(sensor)) {
						Toast.makeText(this, R.string.toast_sensor_added_in_scene, Toast.LENGTH_SHORT).show();
						return;
					}					
				}
				if(macroInfo.trigger.getSensor() != null) {
					sSensorObservable.removeObserver(macroInfo.trigger.getSensor());
				}
				Sensor newSensor = new Sensor(this, sensor);
				macroInfo.trigger.setSensor(newSensor);
				return;
			}
		}
		Toast.makeText(this, R.string.toast_sensor_cant_added, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Adds the dragged sensor to the macro's scene with value 0 if its function type is in
	 * LEGAL_SENSOR and it is not already there; other types get the cannot-add toast.
	 */
	@Override
	public void addMacroSceneSensorItem(MacroFragment.MyGridViewAdapter gridViewAdapter,
			MacroInfo macroInfo) {
		Sensor sensor = sensorListView.getDraggedSensor();
		for (int functionType : BaseFragment.LEGAL_SENSOR) {
			if( sensor.getChannel().functype == functionType) {
				for (SensorComps sensorComps : macroInfo.sceneInfo.sensorComps) {
					if( sensorComps.sensor.isTheSameSensor(sensor)) {
						Toast.makeText(this, R.string.toast_sensor_added_in_scene, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				SensorComps addedSensorComps = new SensorComps(this, sensor, 0);
				macroInfo.sceneInfo.sensorComps.add(addedSensorComps);
				gridViewAdapter.updateSensorList(macroInfo.sceneInfo.sensorComps);		
				return;
			}
		}
		Toast.makeText(this, R.string.toast_sensor_cant_added, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Matches by identity, not by isTheSameSensor, so the passed object must be the one stored in
	 * the SensorComps. The break after remove ends the loop before the iterator is used again.
	 */
	@Override
	public void removeMacroSceneSensorItem(MacroFragment.MyGridViewAdapter gridViewAdapter,
			MacroInfo macroInfo, Sensor sensor) {
		for (SensorComps sensorComps : macroInfo.sceneInfo.sensorComps) {
			if( sensorComps.sensor == sensor) {
				macroInfo.sceneInfo.sensorComps.remove(sensorComps);
				gridViewAdapter.updateSensorList(macroInfo.sceneInfo.sensorComps);
				sSensorObservable.removeObserver(sensor);
				break;
			}
		}
	}

	/**
	 * The same rules as for a macro scene, applied to the scene of the schedule's macro, with the
	 * schedule's own duplicate toast.
	 */
	@Override
	public void addSchduleSceneSensorItem(ScheduleFragment.MyGridViewAdapter gridViewAdapter,
			ScheduleInfo scheduleInfo) {
		Sensor sensor = sensorListView.getDraggedSensor();
		for (int functionType : BaseFragment.LEGAL_SENSOR) {
			if( sensor.getChannel().functype == functionType) {
				for (SensorComps sensorComps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
					if( sensorComps.sensor.isTheSameSensor(sensor)) {
						Toast.makeText(this, R.string.toast_sensor_added_in_schedule, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				scheduleInfo.macroInfo.sceneInfo.sensorComps.add(new SensorComps(this, sensor, 0));
				gridViewAdapter.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);
				return;
			}
		}
		Toast.makeText(this, R.string.toast_sensor_cant_added, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Identity match as for macros; the loop stops right after the removal.
	 */
	@Override
	public void removeSchduleSceneSensorItem(ScheduleFragment.MyGridViewAdapter gridViewAdapter,
			ScheduleInfo scheduleInfo, Sensor sensor) {
		for (SensorComps sensorComps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
			if( sensorComps.sensor == sensor) {
				scheduleInfo.macroInfo.sceneInfo.sensorComps.remove(sensorComps);
				gridViewAdapter.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);
				sSensorObservable.removeObserver(sensor);
				break;
			}
		}
	}
	
	@Override
	public boolean addSensorItem(SceneFragment.MyGridViewAdapter gridViewAdapter, SceneInfo currentSceneInfo) {
		// Returns false for a sensor that cannot be switched by a scene or is already in it; the
		// scene fragment then shows its toast.
		Sensor sensor = sensorListView.getDraggedSensor();
		// Uses the same LEGAL_SENSOR filter as macros and schedules; the new entry starts with
		// value 0.
		for (int functionType : BaseFragment.LEGAL_SENSOR) {
			if( sensor.getChannel().functype == functionType) {
				for (SensorComps sensorComps : currentSceneInfo.sensorComps) {
					if( sensorComps.sensor.isTheSameSensor(sensor)) {
						return false;
					}
				}
				currentSceneInfo.sensorComps.add(new SensorComps(this, sensor, 0));
				gridViewAdapter.updateSensorList(currentSceneInfo.sensorComps);
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeSensorItem(SceneFragment.MyGridViewAdapter gridViewAdapter, SceneInfo currentSceneInfo, int position) {
		// A drop on the bin removes the scene sensor being dragged; the unknown-device dialog,
		// with no drag going on, passes the position of its tile.
		Sensor sensor = sceneFragment.mIsDraggingSensor ? sceneFragment.mDraggingSensor
				: currentSceneInfo.sensorComps.get(position).sensor;
		// Matches the chosen sensor by identity, and the loop stops right after removing it.
		for (SensorComps sensorComps : currentSceneInfo.sensorComps) {
			if( sensorComps.sensor == sensor) {
				currentSceneInfo.sensorComps.remove(sensorComps);
				gridViewAdapter.updateSensorList(currentSceneInfo.sensorComps);
				sSensorObservable.removeObserver(sensor);
				break;
			}
		}
	}

	/**
	 * Passes an edit made in a sensor fragment on to the schedule page.
	 */
	@Override
	public void updateSensorInfoInOneSensorFragment(String currentTitle, Sensor sensor) {
		scheduleFragment.updateSensorInfoFromSceneFragment(currentTitle, sensor);
	}

	@Override
	public void setSceneHomepage(ImageView bg) {
	}
	
	public SensorListView getSensorListView() {
		return sensorListView;
	}
	
	/**
	 * Parses the cameras JSON array into DTOs and builds a new sCameraDevices; the raw string is
	 * cached for get_server_data's change check. Each camera then has its handler cleared, is
	 * registered and starts its P2P thread, in that order.
	 */
	private void composeAndStartCarmera(String cameraRaw) {
		mCameraRawCache = cameraRaw;
		LinkedList<CameraDeviceDTO> cameraDTOs = new Gson().fromJson(cameraRaw, 
                new TypeToken<LinkedList<CameraDeviceDTO>>() {}.getType());         
		sCameraDevices = CameraDevice.buildCameras(this, cameraDTOs);
		// The init path runs only while neither view has cameras; if either one already does, both
		// take the update path.
		if(!sensorListView.isCameraInitialized() && !sceneFragment.mIsCameraInitialized){
			sensorListView.initCamerDevices(sCameraDevices);
			sceneFragment.initCameraPager(sCameraDevices);
		}else{
			sensorListView.updateCameras(sCameraDevices);
			sceneFragment.updateCameraPager(sCameraDevices);
		}
		
		for(CameraDevice cameraDevice : sCameraDevices) {
		    cameraDevice.setHandler(null);
			cameraDevice.registerP2PCamera();
			cameraDevice.startP2PCameraInThread();			
		}
		
		
	}
	
	/**
	 * Local broadcasts only; the filter matches the RECEIVE_TAG action.
	 */
	private void registerBroadcast() {
		IntentFilter sensorIntentFilter = new IntentFilter(RECEIVE_TAG);
		LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, sensorIntentFilter);
	}
	
	private void unregisterBroadcast() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorReceiver);
	}
	
	/**
	 * The setting button opens a menu only after initialization, because the menu reads
	 * getInterface() and the pages. Positions 0 to 4 of the item array map to include, exclude,
	 * clear all, add camera and settings, in that order.
	 */
	private void initSettingButton(final Context context) {
		
		findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			     if(mIsInitialized) {
	                    	                                
	                    final int uid = ((MainActivity) context).getInterface().uid;
	                    
	                    String[] items = new String[] {
	                            getString(R.string.dialog_list_item_include),
	                            getString(R.string.dialog_list_item_exclude),
	                            getString(R.string.dialog_list_item_clear_all),
	                            getString(R.string.dialog_list_item_add_camera),
	                            getString(R.string.main_setting) };
	                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                    builder.setItems(items, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int id) {
	                            switch (id) {
	                                case 0:
	                                    showIncludeDialog();
	                                    break;
	                                case 1:
	                                    showExcludeDialog();
	                                    break;
	                                case 2:
	                                    showResetDialog();
	                                    break;
	                                case 3:
	                                    showAddCameraDialog();
	                                    break;
	                                case 4:
	                                    settingFragment.show(getFragmentManager(), null);
	                                    break;
	                                default:
	                                    break;
	                            }
	                        }
	    
	                        // The include dialog cannot be closed by back or by an outside touch;
	                        // its only button sends abort and save. A 50-second countdown sends
	                        // abort and save as well and then closes it. An abort goes out at once
	                        // and the include one second later.
	                        public void showIncludeDialog() {
	    
	                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                            View view = LayoutInflater.from(context).inflate(
	                                    R.layout.loading_indicator, null);
	                            final TextView countdownText = (TextView) view
	                                    .findViewById(R.id.countdown_text);
	                            final int uid = ((MainActivity) context).getInterface().uid;
	    
	                            builder.setView(view);
	                            builder.setMessage(R.string.dialog_list_item_include);
		                        builder.setCancelable(false);
	                            builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {					
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // abort include and save
	                                    NetworkManager.doAbort(context, uid);
	                                    NetworkManager.doSave(context, uid);
	                                }
	                            });
	    
	                            mAlertDialog = builder.create();
	                            mAlertDialog.show();
	    
	                            new CountDownTimer(50000, 1000) {
	                                @Override
	                                public void onTick(long millisUntilFinished) {
	                                    countdownText.setText(String.valueOf(millisUntilFinished / 1000));
	                                }
	    
	                                @Override
	                                public void onFinish() {
	                                    // abort include and save
	                                    NetworkManager.doAbort(context, uid);
	                                    NetworkManager.doSave(context, uid);
	                                    
	                                    if( mAlertDialog != null && mAlertDialog.isShowing()) {
	                                        mAlertDialog.dismiss();
	                                    }                                    
	                                }
	                            }.start();
	    
	                            // The include is sent one second after this abort.
	                            NetworkManager.doAbort(context, uid);
	                            new CountDownTimer(1000, 1000) {
	                                @Override
	                                public void onTick(long millisUntilFinished) {
	                                }
	    
	                                @Override
	                                public void onFinish() {
	                                    // start include
	                                    NetworkManager.doInclude(context, uid);
	                                }
	                            }.start();
	                        }
	    
	                        // Mirrors the include dialog but sends doExclude; a RemovedFromNetwork
	                        // event in the event loop can close it before the countdown ends.
	                        public void showExcludeDialog() {
	    
	                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                            View view = LayoutInflater.from(context).inflate(
	                                    R.layout.loading_indicator,
	                                    null);
	                            final TextView countdownText = (TextView) view
	                                    .findViewById(R.id.countdown_text);
	                            final int uid = ((MainActivity) context).getInterface().uid;
	    
	                            builder.setView(view);
	                            builder.setMessage(R.string.dialog_list_item_exclude);
		                        builder.setCancelable(false);
	                            builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {					
	                                @Override
	                                public void onClick(DialogInterface dialog, int pos) {
	                                    //abort exclude and save
	                                    NetworkManager.doAbort(context, uid);
	                                    NetworkManager.doSave(context, uid);
	                                }
	                            });
	                            
	                             mAlertDialog = builder.create();
	                             mAlertDialog.show();
	    
	                            new CountDownTimer(50000, 1000) {
	                                @Override
	                                public void onTick(long millisUntilFinished) {
	                                      countdownText.setText(String.valueOf(millisUntilFinished / 1000));
	                                }
	    
	                                @Override
	                                public void onFinish() {
	                                    //abort exclude and save
	                                    NetworkManager.doAbort(context,uid);
	                                    NetworkManager.doSave(context, uid);
	                                    
	                                    if( mAlertDialog != null && mAlertDialog.isShowing()) {
	                                        mAlertDialog.dismiss();
	                                    }
	                                }
	                            }.start();
	    
	                            NetworkManager.doAbort(context, uid);
	                            new CountDownTimer(1000, 1000) {
	                                @Override
	                                public void onTick(long millisUntilFinished) {
	                                }
	    
	                                @Override
	                                public void onFinish() {
	                                    //start exclude
	                                    NetworkManager.doExclude(context, uid);
	                                }
	                            }.start();
	                        }
	                        
	                        // Asks twice, first for confirmation and then for the login password.
	                        // Only a password equal to NetworkManager.password sends the reset,
	                        // clears the sensor list and removes every sensor from the rooms; a
	                        // wrong one shows a toast.
	                        public void showResetDialog() {
	    
	                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                            builder.setTitle(R.string.dialog_title_reset);
	                            builder.setMessage(R.string.dialog_msg_reset);
	                            builder.setPositiveButton(R.string.dialog_ok,
	                                    new DialogInterface.OnClickListener() {
	                                        @Override
	                                        public void onClick(DialogInterface dialog, int id) {
	                                            AlertDialog.Builder builder = new AlertDialog.Builder(
	                                                    context);
	                                            builder.setTitle(R.string.toast_error_please_input_password);
	                                            final EditText input = new EditText(context);
	                                            input.setInputType(InputType.TYPE_CLASS_TEXT
	                                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	                                            builder.setView(input);
	                                            builder.setPositiveButton(
	                                                    R.string.dialog_ok,
	                                                    new DialogInterface.OnClickListener() {
	                                                        @Override
	                                                        public void onClick(DialogInterface dialog, int which) {
	                                                            String typedPassword = input.getText().toString();
	                                                            if (!typedPassword
	                                                                    .equals(NetworkManager.password)) {
	                                                                Toast.makeText(
	                                                                        context,
	                                                                        R.string.toast_error_password_not_correct,
	                                                                        Toast.LENGTH_LONG)
	                                                                        .show();
	                                                            } else {
	                                                                NetworkManager
	                                                                        .doReset(context, uid);
	    
	                                                                sensorListView.updateSensors(context, null);
	                                                                roomFragment.removedFromNetworkAndRemoveAllSensor();
	                                                            }   	                            
	                                        
	                                                        }
	                                                    });
	                                            builder.setNegativeButton(R.string.dialog_cancel,
	                                                    new DialogInterface.OnClickListener() {
	                                                        @Override
	                                                        public void onClick(DialogInterface dialog,
	                                                                int which) {
	                                                            dialog.cancel();
	                                                        }
	                                                    });
	    
	                                            builder.show();
	                                        }
	                                    });
	                            builder.setNegativeButton(R.string.dialog_cancel, null);
	                            builder.create().show();
	    
	                        }
	                        
	                        // Builds the form anew each time and points uidInput at its new field,
	                        // so QR and LAN results land in the latest form.
	                        public void showAddCameraDialog() {
	                            View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_camera, null);
	                            
	                            uidInput = (EditText) view.findViewById(R.id.editText1);
	                            final EditText passwordInput = (EditText) view.findViewById(R.id.editText2);
	                            final Button qrcode = (Button) view.findViewById(R.id.button1);
	                            final Button searchLan = (Button) view.findViewById(R.id.button2);
	                            uidInput.setText("");
	                            passwordInput.setText("");
	                            
	                            qrcode.setOnClickListener(new View.OnClickListener(){
	
	                                @Override
	                                public void onClick(View arg0) {

	                                    // The scan result comes back through onActivityResult;
	                                    // mShouldFinish is cleared so the pause the scanner causes
	                                    // does not kill the process.
	                                    IntentIntegrator integrator = new IntentIntegrator((Activity) context);
	                                    integrator.setTitle("MainActivity");
	                                    integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	                                    mShouldFinish = false;
	                                }
	                                
	                            });
	                            
	                            searchLan.setOnClickListener(new View.OnClickListener(){

                                    @Override
                                    public void onClick(View v) {
                                        // Searches the LAN and lists the trimmed UID of each
                                        // camera found; picking one fills the uid field. No result
                                        // shows the not-found toast.
                                        st_LanSearchInfo[] arrResp = Camera.SearchLAN();
                                        if( arrResp != null && arrResp.length > 0 ) {
                                            final LinkedList<String> result = new LinkedList<String>();
                                            for (st_LanSearchInfo st : arrResp) {
                                                result.add(new String(st.UID).trim());
                                            }
                                            AlertDialog.Builder searchLanReslutBuilder = new AlertDialog.Builder(context);
                                            searchLanReslutBuilder.setTitle(R.string.ui_search_lan);
                                            searchLanReslutBuilder.setSingleChoiceItems(result.toArray(new String[result.size()]), -1 , new DialogInterface.OnClickListener() {
                                                
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    uidInput.setText(result.get(which));
                                                    dialog.dismiss();
                                                    
                                                }
                                            });
                                            searchLanReslutBuilder.create().show();
                                        }else {
                                            Toast.makeText(context, R.string.toast_error_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                        
                                    }
	                                
	                            });
	                            
	
	    
	                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                            builder.setView(view);
	                            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {	
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                        // Rejects an empty uid, an empty password or a uid
	                                        // already in sCameraDevices. The new camera is built
	                                        // with the uid passed twice and user "admin".
	                                        String uid = uidInput.getText().toString();
	                                        String password = passwordInput.getText().toString();
	                                        if( uid.isEmpty()) {
	                                            Toast.makeText(context, R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
	                                        }else if( password.isEmpty()) {
	                                            Toast.makeText(context, R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
	                                        }else {	                                            
	                                            for( CameraDevice cameraDevice : sCameraDevices) {
	                                                if(cameraDevice.uid.equals(uid)){
	                                                    Toast.makeText(context, R.string.toast_error_duplicate_uid, Toast.LENGTH_SHORT).show();
	                                                    return;	                                                    
	                                                }	                                                
	                                            }
	                                            
	                                            CameraDevice cameraDevice = new CameraDevice(context, uid, uid, "admin", password);	                                           
	                                            // A camera is added, shown, started and sent to the
	                                            // server only while fewer than four exist; with four
	                                            // already present nothing is added and no message is
	                                            // shown.
	                                            if( sCameraDevices.size()< 4) {
	                                                sCameraDevices.add(cameraDevice);
	                                                sensorListView.updateCameras(sCameraDevices);
	                                                sceneFragment.updateCameraPager(sCameraDevices);
	                                                cameraDevice.start(null);	                                            
	                                                NetworkManager.sendNewInfosToServer(MainActivity.this);
	                                            }	                                            
	                                            
	                                        }                                    
	                                }
	                            });
	                            builder.setNegativeButton(R.string.dialog_cancel, null);
	                            builder.create().show();
	                        }
	                    });
	                    builder.create().show();
	                }
			}
		});
	}
	
	/**
	 * Stores the width and height in pixels of the default display in the static fields.
	 */
	private void getDeviceSize(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		deviceWidth = size.x;
		deviceHeight = size.y;
	}
	
	/**
	 * Creates the sensor list and all six fragments without attaching them. The pager attaches the
	 * five page fragments later, and the setting fragment is shown as a dialog from the menu.
	 */
	private void initUI(){
		sensorListView = new SensorListView(this);
		macroFragment = new MacroFragment();
		roomFragment = new RoomFragment();
		sceneFragment = new SceneFragment();
		scheduleFragment = new ScheduleFragment();
		sensorFragment = new SensorFragment();
		settingFragment = new SettingFragment();
	}
	
	/**
	 * Runs from the first get_server_data. It wires a click and a drag listener to each tab, sets
	 * up the pager with every page kept alive, and opens on the scene page.
	 */
	private void initMainFragmentAndTabs() {
	    for(int i = 0; i < ViewPagerAdapter.SIZE; i++){
            final int position = i;
            //The Icon has no onClickListener
            this.icons[position] = (ImageView) this.findViewById(ICON_ID[position]);
            Log.e("trace", icons[position].getParent().getParent().toString());
            ((ViewGroup) icons[position].getParent().getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentPagerItem(position);
                }
            });
            // A drag from one page to a drop target of another shows the tab's page when it
            // enters the tab; the drop itself is for the page.
            ((ViewGroup) icons[position].getParent().getParent()).setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                        setCurrentPagerItem(position);
                    }
                    // Returning true for every other action keeps the tab receiving the drag's
                    // events; returning false on ACTION_DROP leaves the drop unconsumed.
                    return event.getAction() != DragEvent.ACTION_DROP;
                }
            });
        }
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		ViewPagerAdapter viewAdapter = new ViewPagerAdapter(getFragmentManager());
		
		// A limit of SIZE keeps all five pages created, so each fragment keeps its views while
		// other pages are shown.
		viewPager.setOffscreenPageLimit(ViewPagerAdapter.SIZE);
		viewPager.setAdapter(viewAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
	            // Switching pages refreshes the server data when the events have reported data
	            // newer than the pages hold.
	            if(doesUiNeedUpdate()) {
	                NetworkManager.getServerData(MainActivity.this);
	            }
				
				// The scene page starts its pager's camera views and stops the sensor list's; the
				// sensor page does the reverse. Other pages leave both as they were.
				if( position == ViewPagerAdapter.SCENE) {
					sensorListView.stopAllCameraView();
					sceneFragment.mCameraPager.startAllCameraView();
				}
				else if( position == ViewPagerAdapter.SENSOR) {
					sceneFragment.mCameraPager.stopAllCameraView();
					sensorListView.startAllCameraView();
				}				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});

	    
		// Opens on the scene page and highlights its tab.
		viewPager.setCurrentItem(ViewPagerAdapter.SCENE, false);
		setCurrentPagerItem(ViewPagerAdapter.SCENE);
      
	}
	
	/**
	 * Shows the page and gives its tab the matching ICON_RES_P background, and every other tab the
	 * header colour.
	 */
	private void setCurrentPagerItem(int position) {
	    viewPager.setCurrentItem(position, false);
        for (int j = 0; j<ViewPagerAdapter.SIZE; j++) {
            View v = (View) this.icons[j].getParent().getParent();
            if (j == position) {
                v.setBackgroundResource(this.ICON_RES_P[j]);
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.phone_header_bg));
            }
        }        
	}
	
	/**
	 * Confirming sends the firmware update under the command name "update_firmware"; the reply to
	 * it starts status polling in sensorReceiver.
	 */
	private void showUpdateFirmwareDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.dialog_title_new_firmware);
	    builder.setMessage(R.string.dialog_msg_new_firmware);
	    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkManager.doFirmwareUpdate(MainActivity.this, "update_firmware");
            }
        });
	    builder.setNegativeButton(R.string.dialog_cancel, null);	    
	    builder.create().show();
	    
	}
	
	private void showNoUpdateFirmwareToast() {
	    Toast.makeText(this, R.string.toast_no_need_update_firmware, Toast.LENGTH_SHORT).show();
	    
	}
	
	/**
	 * Returns the fragments created in initUI by position rather than new ones;
	 * FragmentPagerAdapter calls getItem for a page only the first time it needs that page's
	 * fragment.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page positions follow ICON_ID: sensor, room, scene, macro, schedule; getCount returns
         * SIZE.
         */
        public static final int SIZE = 5;
        public static final int SENSOR = 0;
        public static final int ROOM = 1;
        public static final int SCENE = 2;
        public static final int MACRO = 3;
        public static final int SCHEDULE = 4;
        public static final int SETTING = 5;
        

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case SENSOR:
                    fragment = sensorFragment;
                    break;
                case ROOM:
                    fragment = roomFragment;
                    break;
                case SCENE:
                    fragment = sceneFragment;
                    break;
                case MACRO:
                    fragment = macroFragment;
                    break;
                case SCHEDULE:
                    fragment = scheduleFragment;
                    break;
                case SETTING:
                    fragment = settingFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return SIZE;
        }
	}
	
	/**
	 * Parses the eventLog array in order into Events, each with a sensor composed from its values,
	 * and records send.dat_ts as dataUpdateTimeStamp. On a JSON error it returns the events parsed
	 * before it; a missing eventLog or timestamp gives an empty list and leaves the timestamp
	 * unchanged.
	 */
	private LinkedList<Event> fromResponseGetEvents(String response) {
       LinkedList<Event> ret = new LinkedList<Event>();
       try {
           
           JSONObject jsonObject = new JSONObject(response);
           JSONArray tempJsonArray = jsonObject.getJSONArray("eventLog");
           dataUpdateTimeStamp = jsonObject.getLong("send.dat_ts");
           
           int size = tempJsonArray.length();
           for ( int i = 0 ; i < size ; i++) {
               JSONObject tempJSON = tempJsonArray.getJSONObject(i);
               // optString lets an event lack msg; every other field is required, and a missing
               // one stops parsing at that event.
               Event e = new Event(tempJSON.getLong("timeStamp"), tempJSON.getInt("uid"),
                       tempJSON.getInt("channelID"), tempJSON.getInt("eventCode"), 
                       tempJSON.optString("msg"), tempJSON.getInt("sequence"),
                       Sensor.composeSensor(this, tempJSON.getInt("basicValue"),
                               tempJSON.getInt("sensorValue"),
                               tempJSON.getInt("dataUnit"),
                               tempJSON.getInt("funcType")));
               
               ret.add(e);
           }           
       } catch (JSONException e) {      
           e.printStackTrace();
       }      
       return ret;
       
    }

	

	
	/**
	 * Callback set through setOnDeviceAdded, run on an IncludedIntoNetwork event.
	 */
	public interface OnDeviceIncluded {
        public void onIncluded();
	}
	
	/**
	 * Callback set through setOnDeviceExcluded, run on a RemovedFromNetwork event.
	 */
	public interface OnDeviceExcluded {
        public void onExcluded();
	}
	
}
