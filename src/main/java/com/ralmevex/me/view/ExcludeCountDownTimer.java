/*
 * Drives the 50 s countdown shown in the exclude dialog and ends the session when time runs out.
 */
package com.ralmevex.me.view;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class ExcludeCountDownTimer extends CountDownTimer {
       final TextView countdownText;
        final DialogOptionListener optionListener;

       ExcludeCountDownTimer(DialogOptionListener optionListener, long millisInFuture, long countDownInterval, final TextView countdownText) {
            super(millisInFuture, countDownInterval);
            this.optionListener = optionListener;
            this.countdownText = countdownText;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated: 12999 ms remaining displays 12.
            countdownText.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Acts only if the dialog is still open, so abort and save are not sent a second time
            // when Cancel or the device-excluded callback already closed it.
            if (optionListener.pageListener.sensorListView.excludeDialog != null && optionListener.pageListener.sensorListView.excludeDialog.isShowing()) {
                optionListener.pageListener.sensorListView.excludeDialog.dismiss();
                NetworkManager.doAbort(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
                NetworkManager.doSave(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
            }
        }
    };
