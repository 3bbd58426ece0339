/*
 * Holds two shared static lists of sensor type codes, filled once when the class loads, and a
 * reset hook that subclasses override. Its inner abstract touch listener sends touch events
 * through a GestureDetector and turns a confirmed single tap into a call to the subclass's
 * onClick.
 */
package com.ralmevex.me.fragment;

import android.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralmevex.me.define.Sensor;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
    /**
     * *************Legal sensor Type***************************
     */
    public static final ArrayList<Integer> LEGAL_SENSOR = new ArrayList<>();
    /**
     * Sensor codes accepted as macro events. The static block below fills this list together with
     * LEGAL_SENSOR.
     */
    public static final ArrayList<Integer> LEGAL_MACRO_EVENT_SENSOR = new ArrayList<>();

    static {
        // Runs once when the class loads, so both lists are filled before anything reads them.
        // Both lists are public and mutable, so any change made elsewhere is seen by every
        // fragment.
        LEGAL_SENSOR.add(Sensor.Siren);
        LEGAL_SENSOR.add(Sensor.Switch);
        LEGAL_SENSOR.add(Sensor.Meter);
        LEGAL_SENSOR.add(Sensor.Currtain);
        LEGAL_SENSOR.add(Sensor.Dimmer);
        LEGAL_SENSOR.add(0);
        LEGAL_SENSOR.add(Sensor.DoorLock);

        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Meter2);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Temperature);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Illumination);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.DoorWindow);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.PIR);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Remote);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Flood);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.SmartButton);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Humidity);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Smoke);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.CO);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.CO2);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Glass);
        LEGAL_MACRO_EVENT_SENSOR.add(Sensor.GPIO);
    }

    /**
     * The default does nothing; subclasses override it to clear their own state.
     */
    public void reset() {
        //override to do the reset
    }

    /**
     * This is an inner class, and getActivity() is read when the detector field is built. The
     * fragment must therefore be attached when the listener is constructed.
     */
    protected abstract class MyOnTouchListener implements View.OnTouchListener {
        private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored and reported as unhandled.
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets the detector keep receiving the rest of the gesture, so
                // it can later report the tap.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // The detector calls this only after it rules out a double tap, so onClick fires
                // slightly after a plain tap.
                onClick();
                return false;
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is returned to the view, so true from onDown keeps the move
            // and up events coming.
            return gestureDetector.onTouchEvent(event);
        }

        public abstract void onClick();
    }
}
