package com.zendavel.qvr.face.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide bounded LRU for face result thumbnails, keyed by server id and
 * result id. Entries are sized by {@link Bitmap#getByteCount()}, so the cap
 * bounds total memory regardless of the per-crop sizes.
 */
public class FaceResultImageCache {

    /**
     * The cap is counted in bytes because sizeOf returns getByteCount(). For example, a 200×200
     * ARGB_8888 crop costs 160,000 bytes, so about 327 such crops fit in 50 MiB.
     */
    private static final int MAX_BYTES = 50 * 1024 * 1024; // 50 MiB

    private static final FaceResultImageCache INSTANCE = new FaceResultImageCache();

    public static FaceResultImageCache get() {
        return INSTANCE;
    }

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value != null ? value.getByteCount() : 0;
        }
    };

    public Bitmap get(String serverId, String resultId) {
        String key = key(serverId, resultId);
        return key != null ? mCache.get(key) : null;
    }

    public void put(String serverId, String resultId, Bitmap bitmap) {
        String key = key(serverId, resultId);
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }

    public void evictAll() {
        mCache.evictAll();
    }

    private static String key(String serverId, String resultId) {
        // Without a result id there is no key, so get returns null and put stores nothing. A null
        // server id is treated the same as an empty one.
        if (resultId == null || resultId.isEmpty()) return null;
        return (serverId != null ? serverId : "") + ":" + resultId;
    }
}
