/*
 * Checks the password typed into the reset prompt against NetworkManager.password. On a match it
 * resets the interface and clears the local sensor state: the grid, the room fragment's sensors
 * and the detail pane. A mismatch only shows a long toast and sends nothing.
 */
package com.ralmevex.me.view;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BlankSensorFragment;

class ResetPasswordCheckListener implements DialogInterface.OnClickListener {
                 final ResetPasswordListener resetPasswordListener;
                 final EditText passwordInput;

                ResetPasswordCheckListener(ResetPasswordListener resetPasswordListener, EditText passwordInput) {
                     this.resetPasswordListener = resetPasswordListener;
                     this.passwordInput = passwordInput;
                 }

                 @Override
                 public void onClick(DialogInterface dialog, int which) {

                     String typedPassword = passwordInput.getText().toString();
                     // The comparison is exact, so case and spacing must match the stored
                     // password.
                     if (!typedPassword.equals(NetworkManager.password)) {
                         Toast.makeText(resetPasswordListener.optionListener.pageListener.context, R.string.sensor_siren, Toast.LENGTH_LONG).show();
                     } else {
                         // The local clearing below follows this call directly and does not depend
                         // on its result.
                         NetworkManager.doReset(resetPasswordListener.optionListener.pageListener.context, ((MainActivity) resetPasswordListener.optionListener.pageListener.context).getInterface().uid);
                         // Passing null for the interfaces empties the grid: updateSensors removes
                         // each sensor's observer, clears the list and adds nothing.
                         resetPasswordListener.optionListener.pageListener.sensorListView.updateSensors(resetPasswordListener.optionListener.pageListener.context, null);
                         ((MainActivity) resetPasswordListener.optionListener.pageListener.context).roomFragment.removedFromNetworkAndRemoveAllSensor();
                         ((MainActivity) resetPasswordListener.optionListener.pageListener.context).sensorFragment.showSensorDetailFragment(new BlankSensorFragment());
                     }
                 }
             }
