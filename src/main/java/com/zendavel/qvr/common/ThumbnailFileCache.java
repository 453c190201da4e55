package com.zendavel.qvr.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files live at cacheDir/thumbnails/<server>/Live_<cameraId>.jpg. At most one pending copy is held
 * per server+camera key.
 */
public class ThumbnailFileCache {
    /** JPEG quality of the live thumbnail files. */
    private static final int JPEG_QUALITY = 85;

    private static final String TAG = "ThumbnailFileCache";
    private static final String THUMBNAIL_DIR = "thumbnails";
    private static final String TEMP_SUFFIX = ".tmp";

    /* Bounded cache: writes run asynchronously on a single background
     * thread; a missed write is simply skipped. */
    static final long MAX_CACHE_BYTES = 64L * 1024 * 1024;
    /* Bound how many bitmaps can queue up for the single background writer
     * thread, so the copied bitmaps pinned in memory stay limited. */
    private static final int MAX_PENDING_WRITES = 32;

    /**
     * One thread means writes, trims and server deletes never overlap, and sWritesSinceTrim is
     * only touched here, so it needs no lock.
     */
    private static final ExecutorService sWriteExecutor = Executors.newSingleThreadExecutor();
    /**
     * Insertion-ordered: put() on an existing key keeps its old position, so the current key may
     * be the oldest entry, which is why eviction skips it.
     */
    private static final Map<String, Bitmap> sPending = new LinkedHashMap<>();
    private static int sWritesSinceTrim = 0;
    private static final int WRITES_BETWEEN_TRIMS = 50;

    public static File getThumbnailFile(Context context, String server, String cameraId) {
        File dir = new File(context.getCacheDir(), THUMBNAIL_DIR + File.separator + server);
        return new File(dir, "Live_" + cameraId + ".jpg");
    }

