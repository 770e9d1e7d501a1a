// Small working replacement for the thumbnail loader: loads a MediaStore picture by id, scaled down and rotated, into an ImageView off the UI thread.
package com.image.loader.bitmap.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

public class ImageLoader extends ImageWorker {
	private final int imageSize;
	private final ContentResolver resolver;
	private int loadingImage;
	private ImageCache cache;

	public ImageLoader(Context context, int imageSize, ContentResolver resolver) {
		this.imageSize = imageSize;
		this.resolver = resolver;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams params) {
		cache = new ImageCache(params);
	}

	/** Drops the cached thumbnail of a picture. */
	public void removeCachedThumbnail(String id) {
		if (cache != null) {
			cache.remove(id);
		}
	}

	@Override
	public void loadImage(final ImageRequest request, final ImageView view) {
		final String key = request.id;
		Bitmap cached = cache == null ? null : cache.get(key);
		view.setTag(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(loadingImage);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return load(key, request.rotation);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				if (cache != null) {
					cache.put(key, bitmap);
				}
				if (key.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Bitmap load(String id, String rotation) {
		String path = null;
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= imageSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		int degrees = rotation == null ? 0 : Integer.parseInt(rotation);
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
