// Stand-in for the Android host's media store (authority "media", registered by the start and the tests): image rows kept in step with the image files on this machine.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;
	/** Folders seen in inserts and query arguments, scanned besides external storage. */
	private final Set<String> folders = new HashSet<String>();

	@Override
	public boolean onCreate() {
		// The table is in memory, so rows vanish with the provider, whereas the real media store
		// keeps its database on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
				+ " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
				+ " bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER DEFAULT 0, latitude REAL, longitude REAL)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (args != null) {
			for (String arg : args) {
				if (arg != null && new File(arg).isFile()) {
					folders.add(new File(arg).getAbsoluteFile().getParent());
				}
			}
		}
		// Unlike the real media store, whose rows change only when the media scanner runs, each
		// query here first syncs the table with the files.
		scan();
		return db.query("images", projection, where(uri, selection), whereArgs(uri, args), null, null,
				sortOrder == null ? null : sortOrder + ", _id DESC");
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String path = values.getAsString(MediaStore.Images.Media.DATA);
		ContentValues row = new ContentValues();
		if (path != null && new File(path).isFile()) {
			folders.add(new File(path).getAbsoluteFile().getParent());
			row = describe(new File(path).getAbsoluteFile());
		}
		row.putAll(values);
		long id = db.insertWithOnConflict("images", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		// Only the row is removed, whereas the real media store also deletes the file.
		return db.delete("images", where(uri, selection), whereArgs(uri, args));
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("images", values, where(uri, selection), whereArgs(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		// The real media store returns a MIME type here.
		return null;
	}

	private static boolean isItem(Uri uri) {
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}

	private static String where(Uri uri, String selection) {
		return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] whereArgs(Uri uri, String[] args) {
		return isItem(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()}) : args;
	}

	/** What the media scanner does: rows for new or changed image files, none for files gone. */
	private void scan() {
		Map<String, File> files = new HashMap<String, File>();
		collect(Environment.getExternalStorageDirectory(), files, 8);
		for (String folder : folders) {
			collect(new File(folder), files, 0);
		}
		Cursor c = db.query("images", new String[]{"_id", "_data", "date_modified"}, null, null, null, null, null);
		while (c.moveToNext()) {
			File f = files.remove(c.getString(1));
			if (f == null) {
				db.delete("images", "_id=?", new String[]{c.getString(0)});
			} else if (f.lastModified() / 1000 != c.getLong(2)) {
				db.update("images", describe(f), "_id=?", new String[]{c.getString(0)});
			}
		}
		c.close();
		List<File> added = new ArrayList<File>(files.values());
		Collections.sort(added, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File f : added) {
			db.insert("images", null, describe(f));
		}
	}

	private static void collect(File dir, Map<String, File> out, int depth) {
		File[] list = dir.listFiles();
		if (list == null || depth < 0) {
			return;
		}
		for (File f : list) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				collect(f, out, depth - 1);
			} else if (mimeType(f.getName()) != null) {
				out.put(f.getAbsolutePath(), f.getAbsoluteFile());
			}
		}
	}

	private static String mimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		}
		return ext.matches("png|gif|bmp|webp") ? "image/" + ext : null;
	}

	private static ContentValues describe(File f) {
		ContentValues v = new ContentValues();
		File dir = f.getParentFile();
		v.put("_data", f.getAbsolutePath());
		v.put("_display_name", f.getName());
		v.put("mime_type", mimeType(f.getName()));
		v.put("_size", f.length());
		// The real store sets date_added to when the row was added and takes datetaken from EXIF
		// when present, but here both follow the file time.
		v.put("date_added", f.lastModified() / 1000);
		v.put("date_modified", f.lastModified() / 1000);
		v.put("datetaken", f.lastModified());
		v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
		v.put("bucket_display_name", dir.getName());
		try {
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			v.put("orientation", o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
			float[] latLng = new float[2];
			if (exif.getLatLong(latLng)) {
				v.put("latitude", latLng[0]);
				v.put("longitude", latLng[1]);
			}
		} catch (IOException e) {
			v.put("orientation", 0);
		}
		return v;
	}
}