    /**
     * Persist the live thumbnail for a camera.
     *
     * The {@code bitmap} is copied here synchronously and all encoding/disk
     * I/O runs on a background thread that compresses the private copy. The
     * newest copy for a key wins: if multiple snapshots queue up, the stale
     * copy is recycled immediately and the freshest one is written.
     */
    public static void saveThumbnail(Context context, String server, String cameraId, Bitmap bitmap) {
        if (context == null || server == null || cameraId == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Bitmap copy;
        try {
            // getConfig() returns null for configs outside the public set; falling back to
            // ARGB_8888 keeps the copy possible.
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            // The immutable private copy lets the caller reuse or recycle its own bitmap as soon
            // as this returns.
            copy = bitmap.copy(config, false);
        } catch (Exception e) {
            return;
        }
        if (copy == null) {
            return;
        }
        // The queued task holds only the application context, so the caller's context is not kept
        // alive while waiting.
        final Context appContext = context.getApplicationContext();
        final String key = server + File.separator + cameraId;
        List<Bitmap> replaced = new ArrayList<>(2);
        synchronized (sPending) {
            Bitmap stale = sPending.put(key, copy);
            if (stale != null) {
                replaced.add(stale);
            }
            /* Enforce MAX_PENDING_WRITES by evicting the OLDEST entries (other
             * cameras), never the one we are about to write. */
            Iterator<Map.Entry<String, Bitmap>> it = sPending.entrySet().iterator();
            // Only one entry can match the key, so this stops once the size is back to 32; with 33
            // entries the oldest other camera is dropped.
            while (sPending.size() > MAX_PENDING_WRITES && it.hasNext()) {
                Map.Entry<String, Bitmap> entry = it.next();
                if (!key.equals(entry.getKey())) {
                    replaced.add(entry.getValue());
                    it.remove();
                }
            }
        }
        // Recycled outside the lock: once out of sPending, no queued task can reach these bitmaps.
        for (Bitmap b : replaced) {
            b.recycle();
        }
        // Every save queues a task. The first task for a key writes whichever copy is newest then;
        // later or evicted ones find nothing and return.
        sWriteExecutor.execute(() -> writePending(appContext, server, cameraId, key));
    }

    private static void writePending(Context context, String server, String cameraId, String key) {
        Bitmap copy;
        synchronized (sPending) {
            // Removing under the lock hands sole ownership of the copy to this thread, which
            // recycles it below.
            copy = sPending.remove(key);
        }
        if (copy == null) {
            return;
        }
        File targetFile = getThumbnailFile(context, server, cameraId);
        File dir = targetFile.getParentFile();
        /* Write to a temp file first and only promote it over the real file once
         * the compress+flush completed cleanly, so a failed/partial encode never
         * truncates or corrupts the existing thumbnail. */
        File tempFile = new File(dir, targetFile.getName() + TEMP_SUFFIX);
        FileOutputStream out = null;
        boolean compressed = false;
        try {
            if (!dir.exists()) {
                // The mkdirs() result is ignored; a missing directory surfaces as an exception
                // from the stream and is caught.
                dir.mkdirs();
            }
            out = new FileOutputStream(tempFile);
            compressed = copy.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (Exception e) {
            /* encode/IO failure: the temp file gets deleted below, the
             * existing target file is untouched */
            compressed = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            copy.recycle();
        }
        // A zero-length temp file is never promoted, even when compress() reports success.
        if (compressed && tempFile.length() > 0) {
            // If the rename fails, the temp file is dropped and the previous thumbnail stays.
            if (!tempFile.renameTo(targetFile)) {
                tempFile.delete();
            }
        } else {
            tempFile.delete();
        }
        /* Periodically evict least-recently-modified files once the cache
         * exceeds MAX_CACHE_BYTES. */
        if (++sWritesSinceTrim >= WRITES_BETWEEN_TRIMS) {
            sWritesSinceTrim = 0;
            trimToBudget(new File(context.getCacheDir(), THUMBNAIL_DIR), MAX_CACHE_BYTES);
        }
    }

    /**
     * Delete the least-recently-modified files in the subdirectories of
     * {@code root} until their total size is at or below {@code maxBytes}.
     * Best-effort (snapshotted listings + null checks).
     */
    static void trimToBudget(File root, long maxBytes) {
        File[] serverDirs = root.listFiles();
        if (serverDirs == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        long total = 0;
        for (File serverDir : serverDirs) {
            // A plain file directly under root yields a null listing and is skipped; only one
            // directory level is counted.
            File[] children = serverDir.listFiles();
            if (children == null) {
                continue;
            }
            for (File file : children) {
                if (file.isFile()) {
                    files.add(file);
                    total += file.length();
                }
            }
        }
        if (total <= maxBytes) {
            return;
        }
        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Sizes are read again after sorting, so the decision uses current lengths, not the totals
        // summed above.
        long[] sizes = new long[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            sizes[i] = sorted[i].length();
        }
        // Example: sizes [10,20,30] with budget 35 evicts 2 (60 to 50 to 30).
        int evict = trimCount(sizes, maxBytes);
        for (int i = 0; i < evict; i++) {
            sorted[i].delete();
        }
    }

    /** How many of the LRU-ordered (oldest first) cache files to evict so the
     *  remaining total is at or below {@code maxBytes} - the pure decision
     *  half of {@link #trimToBudget} (no filesystem access). */
    static int trimCount(long[] sizesLruFirst, long maxBytes) {
        long total = 0;
        for (long s : sizesLruFirst) {
            total += s;
        }
        int evict = 0;
        // An empty array gives 0; a negative budget evicts every file.
        while (total > maxBytes && evict < sizesLruFirst.length) {
            total -= sizesLruFirst[evict];
            evict++;
        }
        return evict;
    }

    /**
     * Best-effort removal of every cached thumbnail for the given server
     * bucket.
     *
     * The work runs on the same background {@link #sWriteExecutor} thread as
     * the bitmap writes, so it never runs concurrently with them.
     */
    public static void clearServerThumbnails(Context context, String serverPublicIp) {
        if (context == null || serverPublicIp == null) {
            return;
        }
        File thumbnailRoot = new File(context.getCacheDir(), THUMBNAIL_DIR);
        // Runs after writes already queued; a save queued after this recreates the directory
        // through mkdirs().
        sWriteExecutor.execute(() -> deleteServerDir(thumbnailRoot, serverPublicIp));
    }

    /** Synchronous deletion worker: files first, directory last.
     *  @return the number of files deleted. */
    static int deleteServerDir(File thumbnailRoot, String serverPublicIp) {
        if (thumbnailRoot == null || serverPublicIp == null || serverPublicIp.isEmpty()) {
            return 0;
        }
        File serverDir = new File(thumbnailRoot, serverPublicIp);
        if (!serverDir.exists() || !serverDir.isDirectory()) {
            return 0;
        }
        int deleted = 0;
        File[] children = serverDir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Only plain files are deleted; subdirectories are left in place.
                if (child.isFile() && child.delete()) {
                    deleted++;
                }
            }
        }
        // The delete fails and the directory stays if anything remains in it.
        serverDir.delete();
        return deleted;
    }
}
