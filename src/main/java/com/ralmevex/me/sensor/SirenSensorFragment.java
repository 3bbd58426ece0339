/*
 * Lets the user pick one of six siren tones or mute them, and lists the sensor's logged events.
 * Tapping a tone image redraws all six in white, marks the tapped one red, stores its index in
 * currentSiren and sends the index plus one to the device. The mute text sends SIREN_VALUE_OFF and
 * turns the red image white again. DRAWABLE_ID, DRAWABLE_P_ID and RES_ID are indexed in step by
 * the same position from 0 to SIZE-1, so their orders must match.
 */
package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class SirenSensorFragment extends BasicSensorFragment {

    private LoggerListView listView;

    /**
     * Its length must equal SIZE and the lengths of the three id arrays, or the loops index past
     * an end.
     */
    private ImageView[] sirenImgs = new ImageView[6];
    private TextView muteText;

    private final int[] DRAWABLE_ID = {
            R.drawable.ic_siren_1_white,
            R.drawable.ic_siren_2_white,
            R.drawable.ic_siren_3_white,
            R.drawable.ic_siren_4_white,
            R.drawable.ic_siren_5_white,
            R.drawable.ic_siren_6_white
    };
    private final int[] DRAWABLE_P_ID = {
            R.drawable.ic_siren_1_red,
            R.drawable.ic_siren_2_red,
            R.drawable.ic_siren_3_red,
            R.drawable.ic_siren_4_red,
            R.drawable.ic_siren_5_red,
            R.drawable.ic_siren_6_red
    };
    private final int[] RES_ID = {
            R.id.imageView2,
            R.id.imageView3,
            R.id.imageView4,
            R.id.imageView5,
            R.id.imageView6,
            R.id.imageView7
    };
    /**
     * Loop bound shared by all four arrays.
     */
    private final int SIZE = 6;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_siren, null);
        for (int i = 0; i < SIZE; i++) {
            sirenImgs[i] = view.findViewById(RES_ID[i]);
        }
        muteText = view.findViewById(R.id.textView1);
        listView = view.findViewById(R.id.listView1);

        return view;
    }

    /**
     * Index from 0 to 5 of the tone last chosen, or -1 when no tone is active; mute uses it to
     * find the image to turn white.
     */
    private int currentSiren = -1;

    public static final int SIREN_VALUE_OFF = 0;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        for (int i = 0; i < SIZE; i++) {
            // Copied to a final local so each listener keeps its own index; for example, the third
            // image's listener always uses 2.
            final int position = i;
            sirenImgs[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing every image first leaves at most one red image, even when the user
                    // switches straight from one tone to another.
                    resetAll();

                    sirenImgs[position].setImageDrawable(getActivity().getResources().getDrawable(
                            DRAWABLE_P_ID[position]));
                    currentSiren = position;
                    startAlert();
                }
            });
        }
        muteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAlert();
                // With no tone active, only the off command is sent and no image changes.
                if (currentSiren != -1) {
                    sirenImgs[currentSiren].setImageDrawable(getActivity().getResources().getDrawable(
                            DRAWABLE_ID[currentSiren]));
                    currentSiren = -1;
                }
            }
        });

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);
    }

    private void resetAll() {
        for (int i = 0; i < SIZE; i++) {
            sirenImgs[i].setImageResource(DRAWABLE_ID[i]);
        }
    }

    /**
     * Sends currentSiren + 1, so the first image (index 0) sends 1 and the sixth sends 6, which
     * keeps these values apart from SIREN_VALUE_OFF.
     */
    public void startAlert() {
        // siren sounds are numbered from 1
        NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), currentSiren + 1, "Alaming");
    }

    public void stopAlert() {
        // Sent even when no tone is active, so every tap on mute tells the device to stop.
        NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), SIREN_VALUE_OFF, "Stop Alaming");
    }
}
