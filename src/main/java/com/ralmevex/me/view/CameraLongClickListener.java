/*
 * Starts a camera drag on long press. The camera page switches to its snapshot, a shadow is shown
 * for the pressed view, and a SensorDragListener carrying the camera device is attached. Returning
 * true consumes the press, so no click follows.
 */
package com.ralmevex.me.view;

import android.view.View;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.Sensor;

class CameraLongClickListener implements View.OnLongClickListener {
         final CameraDevice.CameraSensorView cameraSensorView;
         final SensorListView sensorListView;

        CameraLongClickListener(SensorListView sensorListView, final CameraDevice.CameraSensorView cameraSensorView) {
             this.sensorListView = sensorListView;
             this.cameraSensorView = cameraSensorView;
         }

         @Override
         public boolean onLongClick(View v) {
             cameraSensorView.changeToSnapshot();
             Sensor.showShadow(v);
             v.setOnDragListener(sensorListView.new SensorDragListener(cameraSensorView.getCameraDevice()));
             return true;
         }
     }
