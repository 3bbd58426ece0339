/*
 * Reacts to MainActivity's device-excluded callback. If the exclude dialog is still showing, it
 * dismisses it and sends abort, then save, for the interface UID. The isShowing check means a
 * callback that arrives after the countdown or Cancel already closed the dialog sends nothing
 * again.
 */
package com.ralmevex.me.view;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class DeviceExcludedListener implements MainActivity.OnDeviceExcluded {
         final DialogOptionListener optionListener;

        DeviceExcludedListener(DialogOptionListener optionListener) {
             this.optionListener = optionListener;
         }

         @Override
         public void onExcluded() {
             if (optionListener.pageListener.sensorListView.excludeDialog != null && optionListener.pageListener.sensorListView.excludeDialog.isShowing()) {
                 optionListener.pageListener.sensorListView.excludeDialog.dismiss();
                 NetworkManager.doAbort(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
                 NetworkManager.doSave(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
             }
         }
     }
