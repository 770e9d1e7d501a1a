/*
 * Queries the device's external image store through the ContentResolver. One method turns a file
 * path into its bucket id. The other fetches the newest image, filtered by MIME type according to
 * AppPaths.imageFilter, and writes the result into a caller-supplied LatestImage. Each method
 * closes its cursor on every path before returning.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.activity.ActivityConfig;

public class MediaQuery {

    /**
     * Get image bucket id from file path
     *
     * @param context  Context activity
     * @param path    The image file path
     * @return Bucket id
     */
    public static String getBucketId(Context context, String path) {
        String bucketId = null;
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        };
        // Matches rows whose stored file path equals the given path exactly; if several match, the
        // newest by DATE_MODIFIED comes first and only that row is read.
        String selection = MediaStore.Images.Media.DATA + "=?";
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{path}, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Bucket ID
                bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
            }
            cursor.close();
        }

        // Null when the query returns no cursor or no matching row.
        return bucketId;
    }

    public static void loadLatestImage(Context context, LatestImage target) {
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.DATE_MODIFIED
        };
        // JPEG only by default; ALL_IMAGES drops the filter, so a null selection returns every
        // image, and JPEG_PNG widens it to JPEG or PNG.
        String selection = MediaStore.Images.ImageColumns.MIME_TYPE + "='" + "image/jpeg" + "'";
        if (AppPaths.imageFilter == ActivityConfig.ALL_IMAGES) {
            selection = null;
        } else if (AppPaths.imageFilter == ActivityConfig.JPEG_PNG) {
            selection = MediaStore.Images.ImageColumns.MIME_TYPE + "='" + "image/jpeg" + "'" + " OR " + MediaStore.Images.ImageColumns.MIME_TYPE + "='" + "image/png" + "'";
        }

        // Sorted newest first, so the first row is the most recently modified image that matches
        // the filter.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        // query may return null, which counts as no image found.
        if (cursor != null && cursor.moveToFirst()) {
            // ID
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            // Datetime modified
            long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            cursor.close();

            target.id = Long.toString(id);
            target.path = data;
            target.dateModified = dateModified;
            target.found = true;
        } else {
            if (cursor != null) cursor.close();
            // On a miss only found is reset; id, path and dateModified keep whatever target held
            // before, so callers must check found first.
            target.found = false;
        }
    }
}
