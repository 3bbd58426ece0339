/*
 * Shows a motion sensor: it lists its logged events, lets the user set a level from 0 to 255 with
 * a seek bar that is sent to the device when a drag ends, and animates the icon when motion is
 * reported. A local broadcast receiver, active only between onResume and onPause, calls pirTrigger
 * on each PIRTrigger event. pirTrigger runs a ten-second CountDownTimer that swaps the icon every
 * half second and, when it ends, restores the idle icon and hides the status text. onResume moves
 * the seek bar to the value held by LocalStorageManager, so the views from onCreateView must exist
 * before it runs.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class PIRSensorFragment extends BasicSensorFragment {
    private LoggerListView listView;

    private SeekBar seekBar;
    private ImageView icon;
    private TextView mStatusView;

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without event_code yields -1 and matches no case.
            int code = intent.getIntExtra("event_code", -1);

            switch (code) {
                case Event.PIRTrigger:
                    // motion detected
                    mStatusView.setVisibility(View.VISIBLE);
                    // Each event starts a new timer in place of the one still running, so the
                    // status shows for ten seconds after the last event.
                    pirTrigger();
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(eventReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        eventReceiver,
                        new IntentFilter("Event"));

        // The bar position is read from storage on every resume and replaces whatever position the
        // last drag left in the bar.
        value = LocalStorageManager.getPIRValue(getActivity());
        seekBar.setProgress(value);
    }

    private int value;
    /**
     * Only one timer is held at a time; pirTrigger cancels the previous one before replacing it.
     */
    private CountDownTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pir, null);

        listView = view.findViewById(R.id.listView1);
        seekBar = view.findViewById(R.id.seekBar1);
        icon = view.findViewById(R.id.imageView1);
        mStatusView = view.findViewById(R.id.status);

        // The bar spans 0 to 255, so a value sent from onStopTrackingTouch stays in that range.
        final int MAX_VALUE = 255;
        seekBar.setMax(MAX_VALUE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The command goes out only when the finger lifts, so one drag sends one value rather
            // than one value for each progress step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                value = seekBar.getProgress();
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), value, "Change PIR Value");
            }
        });
    }

    private void pirTrigger() {
        if (timer != null) {
            timer.cancel();
        }
        // A total of 10000 ms with a 500 ms interval gives about 20 ticks, and each tick swaps
        // between the two icons.
        timer = new CountDownTimer(1000 * 10, 500) {
            // Starts false, so the first tick draws the idle icon and the second draws the running
            // one.
            public boolean isRunning;

            @Override
            public void onTick(long millisUntilFinished) {
                if (isRunning) {
                    icon.setImageResource(R.drawable.ic_pir_run);
                } else {
                    icon.setImageResource(R.drawable.ic_pir_01);
                }
                isRunning = !isRunning;
            }

            @Override
            public void onFinish() {
                // Resets to the idle icon whatever the last tick drew, so the animation ends on
                // the idle image.
                icon.setImageResource(R.drawable.ic_pir_01);
                icon.setTag(null);

                mStatusView.setVisibility(View.INVISIBLE);
            }
        };
        timer.start();
    }
}
