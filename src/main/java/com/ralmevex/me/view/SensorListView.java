/*
 * A composite view that shows camera pages in a ViewPager with a circle indicator, and sensor
 * tiles in a grid. It also holds the dialogs and UID field that the listeners in this package
 * share. updateSensors rebuilds the tiles from Interface, Device and Channel data. updateCameras
 * rebuilds the pages through CameraDevice.composeCameraPages and hides the pager when there are no
 * cameras. Clicks open detail fragments through the hosting context, which must implement
 * CallbackListener. Long presses attach a SensorDragListener, which records the dragged item for
 * getDraggedSensor.
 */
package com.ralmevex.me.view;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDevice.CameraSensorView;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.LinkedList;
import java.util.List;

public class SensorListView extends LinearLayout {
    /**
     * Set at ACTION_DRAG_STARTED by whichever SensorDragListener is attached and not cleared in
     * this class, so it keeps the last dragged item after the drag ends.
     */
    private Sensor draggedSensor;
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private GridView listView;
    private SensorListAdapter listAdapter;
    private CallbackListener listener;
    /**
     * Used as the pager's offscreen page limit; AddCameraConfirmListener caps the camera list at
     * the same count with its own literal 4.
     */
    private static final int CAMERA_LIMIT = 4;
    /**
     * Set to true only by initCamerDevices; calling updateCameras alone leaves it false.
     */
    private boolean mIsCameraInitialized;
    /**
     * Indexed by page position when a camera page is clicked, so it must stay in the same order as
     * mCameraViews; updateCameras replaces both together.
     */
    private LinkedList<CameraDevice> mCameraDevices = new LinkedList<CameraDevice>();
    private RelativeLayout pagerLayout;
    /**
     * Public so the timers and listeners in this package can check isShowing and dismiss them;
     * each new dialog overwrites the previous reference.
     */
    public AlertDialog includeDialog, excludeDialog;
    public AlertDialog reloadDialog, addCamDialog, searchLanCameraDialog;
    public EditText uidInput;
    public CameraViewPagerAdapter viewAdapter;

    /**
     * Replaced as a whole by updateCameras; the stop and start methods walk it.
     */
    private List<CameraSensorView> mCameraViews = new LinkedList<CameraSensorView>();

    /**
     * Created once in initSensorList, then cleared and refilled in place by updateSensors, so the
     * adapter keeps holding the same list object.
     */
    private LinkedList<Sensor> sensors;

    public SensorListView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Switches every camera page to its snapshot; startAllCameraView does the reverse and puts
     * each page back into live monitoring.
     */
    public void stopAllCameraView() {
        for (CameraSensorView cameraView : mCameraViews) {
            cameraView.changeToSnapshot();
        }
    }

    public void startAllCameraView() {
        for (CameraSensorView cameraView : mCameraViews) {
            cameraView.changeToMonitor();
        }
    }

    public LinkedList<Sensor> getSensors() {
        return sensors;
    }

    public boolean isCameraInitialized() {
        return mIsCameraInitialized;
    }

    // Package access for the listeners in this package
    RelativeLayout getPagerLayout() {
        return pagerLayout;
    }

    CirclePageIndicator getIndicator() {
        return indicator;
    }

