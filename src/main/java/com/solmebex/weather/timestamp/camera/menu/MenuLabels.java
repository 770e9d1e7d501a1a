/*
 * Turns the camera's raw mode strings into display labels: label swaps hyphens and underscores for
 * spaces and capitalizes the first character, and each per-setting method returns label(mode)
 * without reading the context.
 */
package com.solmebex.weather.timestamp.camera.menu;

import android.content.Context;

/**
 * Display labels for the camera's mode strings: "continuous-picture" shows as
 * "Continuous picture", "50hz" as "50hz".
 */
public class MenuLabels {

    static String label(String mode) {
        // Null or empty comes back unchanged, so charAt(0) below is only reached on a string of at
        // least one character.
        if (mode == null || mode.length() == 0) return mode;
        String s = mode.replace('-', ' ').replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String flashModeLabel(Context context, String mode) {
        return label(mode);
    }

    public static String sceneModeLabel(Context context, String mode) {
        return label(mode);
    }

    public static String whiteBalanceLabel(Context context, String mode) {
        return label(mode);
    }

    public static String colorEffectLabel(Context context, String mode) {
        return label(mode);
    }

    public static String focusModeLabel(Context context, String mode) {
        return label(mode);
    }

    public static String antibandingLabel(Context context, String mode) {
        return label(mode);
    }
}
