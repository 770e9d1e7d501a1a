/*
 * Removes the photos marked in a PhotoViewerActivity in three steps: onPreExecute on the UI thread
 * shows the progress bar and copies the marked entries of photoList into targets, doInBackground
 * deletes each file and then its MediaStore row, and onPostExecute drops their thumbnails from the
 * list fragment's cache, leaves selection mode and refreshes the viewer. setActivity must be
 * called before execute.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Deletes the photos selected in the viewer, file and MediaStore row, then reloads the viewer.
 */
public class DeleteTask extends AsyncTask<Void, Void, Void> {

    PhotoViewerActivity activity;
    int mode;
    List<HashMap<String, String>> targets = new ArrayList<HashMap<String, String>>();

    public void setActivity(PhotoViewerActivity activity) {
        this.activity = activity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        activity.progressBar.setVisibility(View.VISIBLE);
        for (int i = 0; i < activity.photoList.size(); i++) {
            if (activity.selectedFlags.get(i) != "0") {
                targets.add(activity.photoList.get(i));
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (HashMap<String, String> photo : targets) {
            // The MediaStore row, matched by the entry's id, is removed only when the file delete
            // succeeds, so a file that could not be deleted stays listed.
            if (new File(photo.get("data")).delete()) {
                activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{photo.get("id")});
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        for (HashMap<String, String> photo : targets) {
            activity.listFragment.imageLoader.removeCachedThumbnail(photo.get("id"));
        }
        activity.selectionMode = false;
        activity.suppressRefresh = false;
        activity.refreshState();
    }
}
