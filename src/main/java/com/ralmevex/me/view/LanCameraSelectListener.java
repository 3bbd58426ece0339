/*
 * Handles a pick in the LAN search result list. The chosen index is looked up in the same UID list
 * the items were built from, and that UID goes into the add-camera dialog's UID field.
 */
package com.ralmevex.me.view;

import android.content.DialogInterface;

import java.util.LinkedList;

class LanCameraSelectListener implements DialogInterface.OnClickListener {
                     final LinkedList uids;
                     final LanSearchListener lanSearchListener;

                    LanCameraSelectListener(LanSearchListener lanSearchListener, LinkedList uids) {
                         this.lanSearchListener = lanSearchListener;
                         this.uids = uids;
                     }

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // The UID is copied only while the add-camera dialog is showing, but the
                         // result list is dismissed either way.
                         if (lanSearchListener.optionListener.pageListener.sensorListView.addCamDialog.isShowing())
                             lanSearchListener.optionListener.pageListener.sensorListView.uidInput.setText((String) uids.get(which));
                         lanSearchListener.optionListener.pageListener.sensorListView.searchLanCameraDialog.dismiss();
                     }
                 }
