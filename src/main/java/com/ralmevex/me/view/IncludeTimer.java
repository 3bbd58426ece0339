/*
 * onTick is empty and onFinish calls doInclude for the interface UID from MainActivity.
 * showIncludeDialog starts it with 1000 ms, so the include command follows the immediate abort by
 * one second.
 */
package com.ralmevex.me.view;

import android.os.CountDownTimer;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

/**
 * Sends the include command once when the delay ends, unless the include dialog was closed first.
 */
class IncludeTimer extends CountDownTimer {
        final DialogOptionListener optionListener;

       IncludeTimer(DialogOptionListener optionListener, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.optionListener = optionListener;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            NetworkManager.doInclude(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
        }
    };
