/*
 * Watches device orientation and asks the activity to animate its rotation when the reading enters
 * a new band of angles. init supplies the activity and context, setup builds the listener, and
 * start and stop turn it on and off. Calling these out of order leaves a null field and throws.
 * The last band seen is kept between callbacks so that only changes trigger work.
 */
package com.solmebex.weather.timestamp.camera.orientation;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;

public class OrientationProcessor {

    MainActivity        				activity;
    Context             				context;
    private OrientationEventListener	listener;
    final String						tag = "OrientationProcessor";

    OrientationRegion                   previousRegion = OrientationRegion._NOT_IN_REGION;
    OrientationRegion                   currentRegion = OrientationRegion._NOT_IN_REGION;

    public void init(MainActivity mainActivity) {
        activity = mainActivity;
        context = mainActivity;
    }

    public void setup() {

        // .. continuous orientation change listener
        listener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int degrees) {
                // 359 - 30 is 329, so this band covers 329 to 359 and 0 to 30. Readings in the
                // gaps between bands, or -1 for an unknown orientation, match nothing and keep the
                // current band. For example, 45 after 20 stays in _329_to_30 and animates nothing.
                if ((degrees >= 0 && degrees <= 30) || (degrees >= 359 - 30 && degrees <= 359)) {
                    currentRegion = OrientationRegion._329_to_30;
                }
                else if (degrees >= 60 && degrees <= 120) {
                    currentRegion = OrientationRegion._60_to_120;
                }
                else if (degrees >= 150 && degrees <= 210) {
                    currentRegion = OrientationRegion._150_to_210;
                }
                else if (degrees >= 240 && degrees <= 300) {
                    currentRegion = OrientationRegion._240_to_300;
                }
                // Each band maps to a code: 329–30 gives 6, 60–120 gives 3, 150–210 gives 8, and
                // 240–300 gives 1. A repeat of the same band calls nothing.
                if (currentRegion != previousRegion) {
                    if (currentRegion == OrientationRegion._329_to_30)
                        activity.animateRotation(6);
                    else if (currentRegion == OrientationRegion._60_to_120)
                        activity.animateRotation(3);
                    else if (currentRegion == OrientationRegion._150_to_210)
                        activity.animateRotation(8);
                    else if (currentRegion == OrientationRegion._240_to_300)
                        activity.animateRotation(1);
                }
                previousRegion = currentRegion;
            }

        };

    }

    public void start() {
        // The reset makes the first reading after start animate, even if it lands in the band seen
        // before stop.
        previousRegion = OrientationRegion._NOT_IN_REGION;
        currentRegion = OrientationRegion._NOT_IN_REGION;
        listener.enable();
    }

    public void stop() {
        listener.disable();
    }

}
