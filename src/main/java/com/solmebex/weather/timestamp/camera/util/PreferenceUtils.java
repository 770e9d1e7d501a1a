/*
 * Stores doubles in SharedPreferences as the long holding their raw bits; getDouble encodes its
 * default the same way, so an absent key decodes back to def exactly.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.content.SharedPreferences;

/**
 * Doubles kept in SharedPreferences as the long holding their bits.
 */
public class PreferenceUtils {

    public static double getDouble(SharedPreferences prefs, String key, double def) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(def)));
    }

    public static SharedPreferences.Editor putDouble(SharedPreferences.Editor editor, String key, double v) {
        return editor.putLong(key, Double.doubleToRawLongBits(v));
    }
}
