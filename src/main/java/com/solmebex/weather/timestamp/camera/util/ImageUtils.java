/*
 * Sets a view's background drawable through View.setBackground.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ImageUtils {

    public static void setButtonBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
