/*
 * Searches the LAN for cameras when the add-camera dialog's search button is pressed and offers
 * the found UIDs as a single-choice list. Camera.SearchLAN is called directly inside onClick, so
 * the click handler does not return until the search does. Results are shown in
 * searchLanCameraDialog on SensorListView, and LanCameraSelectListener handles a pick. A null or
 * empty result shows a toast instead.
 */
package com.ralmevex.me.view;

import android.app.AlertDialog.Builder;
import android.view.View;
import android.widget.Toast;

import com.ralmevex.me.home.automation.pad.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.LinkedList;

class LanSearchListener implements View.OnClickListener {
             final DialogOptionListener optionListener;

            LanSearchListener(DialogOptionListener optionListener) {
                 this.optionListener = optionListener;
             }

             @Override
             public void onClick(View v) {
                 st_LanSearchInfo[] arrResp = Camera
                         .SearchLAN();
                 if (arrResp != null && arrResp.length > 0) {
                     final LinkedList<String> uids = new LinkedList<String>();
                     for (st_LanSearchInfo resp : arrResp) {
                         // trim strips leading and trailing characters up to U+0020, which
                         // includes NUL padding, so the UID can match typed or stored UIDs.
                         uids.add(new String(resp.UID).trim());
                     }
                     Builder searchLanReslutBuilder = new Builder(optionListener.pageListener.context);
                     searchLanReslutBuilder.setTitle(R.string.ui_gateway);
                     // -1 leaves no item checked at first; the same list is passed to the select
                     // listener, so a chosen index maps back to its UID.
                     searchLanReslutBuilder.setSingleChoiceItems(
                             uids.toArray(new String[uids.size()]),
                             -1, new LanCameraSelectListener(this, uids));
                     optionListener.pageListener.sensorListView.searchLanCameraDialog = searchLanReslutBuilder
                             .create();
                     optionListener.pageListener.sensorListView.searchLanCameraDialog.show();
                 } else {
                     Toast.makeText(optionListener.pageListener.context, R.string.sensor_remote_button,
                             Toast.LENGTH_SHORT).show();
                 }
             }
         }
