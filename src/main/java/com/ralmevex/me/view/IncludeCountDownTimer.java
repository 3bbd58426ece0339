/*
 * Drives the 50 s countdown shown in the include dialog and ends the session when time runs out.
 */
package com.ralmevex.me.view;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

class IncludeCountDownTimer extends CountDownTimer {
       final TextView countdownText;
        final DialogOptionListener optionListener;

       IncludeCountDownTimer(DialogOptionListener optionListener, long millisInFuture, long countDownInterval, TextView countdownText) {
            super(millisInFuture, countDownInterval);
            this.optionListener = optionListener;
            this.countdownText = countdownText;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated: 3500 ms remaining displays 3.
            countdownText.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Acts only if the dialog is still open, so abort and save are not sent a second time
            // when Cancel or the device-included callback already closed it.
            if (optionListener.pageListener.sensorListView.includeDialog != null && optionListener.pageListener.sensorListView.includeDialog.isShowing()) {
                optionListener.pageListener.sensorListView.includeDialog.dismiss();
                NetworkManager.doAbort(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
                NetworkManager.doSave(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
            }
        }
    };
