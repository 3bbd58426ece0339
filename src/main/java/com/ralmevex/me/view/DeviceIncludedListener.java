/*
 * Reacts to MainActivity's device-included callback. If the include dialog is still showing, it
 * dismisses it and sends abort, then save, for the interface UID. The isShowing check means a
 * callback that arrives after the countdown or Cancel already closed the dialog sends nothing
 * again.
 */
package com.ralmevex.me.view;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class DeviceIncludedListener implements MainActivity.OnDeviceIncluded {
         final DialogOptionListener optionListener;

        DeviceIncludedListener(DialogOptionListener optionListener) {
             this.optionListener = optionListener;
         }

         @Override
         public void onIncluded() {
             if (optionListener.pageListener.sensorListView.includeDialog != null && optionListener.pageListener.sensorListView.includeDialog.isShowing()) {
                 optionListener.pageListener.sensorListView.includeDialog.dismiss();
                 NetworkManager.doAbort(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
                 NetworkManager.doSave(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
             }
         }

     }
