/*
 * Each call to accumulate adds a fresh block list to a set stored under its identity key and
 * returns the union of every block seen for that key so far, in first-seen order. Blocks count as
 * duplicates when channel GUID, stream, lower, upper and type all match. The static map is shared
 * state, and every access to it synchronizes on the map itself.
 */
package com.zendavel.qvr.center;

import com.zendavel.qvr.uicomponent.RecBlockRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Accumulates recording block lists per request identity key, keeping only
 * the most recently used {@link #MAX_COMMANDS} keys.
 */
public final class CenterTimelineMerge {

    static final int MAX_COMMANDS = 16;

    /**
     * Access order (true) means each get or put marks the key as most recent. After the
     * seventeenth distinct key is put, the least recently used key is evicted, so size stays at
     * 16.
     */
    private static final Map<String, Set<Key>> sByCommand =
            new LinkedHashMap<String, Set<Key>>(MAX_COMMANDS + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Set<Key>> eldest) {
                    return size() > MAX_COMMANDS;
                }
            };

    private CenterTimelineMerge() {
    }

    public static ArrayList<RecBlockRange> accumulate(String identityKey,
                                                      ArrayList<RecBlockRange> latest) {
        // Input with no usable key is returned as is, and nothing is stored.
        if (identityKey == null || identityKey.isEmpty() || latest == null) {
            return latest;
        }
        final Set<Key> merged;
        synchronized (sByCommand) {
            Set<Key> accumulated = sByCommand.get(identityKey);
            if (accumulated == null) {
                accumulated = new LinkedHashSet<>();
                sByCommand.put(identityKey, accumulated);
            }
            for (RecBlockRange rb : latest) {
                if (rb != null) {
                    // A LinkedHashSet keeps the existing element on a duplicate add, so the first
                    // RecBlockRange instance seen for a Key is the one returned.
                    accumulated.add(new Key(rb));
                }
            }
            // The set is copied under the lock, so building the output outside the lock is not
            // affected by concurrent accumulate calls.
            merged = new LinkedHashSet<>(accumulated);
        }
        ArrayList<RecBlockRange> out = new ArrayList<>(merged.size());
        for (Key key : merged) {
            out.add(key.block);
        }
        return out;
    }

    public static void clear() {
        synchronized (sByCommand) {
            sByCommand.clear();
        }
    }

    private static final class Key {

        final RecBlockRange block;
        private final String guid;
        private final int stream;
        private final long lower;
        private final long upper;
        private final int type;

        Key(RecBlockRange rb) {
            this.block = rb;
            // A null GUID becomes "", so equals and hashCode cannot throw, and a null GUID matches
            // an empty one.
            this.guid = rb.getChannelGUID() != null ? rb.getChannelGUID() : "";
            this.stream = rb.getStream();
            this.lower = rb.getLower();
            this.upper = rb.getUpper();
            this.type = rb.getType();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key)) return false;
            Key that = (Key) other;
            return stream == that.stream
                    && lower == that.lower
                    && upper == that.upper
                    && type == that.type
                    && guid.equals(that.guid);
        }

        @Override
        public int hashCode() {
            int result = guid.hashCode();
            result = 31 * result + stream;
            result = 31 * result + (int) (lower ^ (lower >>> 32));
            result = 31 * result + (int) (upper ^ (upper >>> 32));
            result = 31 * result + type;
            return result;
        }
    }
}
