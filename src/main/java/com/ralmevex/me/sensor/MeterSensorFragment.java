/*
 * Shows a metering plug: it draws the plug's on/off state from its channel's basicvalue, shows the
 * reading with its unit, and lists the sensor's logged events. A tap on the switch image flips the
 * state between 0 and 255, sends it to the device through NetworkManager, writes it back into the
 * channel and redraws both images. While the fragment is resumed, a local broadcast receiver on
 * the "Event" action refreshes the reading on meter reports and redraws the switch on status
 * updates. Views are looked up in onCreateView and must exist before onActivityCreated reads and
 * wires them.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class MeterSensorFragment extends BasicSensorFragment {

    private LoggerListView listView;
    /**
     * Last known switch state: 0 means off and any positive value means on, while taps set it to
     * exactly 0 or 255.
     */
    private int isOn = 0;

    protected ImageView icon;
    private ImageView switchImg;
    protected TextView mValueTv;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // listView is set only after onCreateView has run, so on a first attach this is skipped
        // and the list is refreshed only when a view already exists.
        if (listView != null) {
            listView.updateLogger();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout parameters from the container are applied and
        // the view is not attached here; the framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_meter, null);

        listView = view.findViewById(R.id.listView1);

        icon = view.findViewById(R.id.imageView1);
        switchImg = view.findViewById(R.id.imageView2);
        mValueTv = view.findViewById(R.id.value);

        // this channel type has no switch
        if (getSensor().getChannel().functype == Sensor.Meter2) {
            switchImg.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so the receiver gets events only while the
        // fragment is resumed; events sent while it is paused are not delivered to it.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        eventReceiver,
                        new IntentFilter("Event"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(eventReceiver);

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The starting state comes from the channel's stored value, so the images match the device
        // before any event arrives.
        isOn = getSensor().getChannel().basicvalue;
        changeSwitchAndIconImage(switchImg, isOn);

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);

        switchImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any positive value, such as 128 from the device, counts as on and becomes 0; 0
                // becomes 255.
                if (isOn > 0) {
                    isOn = 0;
                } else {
                    isOn = 255;
                }
                NetworkManager.sendCommandToDevice(getActivity(),
                        getSensor().getDevice(), getSensor().getChannel(),
                        isOn, "Plug on");

                // The channel is updated locally right after sending, without waiting for a reply,
                // so a later StatusUpdate that reads basicvalue sees this value until the device
                // changes it.
                getSensor().getChannel().basicvalue = isOn;
                changeSwitchAndIconImage(switchImg, isOn);
            }
        });
        updateValue();
    }

    private void updateValue() {
        // Value and unit are joined with no space, so a value of 12 with a unit "W" shows as
        // "12W".
        mValueTv.setText(Sensor.getValue(getSensor()) +
                Sensor.getUnit(getSensor()));
    }

    /**
     * One threshold picks both images: a positive value draws the on switch and getOnImageIcon,
     * and zero or a negative value draws the off pair.
     */
    private void changeSwitchAndIconImage(ImageView switchImg, int isPlugOn) {
        if (isPlugOn > 0) {
            switchImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_plug_on));
            icon.setImageResource(getOnImageIcon());
        } else {
            switchImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_plug_off));
            icon.setImageResource(getOffImageIcon());
        }
    }

    /**
     * Subclasses can override these two hooks to show their own icons, and
     * changeSwitchAndIconImage calls them on every redraw.
     */
    @DrawableRes
    protected int getOffImageIcon() {
        return R.drawable.ic_plug_02;
    }

    @DrawableRes
    protected int getOnImageIcon() {
        return R.drawable.ic_plug_01;
    }

    /**
     * Lets subclasses redraw through the private switch image, which they cannot reach directly.
     */
    protected void changeSwitchAndIconImage(int value) {
        changeSwitchAndIconImage(switchImg, value);
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without event_code yields -1, which matches no case, so it is ignored.
            int code = intent.getIntExtra("event_code", -1);
            int value = intent.getIntExtra("value", -1);
            int idx = intent.getIntExtra("sensor", -1);

            switch (code) {
                case Event.MeterReport:
                    // refresh the displayed reading
                    updateValue();
                    break;
                case Event.StatusUpdate:
                    // switch state reported by a device: any plug's report comes here, so the state
                    // is read from this plug's channel, which the report has already updated
                    isOn = getSensor().getChannel().basicvalue;
                    changeSwitchAndIconImage(isOn);
                    break;
            }
        }
    };
}
