package com.solmebex.weather.timestamp.camera.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers: names, free paths, copy/move, the app's default folders.
 */
public class PathUtils {
    static final String APP_FOLDER = "TimestampCamera";

    public static String getParentDir(String path) {
        return new File(path).getParent();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** The path itself when free, else the first free "name(n).ext" next to it. */
    public static String uniqueFilePath(String path) {
        // A free path is returned untouched, so most calls do one exists check.
        if (!new File(path).exists()) {
            return path;
        }
        int dot = path.lastIndexOf('.');
        // A dot in a folder name, or no dot at all, puts the number at the end: "/a.b/photo" gives
        // "/a.b/photo(1)".
        if (dot < path.lastIndexOf('/')) {
            dot = path.length();
        }
        // Counts up from 1: with "IMG.jpg" and "IMG(1).jpg" taken, "IMG(2).jpg" is returned.
        for (int i = 1; ; i++) {
            String p = path.substring(0, dot) + "(" + i + ")" + path.substring(dot);
            if (!new File(p).exists()) {
                return p;
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // Opened inside the input's try, so the input is closed even when the target cannot be
            // created.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                // read gives -1 at the end of the file, which stops the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Renames, or copies and deletes when a rename is not possible (another volume). */
    public static boolean moveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        try {
            copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The result is the delete's: false here means the copy exists but the source remains.
        return src.delete();
    }

    /** An existing folder on the primary (shared) storage; a deleted folder gives false. */
    public static boolean isOnPrimaryStorage(String path) {
        File f = new File(path);
        try {
            String root = Environment.getExternalStorageDirectory().getCanonicalPath();
            // Canonical paths resolve links and "..", so both sides compare in one form.
            String p = f.getCanonicalPath();
            // The separator keeps a sibling such as "<root>foo" from matching the root.
            return f.isDirectory() && (p.equals(root) || p.startsWith(root + File.separator));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isStorageReady(boolean writable) {
        String state = Environment.getExternalStorageState();
        // A read-only mount is enough only when no writing is asked for.
        return Environment.MEDIA_MOUNTED.equals(state)
                || (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /** Path of the index-th entry of the folder, null past the end. */
    public static String getPathAt(String folderPath, int index) {
        // listFiles is null for a missing folder or a read error, and its order is not guaranteed.
        File[] files = new File(folderPath).listFiles();
        if (files == null || index < 0 || index >= files.length) {
            return null;
        }
        return files[index].getAbsolutePath();
    }

    public static String getAppDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + APP_FOLDER;
    }

    /** Default save folder of the older layout: the app folder at the storage root. */
    public static String getOldCacheDir() {
        return getAppDir();
    }

    /** Default save folder of the newer layout: under DCIM. */
    public static String getNewCacheDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + APP_FOLDER;
    }

    public static boolean isCustomDir(File dir) {
        // Any existing folder counts, the default ones included.
        return dir.isDirectory();
    }
}
