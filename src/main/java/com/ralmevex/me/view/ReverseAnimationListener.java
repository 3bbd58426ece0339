/*
 * Chains animations on SensorListView's page indicator. When the watched animation ends,
 * nextAnimation starts on the indicator; start and repeat events are ignored.
 */
package com.ralmevex.me.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class ReverseAnimationListener implements Animation.AnimationListener {
        final SensorListView sensorListView;
        final AlphaAnimation nextAnimation;

       ReverseAnimationListener(SensorListView sensorListView, AlphaAnimation nextAnimation) {
            this.sensorListView = sensorListView;
            this.nextAnimation = nextAnimation;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            sensorListView.getIndicator().startAnimation(nextAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }
