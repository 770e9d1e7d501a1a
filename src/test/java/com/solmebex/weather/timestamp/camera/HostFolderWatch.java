// Stand-in for the kernel's watch on a folder (host part): Robolectric's file observer knows no DELETE_SELF; this one delivers it when a test deletes a watched folder.
package com.solmebex.weather.timestamp.camera;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Started observers live in a static list; stopWatching takes them out.
 */
@Implements(FileObserver.class)
public class HostFolderWatch {
	static final List<HostFolderWatch> watching = new ArrayList<HostFolderWatch>();
	@RealObject FileObserver real;
	String path;
	int mask;

	@Implementation
	protected void __constructor__(String path, int mask) {
		this.path = path;
		this.mask = mask;
	}

	@Implementation
	protected synchronized void startWatching() {
		// Without the check, a second startWatching would register twice and deliver DELETE_SELF
		// twice.
		if (!watching.contains(this)) watching.add(this);
	}

	@Implementation
	protected synchronized void stopWatching() {
		watching.remove(this);
	}

	/** Deletes the (emptied) folder and tells its watchers, as inotify does. */
	public static void delete(File dir) {
		// File.delete fails on a non-empty folder, so files go first. Subfolders are not removed,
		// and the assertion then fails.
		for (File f : dir.listFiles()) f.delete();
		if (!dir.delete()) throw new AssertionError("not deleted: " + dir);
		// Iterates over a copy, since onEvent may call stopWatching and change the list mid-loop.
		for (HostFolderWatch w : new ArrayList<HostFolderWatch>(watching)) {
			// Only watchers of exactly this folder whose mask includes DELETE_SELF. The path is
			// null, as for a self event.
			if (new File(w.path).equals(dir) && (w.mask & FileObserver.DELETE_SELF) != 0) w.real.onEvent(FileObserver.DELETE_SELF, null);
		}
	}

	/**
	 * Clears the static list between tests, so observers from an earlier test are never called.
	 */
	@Resetter
	public static void reset() {
		watching.clear();
	}
}
