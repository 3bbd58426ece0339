/*
 * Acts on the option list shown by a long press on the sensor page and builds the dialog each
 * option needs. Every dialog it opens is stored in a public field on SensorListView, so the timers
 * and button listeners in this package can find it, check isShowing and dismiss it; they all reach
 * back through pageListener. Include and exclude each combine four parts: a visible countdown, an
 * immediate abort, a delayed command and a MainActivity callback, and any of these may end the
 * session.
 */
package com.ralmevex.me.view;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

class DialogOptionListener implements DialogInterface.OnClickListener {
     /**
      * Supplies the shared Context and the SensorListView that holds the dialog fields for every
      * listener built from this one.
      */
     final PageChangeListener pageListener;

    DialogOptionListener(PageChangeListener pageListener) {
         this.pageListener = pageListener;
     }

     @Override
     public void onClick(DialogInterface dialog, int which) {
         // which is the index picked in the sensor_list_options array; any index outside 0 to 5
         // only closes the list.
         switch (which) {
             case 0:
                 showIncludeDialog();
                 break;
             case 1:
                 showExcludeDialog();
                 break;
             case 2:
                 // Save needs no dialog and is sent straight away for the interface UID that
                 // MainActivity provides.
                 NetworkManager.doSave(pageListener.context, ((MainActivity) pageListener.context).getInterface().uid);
                 break;
             case 3:
                 showResetDialog();
                 break;
             case 4:
                 showReloadDialog();
                 break;
             case 5:
                 showAddCameraDialog();
                 break;
         }
         // The option list is closed in every case, after any new dialog has already been shown.
         dialog.dismiss();
     }

     /**
      * Only the positive button continues, to ResetPasswordListener, which then asks for the
      * password, so a reset needs this confirmation and a correct password.
      */
     public void showResetDialog() {
         AlertDialog.Builder builder = new AlertDialog.Builder(pageListener.context);
         builder.setTitle(R.string.dialog_list_item_secs);// 设置对话框上显示的标题
         builder.setMessage(R.string.dialog_list_item_mins); // 设置要显示的信息
         builder.setPositiveButton(R.string.dialog_list_item_off, new ResetPasswordListener(this));
         builder.setNegativeButton(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text, null);
         builder.create().show();

     }

     /**
      * Shows a message that cannot be cancelled for 3000 ms; ReloadCountDownTimer then closes it
      * and fetches server data, and the 1000 ms interval has no effect because its onTick is
      * empty.
      */
     public void showReloadDialog() {
         Builder builder = new Builder(pageListener.context);
         builder.setMessage(com.belbezo.android.R.string.app_name);
         builder.setCancelable(false);
         pageListener.sensorListView.reloadDialog = builder.create();
         pageListener.sensorListView.reloadDialog.show();
         new ReloadCountDownTimer(this, 3000, 1000).start();

     }

