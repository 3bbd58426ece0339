/*
 * Starts a sensor drag on long press. It shows the shadow and attaches a SensorDragListener
 * carrying this sensor, consuming the press. No view is switched to a snapshot here.
 */
package com.ralmevex.me.view;

import android.view.View;

import com.ralmevex.me.define.Sensor;

class SensorLongClickListener implements View.OnLongClickListener {
      final Sensor sensor;
        final SensorListView sensorListView;

       SensorLongClickListener(SensorListView sensorListView, Sensor sensor) {
            this.sensorListView = sensorListView;
            this.sensor = sensor;
        }

        @Override
        public boolean onLongClick(View v) {
            Sensor.showShadow(v);
            v.setOnDragListener(sensorListView.new SensorDragListener(sensor));
            return true;
        }
    }
