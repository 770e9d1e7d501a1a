/*
 * Shows a long toast from any thread by posting it to a handler on the main looper; the toast
 * appears only once the main thread runs the post, after show has returned.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Long toast, shown from the main thread whatever thread calls.
 */
public class ToastUtil {

    public static void show(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
