/*
 * Chains animations on SensorListView's page indicator. When the animation it listens to ends, the
 * AlphaAnimation given at construction starts on the indicator; start and repeat events are
 * ignored.
 */
package com.ralmevex.me.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeAnimationListener implements Animation.AnimationListener {
        final SensorListView sensorListView;
        final AlphaAnimation animation;

       FadeAnimationListener(SensorListView sensorListView, AlphaAnimation animation) {
            this.sensorListView = sensorListView;
            this.animation = animation;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            sensorListView.getIndicator().startAnimation(animation);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }

    }
