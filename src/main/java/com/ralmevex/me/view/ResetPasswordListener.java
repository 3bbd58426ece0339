/*
 * Second step of a reset, run from the confirmation dialog's positive button. It shows a prompt
 * with a masked text field. The positive button hands the field to ResetPasswordCheckListener, and
 * the negative button cancels.
 */
package com.ralmevex.me.view;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.ralmevex.me.home.automation.pad.R;

class ResetPasswordListener implements DialogInterface.OnClickListener {
         final DialogOptionListener optionListener;

        ResetPasswordListener(DialogOptionListener optionListener) {
             this.optionListener = optionListener;
         }

         @Override
         public void onClick(DialogInterface dialog, int which) {
             Builder builder = new Builder(optionListener.pageListener.context);
             builder.setTitle(R.string.sensor_status_insensitive);
             final EditText input = new EditText(optionListener.pageListener.context);
             // The password variation only works inside TYPE_CLASS_TEXT, so both flags are
             // combined to mask the typed characters.
             input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
             builder.setView(input);
             builder.setPositiveButton(R.string.dialog_list_item_off, new ResetPasswordCheckListener(this, input));
             builder.setNegativeButton(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text,
                     new ResetPasswordCancelListener(this));
             // show creates and displays the prompt in one call; unlike the dialogs kept on
             // SensorListView, this one is not stored anywhere.
             builder.show();
         }
     }
