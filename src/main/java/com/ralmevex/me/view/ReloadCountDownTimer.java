/*
 * Ends the reload wait shown by showReloadDialog. It ignores ticks and, when time runs out, closes
 * the reload dialog and requests server data. The isShowing check means data is fetched only if
 * the dialog is still open at that moment.
 */
package com.ralmevex.me.view;

import android.os.CountDownTimer;

import com.ralmevex.me.home.automation.pad.NetworkManager;

class ReloadCountDownTimer extends CountDownTimer {
        final DialogOptionListener optionListener;

       ReloadCountDownTimer(DialogOptionListener optionListener, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.optionListener = optionListener;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (optionListener.pageListener.sensorListView.reloadDialog != null && optionListener.pageListener.sensorListView.reloadDialog.isShowing()) {
                optionListener.pageListener.sensorListView.reloadDialog.dismiss();
                NetworkManager.getServerData(optionListener.pageListener.context);
            }
        }
    };
