package com.ralmevex.me.view;

import android.os.CountDownTimer;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;

/**
 * Sends the exclude command once when the delay ends. Closing the exclude dialog before then
 * cancels it.
 */
class ExcludeTimer extends CountDownTimer {
       final DialogOptionListener optionListener;

        ExcludeTimer(DialogOptionListener optionListener, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.optionListener = optionListener;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            NetworkManager.doExclude(optionListener.pageListener.context, ((MainActivity) optionListener.pageListener.context).getInterface().uid);
        }
    };
