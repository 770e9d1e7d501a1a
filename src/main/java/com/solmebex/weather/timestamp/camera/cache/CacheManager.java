package com.solmebex.weather.timestamp.camera.cache;

import android.content.Context;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.util.PathUtils;

import java.io.File;

/**
 * Picks and creates the cache directories and builds cache file paths; init must run before
 * getSaveFolderPath or the path getters.
 */
public class CacheManager {

    MainActivity    			activity;
    Context         			context;

    public void init(MainActivity mainActivity) {
        activity = mainActivity;
        context = mainActivity;
    }

    // ------------------------------------------------
    // FILE SYSTEM : INITIALIZE/RESET/QUERY CACHE DIRS
    // ------------------------------------------------

    public boolean setupFolders() {
        // for older version cache dir
        String path = PathUtils.getOldCacheDir();
        File cacheDir = new File(path);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // for newer version cache dir
        path = PathUtils.getNewCacheDir();
        cacheDir = new File(path);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return true;
    }
    public boolean isCacheDirEmpty() {
        // Only the old directory is checked. A missing or unreadable directory makes listFiles
        // return null, which also counts as empty.
        File cacheDir = new File(PathUtils.getOldCacheDir());
        File[] files = cacheDir.listFiles();
        if (files == null || files.length <= 0)
            return true;
        else
            return false;
    }
    /**
     * "default_new" and "default_old" match without case; "DEFAULT_OLD" selects the old directory.
     */
    public String getSaveFolderPath() {
        boolean useNewDefault = true;   // use new default
        boolean useOldDefault = false;  // use old default
        String path = activity.settings.folderPath;
        if (path.compareToIgnoreCase("default_new") != 0) {
            if (path.compareToIgnoreCase("default_old") == 0) {   // ensure old
                useNewDefault = false;
                useOldDefault = true;
            }
            else if (PathUtils.isCustomDir(new File(path))) {     // custom dir is used as is
                // useOldDefault stays false, so neither default replaces path and the custom path is
                // returned unchanged.
                useNewDefault = false;
            }
            // not set explicitly? if the old version dir is not empty it is still used for compatibility
            else if (!isCacheDirEmpty()) {
                useNewDefault = false;
                useOldDefault = true;
            }
        }
        if (useNewDefault == true) {
            path = PathUtils.getNewCacheDir();
        }
        else if (useOldDefault == true) {
            path = PathUtils.getOldCacheDir();
        }
        // return
        return path;
    }
    /**
     * Uses external cache storage when there is some and falls back to internal cache storage;
     * page 3 gives ".../cacheMap3.cac".
     */
    public String getCachedMapPath(int pageIndex) {
        String path;

        File file = context.getExternalCacheDir();
        if (file == null)
            path = context.getCacheDir().getPath() + "/cacheMap" + String.valueOf(pageIndex) + ".cac";
        else
            path = file.getPath() + "/cacheMap" + String.valueOf(pageIndex) + ".cac";
        return path;
    }

    /**
     * Every call returns the same temp.txt path, so callers share one file.
     */
    public String getTempFilePath() {
        String path;
        File file = context.getExternalCacheDir();
        if (file == null)
            path = context.getCacheDir().getPath() + "/temp.txt";
        else
            path = file.getPath() + "/temp.txt";
        return path;
    }

}
