/*
 * Handles the include dialog's Cancel button. If the dialog is still showing, it dismisses it,
 * which runs the dismiss listener from showIncludeDialog and cancels the countdown and any pending
 * include command. It then sends abort and save for the interface UID. The isShowing check keeps
 * it from repeating what the countdown or the callback already did.
 */
package com.ralmevex.me.view;

import android.content.DialogInterface;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class IncludeCancelListener implements DialogInterface.OnClickListener {
         final DialogOptionListener optionListener;

        IncludeCancelListener(DialogOptionListener optionListener) {
             this.optionListener = optionListener;
         }

         @Override
         public void onClick(DialogInterface dialog, int which) {
             if (optionListener.pageListener.sensorListView.includeDialog != null && optionListener.pageListener.sensorListView.includeDialog.isShowing()) {
                 optionListener.pageListener.sensorListView.includeDialog.dismiss();
                 NetworkManager.doAbort(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
                 NetworkManager.doSave(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
             }
         }
     }
