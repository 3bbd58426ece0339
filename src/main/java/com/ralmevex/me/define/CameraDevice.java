/*
 * Wraps one P2P camera as a Sensor. It builds a MyCamera from a name, UID and credentials,
 * connects it and starts its stream. It relays the camera library's callbacks to a Handler as
 * Messages tagged with the camera UID. It also keeps the CameraSensorView objects that show the
 * camera: each switches between a still snapshot and a live Monitor, and their breath animation
 * starts as frames arrive and stops when the stream stops. The expected order is setHandler,
 * registerP2PCamera, then startP2PCameraInThread, which start does in one call;
 * stopP2PCameraInThread undoes them.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.test.MyException;
import com.ralmevex.me.view.BreathView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.P2PCam264.MyCamera;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraDevice extends Sensor implements IRegisterIOTCListener  {
	
	/**
	 * These values build the MyCamera once in the constructor; registerP2PCamera reads uid,
	 * account and password again on every connect, so later edits change the connect arguments but
	 * not the camera object.
	 */
	public String uid, name, account, password;
	
	public static final String TAG = "CameraDevice";
	
	public static final String UID = "uid";
	public static final String NAME = "name";
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	
	
	/**
	 * Message.what codes for the handler; session, channel and IO control callbacks use the
	 * library's own result or message type as what, so handlers receive both kinds on one Handler.
	 */
	public static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	public static final int RECEIVE_FRAME_DATA = 100;
	/**
	 * Static, so one lock is shared by every CameraDevice and frame callbacks from different
	 * cameras run one at a time.
	 */
	private static final Object lockObj = new Object();
	/**
	 * May be null; every callback checks it before posting, and messages are dropped until
	 * setHandler or start supplies one.
	 */
	private Handler handler;
		

	private MyCamera camera;
	private int selectedChannel = 0;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Holds the last non-null snapshot copy and is returned again when the camera yields none.
	 */
	public Bitmap snapshot;
	/**
	 * Cleared by startP2PCameraInThread and by a failed snapshot, then set by the first matching
	 * frame, which triggers a one-time refresh of the sensor list and room info.
	 */
	public boolean received = false;
	private boolean isReconnect = false;
	
	/**
	 * Views that get startBreath on each frame and stopBreath on each stop; entries are never
	 * removed here.
	 */
	private ArrayList<CameraSensorView> mRegisteredCameraViews = new ArrayList<CameraSensorView>();
	
	
	public CameraDevice(Context ctx) {
		this(ctx, "", "", "", "");
	}
	
	/**
	 * Uses the fixed account name "admin".
	 */
	public CameraDevice(Context ctx, String name, String uid, String password) {
		this(ctx, name, uid, "admin", password);
	}
	
	
	public CameraDevice(Context ctx, String name, String uid, String account, String password) {
		// A camera is a Sensor of the CameraSensor type, which builds no sensor view.
		super(ctx, CameraSensor);
		
		this.name = name;
		this.uid = uid;
		this.account = account;
		this.password = password;
		
		// The camera object is made once here; stop and reconnect reuse this same instance.
		camera = new MyCamera(name, uid, account, password);
	}
	
	/**
	 * createCameraSensorView already tracks the view; the call after it finds it tracked, so each
	 * view sits once in the registry.
	 */
	public static List<CameraSensorView> composeCameraPages(List<CameraDevice> cameraDevices){
		LinkedList<CameraSensorView> result = new LinkedList<CameraSensorView>();
		for (CameraDevice cameraDevice: cameraDevices){
			CameraSensorView cameraSensorView = cameraDevice.createCameraSensorView();
			cameraDevice.addCameraViewToTrack(cameraSensorView);
			result.add(cameraSensorView);
		}
		return result;
	}
	
	/**
	 * Each DTO's display field becomes the name, and the three-argument constructor supplies the
	 * "admin" account.
	 */
	public static LinkedList<CameraDevice> buildCameras(Context ctx, LinkedList<CameraDeviceDTO> cameraDTOs){
		LinkedList<CameraDevice> devices = new LinkedList<CameraDevice>();
		for (CameraDeviceDTO cameraDTO: cameraDTOs){
			devices.add(new CameraDevice(ctx, cameraDTO.display, cameraDTO.uid, cameraDTO.password));
		}
		return devices;
	}
	
	/**
	 * Stops and disconnects, then registers and starts the camera again with the current handler.
	 */
	public void reconnectCamera(){
		stopP2PCameraInThread(true);
	}
	
	public MyCamera getCamera(){
		return camera;
	}
	
	public int getSelectedChannel(){
		return selectedChannel;
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public CameraSensorView createCameraSensorView(){
		CameraSensorView cameraSensorView = new CameraSensorView(ctx, this);
		addCameraViewToTrack(cameraSensorView);
		return cameraSensorView;
	}
	
	/**
	 * contains uses equals, which a view inherits from Object, so the same view instance is never
	 * listed twice.
	 */
	private void addCameraViewToTrack(CameraSensorView cameraSensorView){
		if (!mRegisteredCameraViews.contains(cameraSensorView)){
			mRegisteredCameraViews.add(cameraSensorView);
		}
	}
	
	/**
	 * Stacks a snapshot ImageView and a live Monitor in one inflated layout and shows one at a
	 * time. Only the (Context, CameraDevice) constructor sets mCameraDevice; views built from XML
	 * have none, so changeToSnapshot and attachCamera need a device-backed view.
	 */
	public static class CameraSensorView extends RelativeLayout {
		private Context ctx;
		private CameraDevice mCameraDevice;
		private ImageView snapshotImg;
		private BreathView breathView;
		boolean initialised = false;
		private Monitor monitor = null;
		public static final int SNAPSHOT_MODE = 0;
		public static final int MONITOR_MODE = 1;
		/**
		 * Starts at -1, matching neither mode, so the first changeToMonitor or changeToSnapshot
		 * always switches.
		 */
		private int displayMode = -1;
		private AttributeSet attrs;
		
		public CameraSensorView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.attrs = attrs;
			initView(context);
		}

		public CameraSensorView(Context context, AttributeSet attrs,
				int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			this.attrs = attrs;
			initView(context);
		}
		
		public CameraSensorView(Context context, CameraDevice cameraDevice) {
			super(context);
			mCameraDevice = cameraDevice;
			initView(context);
		}
		
		public void startBreath(){
			breathView.startBreathDevice();
		}
		
		public void stopBreath(){
			breathView.stopBreathDevice();
		}
		
		public void hideBreath(){
			breathView.setVisibility(GONE);
		}
		public void disableGesture(){
			monitor.setEnabled(false);
		}

		private void initView(Context context){
            ctx = context;
            // Inflated without a parent, then added with MATCH_PARENT params so it fills this
            // layout.
            View view = LayoutInflater.from(context).inflate(R.layout.view_camera_sensor_view, null);
            snapshotImg = (ImageView)view.findViewById(R.id.snapshotImg);
            monitor = (Monitor)view.findViewById(R.id.monitor);
            monitor.setZOrderMediaOverlay(true);
            breathView = (BreathView)view.findViewById(R.id.breath_view);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);
            this.addView(view, lp);
            initViewStep2(ctx);
		}
		
		/**
		 * The initialised flag makes repeat calls no-ops once the snapshot style and monitor order
		 * are set.
		 */
		public void initViewStep2(Context context){
			if (!initialised){
	            ctx = context;
	            snapshotImg.setBackgroundColor(Color.BLACK);
	            snapshotImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            monitor.bringToFront();
	            initialised = true;
			}
		}
		
		public CameraDevice getCameraDevice(){
			return mCameraDevice;
		}
		
		/**
		 * The monitor is made visible and brought to the front before the camera is attached; a
		 * second call in monitor mode does nothing.
		 */
		public void changeToMonitor(){
			if (displayMode != MONITOR_MODE){
				displayMode = MONITOR_MODE;
	            monitor.setVisibility(View.VISIBLE);
	            snapshotImg.setVisibility(View.INVISIBLE);
	            monitor.bringToFront();
	            attachCamera();
			}
		}
		
		/**
		 * Detaches the camera before hiding the monitor, and refreshes the image on every call,
		 * even when already in snapshot mode.
		 */
		public void changeToSnapshot(){
			if (displayMode != SNAPSHOT_MODE){
				displayMode = SNAPSHOT_MODE;
				deattachCamera();
	            monitor.setVisibility(View.INVISIBLE);
	            snapshotImg.setVisibility(View.VISIBLE);
			}

			// getSnapShot can return null before any frame arrives, which leaves the image empty.
			snapshotImg.setImageBitmap(mCameraDevice.getSnapShot());
		}
		
		public void attachCamera(){

            // Detaching first means a repeat attach does not stack a second binding on the
            // monitor; zoom is capped at 3x.
            monitor.deattachCamera();
            monitor.setMaxZoom(3.0f);
            if (mCameraDevice.getCamera() != null){
				monitor.attachCamera(mCameraDevice.getCamera(), mCameraDevice.getSelectedChannel());
			}
            else{
				Log.e("CamereDevice","null camera??");
            }
		}
		
		public void deattachCamera(){
			monitor.deattachCamera();
		}
		
		/**
		 * Leaving the window drops the live stream binding and falls back to the latest snapshot.
		 */
		@Override
	    protected void onDetachedFromWindow() {
	      super.onDetachedFromWindow();
	      changeToSnapshot();
	    }
		 
	}
	
	/**
	 * Copies the camera's bitmap with createBitmap so the kept snapshot is separate from the one
	 * returned by the library. On a null result, received is cleared and the previous snapshot,
	 * possibly null, is returned.
	 */
	public Bitmap getSnapShot(){
		if (camera != null){
			Bitmap snapshotBmp = camera.Snapshot(selectedChannel);
			if (snapshotBmp != null){
				snapshot = Bitmap.createBitmap(snapshotBmp);
			}
			else{
				received = false;
			}
			return snapshot;
		}
		else{
			return snapshot;
		}
	}
	
	/**
	 * The listener is added on every call, but connect, start, the three IO control requests on
	 * channel 0 and the audio mode are sent only when no session is connected yet.
	 */
	public void registerP2PCamera(){
		camera.registerIOTCListener(this);

		if (!camera.isSessionConnected()){
			camera.connect(uid);
			camera.start(0, account, password);
			
			camera.sendIOCtrl(0, 816, 
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			
			camera.sendIOCtrl(0, 808, 
					AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());

			camera.sendIOCtrl(0, 810, 
					AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());

			camera.LastAudioMode = 1;
		}
		
	}
	
	/**
	 * The handler is set before registering so callbacks fired during connect can already be
	 * posted.
	 */
	public void start(Handler handler){
		setHandler(handler);
		registerP2PCamera();
		startP2PCameraInThread();
	}
	
	/**
	 * startShow runs on a new thread; received and isReconnect are reset on the calling thread
	 * right away, possibly before startShow runs.
	 */
	public void startP2PCameraInThread() {
		new Thread(){

			@Override
			public void run() {
				if(handler == null){
		        	new MyException("startP2PCameraInThread CameraDevice Handle Should Not Be Null");
		        }
		       
		        if(camera != null){
		        	camera.startShow(getSelectedChannel());
		        }
			}
			
		}.start();
		received = false;
		isReconnect = false;
	}
	
	public void stopP2PCameraInThread() {
		stopP2PCameraInThread(false);
	}
	
	/**
	 * The listener is removed before stopShow and disconnect so no callbacks reach this object
	 * during teardown. With isReconnect true, it registers and starts again at once. Breath
	 * animations on all tracked views are stopped in both cases, on the calling thread.
	 */
	public void stopP2PCameraInThread(boolean isReconnect) {
		this.isReconnect  = isReconnect;
		if(handler == null){
        	new MyException("stopP2PCameraInThread CameraDevice Handle Should Not Be Null");
        }
       
        if(camera != null){
            camera.unregisterIOTCListener(this);
            camera.stopShow(getSelectedChannel());
            camera.disconnect();
        }
        
        if (isReconnect){
        	registerP2PCamera();
        	startP2PCameraInThread();
        }
        
        for (CameraSensorView v: mRegisteredCameraViews){
        	v.stopBreath();
        }
	}
	
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		synchronized(lockObj){
			if (bmp != null){
				
		    	if ( ((MyCamera)camera).getUID().equals(uid) ){
		    		mVideoWidth = bmp.getWidth();
		    		mVideoHeight = bmp.getHeight();
		    		Log.d("kukuri", "receiveFrameData.");
		    		if(this.handler != null) {
						Bundle bundle = new Bundle();
						bundle.putString(UID, uid);
		        		Message msg = handler.obtainMessage();
		        		msg.what = RECEIVE_FRAME_DATA;
		        		msg.setData(bundle);
		        		handler.sendMessage(msg);			       		
		    		}
		    		MainActivity mainActivity = (MainActivity)this.ctx;
		    		mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (CameraSensorView v: mRegisteredCameraViews){
								v.startBreath();
							}
						}
					});
		    		
		    		
		    		// Only the first frame after a start or a failed snapshot refreshes the sensor
		    		// list and room infos; later frames skip it until received is cleared again.
		    		if (!this.received){
		    			this.received = true;
		    			mainActivity.runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					((MainActivity)ctx).sensorListView.viewAdapter.notifyDataSetChanged();
		    					((MainActivity)ctx).roomFragment.updateRoomInfos();
		    					Log.d("kukuri", "sensorListView notifyDataSetChanged() called.");
		    				}
		    			});
		    		}
		    	}
			}
		}
	}
	

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int 
			frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		if(this.handler == null)
			return;
		
		if(avChannel == getSelectedChannel()){
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putInt("frameRate", frameRate);
    		bundle.putLong("bitRate", bitRate);
    		bundle.putInt("onlineNm", onlineNm);
    		bundle.putInt("frameCount", frameCount);
    		bundle.putInt("mVideoWidth", mVideoWidth);
    		bundle.putInt("mVideoHeight", mVideoHeight);
    		bundle.putInt("incompleteFrameCount", incompleteFrameCount);
    		bundle.putString(UID, uid);
    		bundle.putBoolean("receivedCompleteFrame", received);
    		bundle.putString("connectionType", camera.mConnectionType);
        		
			Message msg = handler.obtainMessage();
			msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		if (this.handler != null) {
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int 
			resultCode) {
		if (this.handler == null)
			return;
		
		if(avChannel == getSelectedChannel()){
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putString("uid", uid);

			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int 
			avIOCtrlMsgType, byte[] data) {
		if (this.handler != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
    		bundle.putByteArray("data", data);
    		bundle.putString("uid", uid);
    		
    		Message msg = handler.obtainMessage();
    		msg.what = avIOCtrlMsgType;
    		msg.setData(bundle);
    		handler.sendMessage(msg);
		}

	}
	
}
