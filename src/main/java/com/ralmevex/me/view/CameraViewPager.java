package com.ralmevex.me.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDevice.CameraSensorView;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.IPCamSensorFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * The camera strip of the scene page: one page per camera, as SensorListView's camera pager. The
 * page shown plays live, a page that is being left turns to its snapshot, and a click on a page
 * opens the camera's detail through the host.
 */
public class CameraViewPager extends ViewPager {
    private LinkedList<CameraDevice> mCameraDevices = new LinkedList<CameraDevice>();
    private List<CameraSensorView> mCameraViews = new LinkedList<CameraSensorView>();
    private CameraPagerAdapter mAdapter = new CameraPagerAdapter();
    private SensorListView.CallbackListener mListener;
    /**
     * Whether the pager was idle before the latest scroll state change.
     */
    private boolean mIdle = true;

    public CameraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The current item is still the page being left when a drag starts, and the page
                // settled on once the pager is idle again.
                if (mIdle && state != SCROLL_STATE_IDLE) {
                    mCameraViews.get(getCurrentItem()).changeToSnapshot();
                } else if (state == SCROLL_STATE_IDLE) {
                    mCameraViews.get(getCurrentItem()).changeToMonitor();
                }
                // Updated after both checks, so the first non-idle state of a drag still sees the
                // earlier idle value. That turns the page being left to its snapshot only once per
                // drag.
                mIdle = state == SCROLL_STATE_IDLE;
            }
        });
    }

    /**
     * The host (the Context) must implement SensorListView.CallbackListener; it shows the camera
     * detail when a page is clicked.
     */
    public void initCamera(Context ctx, LinkedList<CameraDevice> cameraDevices) {
        mListener = (SensorListView.CallbackListener) ctx;
        updateCamera(cameraDevices);
    }

    /**
     * Builds one page per camera and goes back to the first page, which plays live. The strip is
     * hidden when there is no camera.
     */
    public void updateCamera(LinkedList<CameraDevice> cameraDevices) {
        // The list is kept by reference, so a page click reads the caller's list as it is at click
        // time.
        mCameraDevices = cameraDevices;
        mCameraViews = CameraDevice.composeCameraPages(cameraDevices);
        // The adapter is notified before setCurrentItem, so the pager knows the new page count.
        mAdapter.notifyDataSetChanged();
        setCurrentItem(0);
        if (cameraDevices.size() > 0) {
            setVisibility(View.VISIBLE);
            // Only the first page is turned live here. The others are left as composeCameraPages
            // built them.
            mCameraViews.get(0).changeToMonitor();
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Turns every page live, not only the one shown.
     */
    public void startAllCameraView() {
        for (CameraSensorView cameraView : mCameraViews) {
            cameraView.changeToMonitor();
        }
    }

    public void stopAllCameraView() {
        for (CameraSensorView cameraView : mCameraViews) {
            cameraView.changeToSnapshot();
        }
    }

    class CameraPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCameraViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The pages are rebuilt on every update
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The pages are the camera views themselves, as instantiateItem returns them.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            CameraSensorView cameraView = mCameraViews.get(position);
            // The listener is set again each time the page is instantiated, with that page's
            // position.
            cameraView.findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IPCamSensorFragment iPCamSensorFragment = new IPCamSensorFragment();
                    // The camera is looked up by position at click time, so mCameraDevices and
                    // mCameraViews must keep the same order.
                    iPCamSensorFragment.setCameraDevice(mCameraDevices.get(position));
                    mListener.showSensorDetailFragment(iPCamSensorFragment);
                }
            });
            // A view can have only one parent. destroyItem removes it before the same view is
            // added again.
            container.addView(cameraView);
            return cameraView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
