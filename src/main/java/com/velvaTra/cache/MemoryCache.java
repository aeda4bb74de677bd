package com.velvaTra.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by key, least recently used dropped first, within an eighth of the heap.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void removeItem(String key) {
        cache.remove(key);
    }
}
