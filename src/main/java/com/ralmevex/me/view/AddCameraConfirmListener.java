/*
 * Handles the confirm button of the add-camera dialog. It reads the UID from the uidInput field
 * shared on SensorListView and the password from the dialog's own field. It stops with a toast on
 * empty input or a duplicate UID, and silently once four cameras exist. Otherwise it adds a new
 * CameraDevice to MainActivity's static sCameraDevices list, starts it, asks the activity to
 * refresh its cameras, sends the new data to the server, shows the camera pager and clears
 * addCamDialog.
 */
package com.ralmevex.me.view;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

class AddCameraConfirmListener implements DialogInterface.OnClickListener {
                     final EditText passwordInput;
                     final DialogOptionListener optionListener;

                    AddCameraConfirmListener(DialogOptionListener optionListener, EditText passwordInput) {
                         this.optionListener = optionListener;
                         this.passwordInput = passwordInput;
                     }

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // The UID field lives on SensorListView, not in this listener, because
                         // LanCameraSelectListener also writes into it; it must be the field set
                         // by the latest showAddCameraDialog.
                         String uid = optionListener.pageListener.sensorListView.uidInput.getText().toString();
                         String password = passwordInput.getText().toString();
                         if (uid.isEmpty()) {
                             Toast.makeText(optionListener.pageListener.context,R.string.sensor_name_smartbutton, Toast.LENGTH_SHORT).show();
                             return;
                         } else if (password.isEmpty()) {
                             Toast.makeText(optionListener.pageListener.context,R.string.sensor_name_smartbutton, Toast.LENGTH_SHORT).show();
                             return;
                         }
                         // Returns without a message once 4 cameras exist.
                         if (MainActivity.sCameraDevices.size() >= 4) {
                             return;
                         }
                         // UIDs are compared with plain equals, so a UID that differs only in case
                         // or surrounding spaces counts as a new camera.
                         for (CameraDevice device : MainActivity.sCameraDevices) {
                             if (device.uid.equals(uid)) {
                                 Toast.makeText(optionListener.pageListener.context, R.string.sensor_name_smoke, Toast.LENGTH_SHORT).show();
                                 return;
                             }
                         }
                         // The UID is passed for two of the constructor arguments, next to the
                         // fixed string admin and the typed password.
                         CameraDevice cameraDevice = new CameraDevice(optionListener.pageListener.context, uid, uid, "admin", password);
                         MainActivity.sCameraDevices.add(cameraDevice);
                         cameraDevice.start(null);
                         ((MainActivity) optionListener.pageListener.context).updateCamera();
                         NetworkManager.sendNewInfosToServer(optionListener.pageListener.context);
                         optionListener.pageListener.sensorListView.getPagerLayout().setVisibility(View.VISIBLE);
                         // Clearing addCamDialog makes the next showAddCameraDialog build a fresh
                         // dialog with empty fields instead of showing this one again.
                         optionListener.pageListener.sensorListView.addCamDialog = null;
                     }
                 }
