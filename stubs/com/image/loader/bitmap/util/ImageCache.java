// Small working replacement for the thumbnail loader's cache: bitmaps kept in memory by key.
package com.image.loader.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

	public static class CacheParams {
		int memCacheSizeKb = 4096;

		public CacheParams(Context context, String diskCacheDirectoryName) {
		}

		public void setMemoryCachePercent(float percent) {
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private final LruCache<String, Bitmap> memoryCache;

	public ImageCache(CacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap get(String key) {
		return memoryCache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	public void remove(String key) {
		memoryCache.remove(key);
	}
}