    /**
     * The adapter gets the new views and jumps back to page 0, and only the first page is switched
     * to monitor. With three cameras, for example, pages 1 and 2 stay as composed until
     * PageChangeListener switches them. viewAdapter must exist, so this can run only after
     * initView.
     */
    public void updateCameras(LinkedList<CameraDevice> cameraDevices) {
        mCameraDevices = cameraDevices;
        mCameraViews = CameraDevice.composeCameraPages(cameraDevices);
        viewAdapter.updateCameraDevices(mCameraViews);
        if (cameraDevices.size() > 0) {
            pagerLayout.setVisibility(View.VISIBLE);
            mCameraViews.get(0).changeToMonitor();
        } else {
            pagerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only redraws; because getItemPosition returns POSITION_NONE, every page is destroyed and
     * instantiated again.
     */
    public void updateCameras() {
        viewAdapter.notifyDataSetChanged();
    }

    /**
     * The order matters: init inflates the pager, indicator and grid that the later steps use. The
     * context must implement CallbackListener, or the cast throws ClassCastException.
     */
    public void initView(Context context) {

        init(context);
        initSensorList(context);
        listener = (CallbackListener) context;
        viewAdapter = new CameraViewPagerAdapter(context, new LinkedList<CameraSensorView>());
        viewPager.setAdapter(viewAdapter);
        // With a limit of 4 pages on each side, all pages stay instantiated for up to four
        // cameras, so none are rebuilt while swiping.
        viewPager.setOffscreenPageLimit(CAMERA_LIMIT);
        for (CameraDevice cameraDevice : mCameraDevices) {
            cameraDevice.createCameraSensorView().changeToSnapshot();
        }
        // Page changes reach PageChangeListener through the indicator, which setViewPager has just
        // linked to the pager.
        indicator.setViewPager(viewPager);
        final PageChangeListener pageChangeListener = new PageChangeListener(this);
        indicator.setOnPageChangeListener(pageChangeListener);
        // A long press on the sensor page (its strip below the grid) opens its option list, in
        // the order DialogOptionListener expects.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(getContext()).setItems(R.array.sensor_list_options,
                        new DialogOptionListener(pageChangeListener)).show();
                return true;
            }
        });

    }

    /**
     * Inflates with attachToRoot set to false and then adds the view itself, so the whole layout
     * becomes a single child of this LinearLayout.
     */
    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_sensor_list, this, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        listView = (GridView) view.findViewById(R.id.listView);
        pagerLayout = (RelativeLayout) view.findViewById(R.id.pagerLayout);
        addView(view);
    }

    /**
     * The list is kept by reference, so later changes to it appear only after updateCameras runs
     * again.
     */
    public void initCamerDevices(LinkedList<CameraDevice> cameraDevices) {
        mIsCameraInitialized = true;
        mCameraDevices = cameraDevices;
        updateCameras(mCameraDevices);

    }

    private void initSensorList(Context context) {
        sensors = new LinkedList<Sensor>();
        listAdapter = new SensorListAdapter(context, sensors);
        listView.setAdapter(listAdapter);
    }

    /**
     * Each old sensor's observer is removed before the list is cleared, so replaced Sensor objects
     * stop receiving updates.
     */
    public void updateSensors(Context ctx, LinkedList<Interface> interfaces) {
        for (Sensor sensor : sensors) {
            SensorObservable.sSensorObservable.removeObserver(sensor);
        }
        sensors.clear();
        if (interfaces != null) {
            for (Interface currentInterface : interfaces) {
                for (Device device : currentInterface.devices) {
                    // Devices with the code 88888888 get no tile at all.
                    if (device.code.equals("88888888")) {
                        continue;
                    }
                    LinkedList<Channel> channels = device.getChannels();
                    for (Channel channel : channels) {
                        // On a device with several channels, channel 0 is skipped; a single
                        // channel is always kept. For example, channels 0, 1 and 2 give two tiles,
                        // while channel 0 alone gives one.
                        if (channels.size() > 1 && channel.chid == 0) {
                            continue;
                        }
                        sensors.add(new Sensor(ctx, currentInterface, channel, device));
                    }
                }
            }
        }
        // Passes the same list object the adapter already holds, so the effect is a
        // notifyDataSetChanged.
        listAdapter.updateSensors(sensors);
    }

    /**
     * Redraws the sensor grid, e.g. after the sensors' room icons have changed.
     */
    public void updateList() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Only changes the stored value on PIR channels; the grid is not redrawn here, so updateList
     * must follow for the change to show.
     */
    public void setPirValue(int pirValue) {
        for (Sensor sensor : sensors) {
            if (sensor.getChannel().functype == Sensor.PIR) {
                sensor.getChannel().sensorvalue = pirValue;
            }
        }
    }

    public void removeCamera(LinkedList<CameraDevice> cameraDevice) {
        updateCameras(mCameraDevices);
    }

    /**
     * Implemented by the context given to the constructor; only showSensorDetailFragment is called
     * from this class.
     */
    public interface CallbackListener {
        void showSensorDetailFragment(BasicSensorFragment fragment);

        void startGetDevice();

        void stopGetDevice();
    }

    public Sensor getDraggedSensor() {
        return draggedSensor;
    }

    /**
     * Attached to a view on a long press and removed from it at ACTION_DRAG_ENDED, so each drag
     * installs a fresh instance.
     */
    public class SensorDragListener implements OnDragListener {

        private Sensor sensor;

        public SensorDragListener(Sensor sensor) {
            this.sensor = sensor;
        }

        @Override
        public boolean onDrag(View view, DragEvent e) {
            // Handles each of the expected events
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DROP:
                    return true;
                // Returning true for the started event keeps the view receiving the rest of this
                // drag's events; unlisted actions return false.
                case DragEvent.ACTION_DRAG_STARTED:
                    draggedSensor = sensor;
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setOnDragListener(null);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Feeds the sensor grid from the shared sensors list.
     */
    class SensorListAdapter extends BaseAdapter {

        private Context ctx;
        private LinkedList<Sensor> sensors;

        public SensorListAdapter(Context ctx, LinkedList<Sensor> sensors) {
            this.ctx = ctx;
            this.sensors = sensors;
        }

        public void updateSensors(LinkedList<Sensor> sensors) {
            this.sensors = sensors;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each Sensor supplies its own view and convertView is not used, so the same View
            // object comes back for a position and its listeners are replaced on every getView.
            View sensorView = sensors.get(position).getSensorView();
            sensorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The list is read again at click time, so if updateSensors refilled it in the
                    // meantime, the click opens whichever sensor now sits at that index.
                    listener.showSensorDetailFragment(Sensor.getSensorFragment(sensors.get(position)));
                }
            });
            sensorView.setOnLongClickListener(new SensorLongClickListener(SensorListView.this, sensors.get(position)));
            return sensorView;
        }
    }

    /**
     * Each page is a CameraSensorView, so isViewFromObject compares identity and destroyItem only
     * detaches the view.
     */
    public class CameraViewPagerAdapter extends PagerAdapter {
        private Context context;
        private List<CameraSensorView> cameras;

        public CameraViewPagerAdapter(Context context, LinkedList<CameraSensorView> cameras) {
            this.context = context;
            this.cameras = cameras;
        }

        public void updateCameraDevices(List<CameraSensorView> cameras) {
            this.cameras = cameras;
            notifyDataSetChanged();
            // Every update returns the pager to the first page.
            viewPager.setCurrentItem(0);
        }

        public CameraSensorView getCameraView(int position) {
            return cameras.get(position);
        }

        @Override
        public int getCount() {
            return cameras.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged,
            // so a replaced list is shown in full.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            CameraSensorView cameraView = getCameraView(position);
            cameraView.findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IPCamSensorFragment iPCamSensorFragment = new IPCamSensorFragment();
                    // mCameraDevices is indexed by page position, so this needs one page per
                    // device, in the same order.
                    iPCamSensorFragment.setCameraDevice(mCameraDevices.get(position));
                    listener.showSensorDetailFragment(iPCamSensorFragment);
                }
            });
            cameraView.findViewById(R.id.parent).setOnLongClickListener(new CameraLongClickListener(SensorListView.this, cameraView));
            // A view that already has a parent cannot be added, so destroyItem must have removed
            // it before the same view is instantiated again.
            container.addView(cameraView);
            return cameraView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
