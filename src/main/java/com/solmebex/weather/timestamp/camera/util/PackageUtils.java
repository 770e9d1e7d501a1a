/*
 * Helpers around PackageManager. Two methods scan the full installed-package list for fixed
 * package names and return true on the first match. getAppIcon looks up an icon by package name
 * and returns null when the package is unknown.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class PackageUtils {
    public static boolean isGooglePlayInstalled(Activity activity) {
        boolean state = false;
        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept, so those
        // count as installed.
        for (PackageInfo info : activity.getApplication().getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES)) {
            if (info.packageName.equals("com.google.market")
                    || info.packageName.equals("com.android.vending")) {
                state = true;
                break;
            }
        }
        return state;
    }

    public static boolean isPhotoPoiAppInstalled(Activity activity) {
        boolean state = false;
        for (PackageInfo info : activity.getApplication().getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES)) {
            if (info.packageName.equals("com.samplestudio.photopoi")) {
                state = true;
                break;
            }
        }
        return state;
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable d = null;
        try {
            d = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged, so callers must handle a null result.
            e.printStackTrace();
        }
        return d;
    }
}
