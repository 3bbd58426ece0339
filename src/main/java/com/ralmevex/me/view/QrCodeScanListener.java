/*
 * Starts a ZXing scan limited to QR code types, with the shared context cast to Activity, so that
 * context must be an Activity. It then sets MainActivity's mShouldFinish flag to false.
 */
package com.ralmevex.me.view;

import android.app.Activity;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralmevex.me.home.automation.pad.MainActivity;

class QrCodeScanListener implements View.OnClickListener {
         final DialogOptionListener optionListener;

        QrCodeScanListener(DialogOptionListener optionListener) {
             this.optionListener = optionListener;
         }

         @Override
         public void onClick(View view) {
             IntentIntegrator integrator = new IntentIntegrator((Activity) optionListener.pageListener.context);
             integrator.setTitle("SensorListFragment");
             integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
             ((MainActivity) optionListener.pageListener.context).mShouldFinish = false;
         }
     }
