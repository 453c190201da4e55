package com.zendavel.qvr.analytics;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bounded FIFO of pending envelopes, persisted as a JSON array file.
 *
 * <p>When the cap is exceeded the <i>oldest</i> envelopes are evicted. An unreadable file simply starts
 * empty.</p>
 *
 * <p>{@link #remove(List)} removes by identity, never by value.</p>
 *
 * <p>All queue operations are synchronized; every change is written through to the file.</p>
 */
final class QapQueue {

    private static final String TAG = "[QapAnalytics] ";

    /** Default cap on the number of queued envelopes. */
    static final int DEFAULT_CAP = 500;

    private final File mFile;
    private final int mCap;
    private final ArrayList<JSONObject> mRows = new ArrayList<>();

    /** Queue backed by {@code file} (created on first write), keeping at most {@code cap} envelopes. */
    QapQueue(File file, int cap) {
        mFile = file;
        // A cap of zero or below becomes 1, so the eviction loop in add always leaves at least one
        // row.
        mCap = Math.max(1, cap);
        // Runs from the constructor, before the instance can be shared, which is why load itself
        // takes no lock.
        load();
    }

    /** Queue backed by {@code file} with {@link #DEFAULT_CAP}. */
    QapQueue(File file) {
        this(file, DEFAULT_CAP);
    }

    /** Appends {@code envelopes} to the tail (evicting from the head beyond the cap) and persists once. */
    synchronized void add(List<JSONObject> envelopes) {
        for (JSONObject envelope : envelopes) {
            if (envelope != null) {
                mRows.add(envelope);
            }
        }
        // Eviction runs after all appends, so a batch larger than the cap keeps only its newest
        // entries. For example, with cap 500, 498 rows plus 5 new ones make 503 and the 3 oldest
        // go. The file is rewritten even when nothing was added.
        while (mRows.size() > mCap) {
            mRows.remove(0);
        }
        save();
    }

    /** A copy of up to {@code max} oldest envelopes, oldest first. May return fewer (or none). */
    synchronized List<JSONObject> peek(int max) {
        int n = Math.max(0, Math.min(max, mRows.size()));
        // The list is new but holds the same JSONObject instances, which is what lets remove match
        // them by identity.
        return new ArrayList<>(mRows.subList(0, n));
    }

    /** Removes exactly the {@code sent} envelopes (matched by identity) and persists once. */
    synchronized void remove(List<JSONObject> sent) {
        boolean changed = false;
        for (JSONObject envelope : sent) {
            // Each entry of sent removes at most one row. An equal but separately parsed object,
            // or one already evicted, is not found.
            for (int i = 0; i < mRows.size(); i++) {
                if (mRows.get(i) == envelope) {
                    mRows.remove(i);
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            save();
        }
    }

    /** Empties the queue. */
    synchronized void clear() {
        mRows.clear();
        save();
    }

    /** Current depth. */
    synchronized int size() {
        return mRows.size();
    }

    private void load() {
        if (!mFile.exists()) {
            return;
        }
        try {
            String raw = new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row != null) {
                    mRows.add(row);
                }
            }
        } catch (Exception e) {
            // A corrupt file is not fatal: start with an empty queue.
            DebugLog.log(TAG + "queue file unreadable, starting empty: " + e);
            // Rows read before the failure are dropped, so a partly parsed file never yields a
            // partial queue.
            mRows.clear();
        }
    }

    private void save() {
        File tmp = null;
        try {
            byte[] bytes = new JSONArray(mRows).toString().getBytes(StandardCharsets.UTF_8);
            // The temp file sits beside the target so the rename stays within one directory. The
            // absolute form keeps getParentFile from returning null for a bare file name.
            tmp = File.createTempFile("qap_queue", ".json.tmp", mFile.getAbsoluteFile().getParentFile());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            }
            if (!tmp.renameTo(mFile)) {
                DebugLog.log(TAG + "queue save: rename failed for " + mFile);
            } else {
                return;
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "queue save failed: " + e);
        }
        if (tmp != null) {
            // Best-effort cleanup of the half-written temp file; the next save re-creates the queue file.
            tmp.delete();
        }
    }
}
