package com.ralmevex.me.view;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * Switches the camera that is leaving to a snapshot while the pager moves, and switches the page
 * it settles on back to live monitoring.
 */
class PageChangeListener  extends ViewPager.SimpleOnPageChangeListener {
     final SensorListView sensorListView;
     // Context used by the dialogs and network calls built on this listener
     final Context context;

    PageChangeListener(SensorListView sensorListView) {
         this.sensorListView = sensorListView;
         this.context = sensorListView.getContext();
     }

     int currentPosition = 0;
     boolean idle = true;

     @Override
     public void onPageSelected(int position) {
     }

     // Method that will be invoked when the current page is scrolled, either as part
     // of a programmatically initiated smooth scroll or a user initiated touch scroll
     @Override
     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         // Updated on every scroll frame, so it holds the leftmost visible page while moving and
         // the settled page once idle.
         currentPosition = position;
     }

     // Called when the scroll state changes:
     // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
     @Override
     public void onPageScrollStateChanged(int state) {
         // when the current view is in SCROLL_STATE_DRAGGING,
         // the idle status should be set to false
         if (idle == true && state != ViewPager.SCROLL_STATE_IDLE) {
             sensorListView.viewAdapter.getCameraView(currentPosition).changeToSnapshot();
             idle = false;
         }
         // the move to next view finished
         if (state == ViewPager.SCROLL_STATE_IDLE) {
             // Runs on every IDLE event, including a repeat IDLE with no movement in between.
             sensorListView.viewAdapter.getCameraView(currentPosition).changeToMonitor();
             idle = true;
         }
     }
 }