     /**
      * Runs three timers at once: a 50 s on-screen countdown that auto-aborts, a doAbort sent
      * right away, and the exclude command sent 2 s later. The dialog closes on whichever comes
      * first: the countdown, the Cancel button or the device-excluded callback, and closing it
      * cancels the timers still running.
      */
     public void showExcludeDialog() {
         Builder builder = new Builder(pageListener.context);
         LayoutInflater factory = LayoutInflater.from(pageListener.context);
         // Include and exclude share the dialog_modify_apmode layout, and only its countdown
         // TextView is used.
         View view = factory.inflate(R.layout.dialog_modify_apmode, null);
         final TextView countdownText = (TextView) view.findViewById(R.id.countdown);
         builder.setView(view);
         builder.setMessage(com.google.android.gms.gcm.R.string.common_google_play_services_unsupported_title);
         // Back presses and outside touches cannot close it, so every way out goes through a
         // listener that sends abort and save.
         builder.setCancelable(false);
         builder.setPositiveButton(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text,
         		new ExcludeCancelListener(this));
         // Stored on SensorListView before it is shown, so the countdown, Cancel and callback
         // listeners can reach it.
         pageListener.sensorListView.excludeDialog = builder.create();
         pageListener.sensorListView.excludeDialog.show();

         // 50000 ms at 1000 ms ticks; onTick drops the remainder, so 49600 ms left shows 49.
         final CountDownTimer countDown = new ExcludeCountDownTimer(this, 50000, 1000, countdownText).start();
         // The abort goes out at once and the exclude command only 2000 ms later through
         // ExcludeTimer, so the abort always comes first.
         NetworkManager.doAbort(pageListener.context, ((MainActivity) pageListener.context).getInterface().uid);
         final CountDownTimer exclude = new ExcludeTimer(this, 2000, 2000).start();
         ((MainActivity) pageListener.context).setOnDeviceExcluded(new DeviceExcludedListener(this));
         // However the dialog closes, its timers end with it: a later dialog keeps its own session,
         // and a Cancel within the 2 s sends no exclude command.
         pageListener.sensorListView.excludeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
             @Override
             public void onDismiss(DialogInterface dialog) {
                 countDown.cancel();
                 exclude.cancel();
             }
         });

     }

     /**
      * Works like showExcludeDialog but with the include listeners, and the include command
      * follows the abort after 1000 ms instead of 2000 ms.
      */
     public void showIncludeDialog() {
         Builder builder = new Builder(pageListener.context);
         LayoutInflater factory = LayoutInflater.from(pageListener.context);
         View view = factory.inflate(R.layout.dialog_modify_apmode, null);
         final TextView countdownText = (TextView) view.findViewById(R.id.countdown);
         builder.setView(view);
         builder.setMessage(com.google.android.gms.gcm.R.string.common_google_play_services_updating_title);
         builder.setCancelable(false);
         builder.setPositiveButton(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text,
         		new IncludeCancelListener(this));
         pageListener.sensorListView.includeDialog = builder.create();
         pageListener.sensorListView.includeDialog.show();

         final CountDownTimer countDown = new IncludeCountDownTimer(this, 50000, 1000, countdownText).start();
         NetworkManager.doAbort(pageListener.context, ((MainActivity) pageListener.context).getInterface().uid);
         final CountDownTimer include = new IncludeTimer(this, 1000, 1000).start();
         ((MainActivity) pageListener.context).setOnDeviceAdded(new DeviceIncludedListener(this));
         // Dismissing by any path cancels both timers, so a Cancel within the first second sends
         // no include command.
         pageListener.sensorListView.includeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
             @Override
             public void onDismiss(DialogInterface dialog) {
                 countDown.cancel();
                 include.cancel();
             }
         });
     }

     /**
      * The dialog is reused while addCamDialog is non-null, so after Cancel or a rejected confirm
      * it reappears with its text still in place. Only a successful AddCameraConfirmListener
      * clears it and forces a new, empty dialog.
      */
     public void showAddCameraDialog() {
         if (pageListener.sensorListView.addCamDialog == null) {
             LayoutInflater factory = LayoutInflater.from(pageListener.context);
             View view = factory.inflate(android.support.design.R.layout.abc_action_menu_item_layout, null);
             // Kept on SensorListView rather than in a local, because AddCameraConfirmListener
             // reads it and LanCameraSelectListener writes to it later.
             pageListener.sensorListView.uidInput = (EditText) view.findViewById(com.google.android.gms.R.color.common_plus_signin_btn_text_light_pressed);
             EditText passwordInput = (EditText) view.findViewById(R.color.default_circle_indicator_stroke_color);
             Button qrcode = (Button) view.findViewById(R.color.default_circle_indicator_fill_color);
             Button searchLan = (Button) view.findViewById(R.color.default_circle_indicator_page_color);
             // The fields are blanked only when the dialog is first built, not on each show.
             pageListener.sensorListView.uidInput.setText("");
             passwordInput.setText("");
             qrcode.setOnClickListener(new QrCodeScanListener(this));
             searchLan.setOnClickListener(new LanSearchListener(this));
             Builder builder = new Builder(pageListener.context);
             builder.setView(view);
             builder.setPositiveButton(R.string.dialog_list_item_off,
             		new AddCameraConfirmListener(this, passwordInput));
             builder.setNegativeButton(com.google.android.gms.gcm.R.string.common_google_play_services_restricted_profile_text,
             		null);
             pageListener.sensorListView.addCamDialog = builder.create();
         }
         pageListener.sensorListView.addCamDialog.show();
     }
 }
