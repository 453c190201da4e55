/*
 * Keeps Glide cache entries as files in a DiskLruCache that is opened lazily in the given
 * directory. Each safe key gets the server uid of a ServerUrlWrapper source in front of it, so all
 * files of one server can later be removed by name prefix. Every get, put and delete derives its
 * key the same way: SafeKeyGenerator hashes the Glide key, then reflection on the sourceKey field
 * of ResourceCacheKey or DataCacheKey supplies the prefix. Puts on the same derived key are
 * serialized by a reference-counted per-key lock, and the cache instance is guarded by this
 * object's monitor. clear drops the instance so the next call reopens it.
 */
package com.lanmetro.glidelib.diskcache

import android.util.Log
import com.bumptech.glide.disklrucache.DiskLruCache
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator
import com.bumptech.glide.util.Preconditions
import com.lanmetro.glidelib.ssl.ServerUrlWrapper
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A [DiskCache] backed by a [DiskLruCache]. Cache keys are prefixed with a group prefix
 * (the server uid of a [ServerUrlWrapper] source) so that all entries of one group can be
 * deleted together with [deletePrefixFile].
 */
class CustomDiskLruCacheWrapper
/**
 * maxSize is kept so that a cache reopened after clear uses the latest limit given to setMaxSize.
 */
constructor(private val directory: File, private var maxSize: Long) : DiskCache {

    // Null until the first getDiskCache call and again after clear; every read or write of it
    // happens under this object's monitor.
    private var diskLruCache: DiskLruCache? = null

    private val writeLocker = DiskCacheWriteLocker()
    private val safeKeyGenerator: SafeKeyGenerator by lazy { SafeKeyGenerator() }

    // Looked up by name once per instance; when the class can't be loaded this is null and that
    // key type never gets a prefix.
    private val resourceKeyClass: Class<*>? =
        try {
            Class.forName("com.bumptech.glide.load.engine.ResourceCacheKey")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, "Can't find class: com.bumptech.glide.load.engine.ResourceCacheKey")
            null
        }

    private val dataKeyClass: Class<*>? =
        try {
            Class.forName("com.bumptech.glide.load.engine.DataCacheKey")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, "Can't find class: com.bumptech.glide.load.engine.DataCacheKey")
            null
        }

    // Example: a prefix of u1 and a safe key k give u1:k, while an empty prefix leaves k
    // unchanged, so keys without a server source keep exactly the name SafeKeyGenerator made.
    private fun refineDiskCacheKey(key: Key, safeKey: String): String =
        getGroupPrefix(key).takeIf { it.isNotEmpty() }?.let { "$it:$safeKey" } ?: safeKey

    // Only ResourceCacheKey and DataCacheKey are inspected, through their private sourceKey field;
    // any other key type yields an empty prefix.
    private fun getGroupPrefix(key: Key): String {

        // The test holds when the loaded class can be assigned to the key's runtime class. The
        // field is then read from the key, and a null sourceKey throws.
        if (resourceKeyClass != null && key.javaClass.isAssignableFrom(resourceKeyClass)) {
            val sourceKey = resourceKeyClass.getDeclaredField("sourceKey")
            sourceKey.isAccessible = true

            val sourceClass = sourceKey.get(key)!!
            if (SHOW_LOG) Log.d(TAG, "Get ResourceCacheKey sourceKey: $sourceClass")

            return retrieveGroupPrefixFromClasses(sourceClass)
        }

        if (dataKeyClass != null && key.javaClass.isAssignableFrom(dataKeyClass)) {
            val sourceKey = dataKeyClass.getDeclaredField("sourceKey")
            sourceKey.isAccessible = true
            val sourceClass = sourceKey.get(key)!!

            if (SHOW_LOG) Log.d(TAG, "Get DataCacheKey sourceKey: $sourceClass")

            return retrieveGroupPrefixFromClasses(sourceClass)
        }

        return ""
    }


    // A ServerUrlWrapper source contributes its serverUid; a String source or any other type
    // contributes an empty string, so such entries stay unprefixed.
    private fun retrieveGroupPrefixFromClasses(sourceClass: Any): String {

        var groupPrefix = ""
        if (sourceClass is ServerUrlWrapper) {
            groupPrefix = sourceClass.serverUid
        } else if (sourceClass is String) {
            // nothing to do
        } else {
            if (SHOW_LOG) Log.e(TAG, "Not supported: $sourceClass")
        }
        return groupPrefix
    }

    private fun getSafeKey(key: Key): String {

        return refineDiskCacheKey(key, safeKeyGenerator.getSafeKey(key))
    }

    operator override fun get(key: Key): File? {
        val safeKey = getSafeKey(key)

        if (SHOW_LOG) Log.v(TAG, "[get] key=" + key.toString() + ", safeKey=" + safeKey)

        var result: File? = null
        try {
            // An IOException from opening or reading the cache is swallowed, and the call reports
            // a miss by returning null.
            val value = getDiskCache().get(safeKey)
            if (value != null) {
                // Each entry holds one value (VALUE_COUNT is 1), so index 0 is its only file.
                result = value.getFile(0)
            }
        } catch (ignored: IOException) {
            if (SHOW_LOG)
                if (SHOW_LOG) Log.w(
                    TAG,
                    "Unable to get from disk cache" + ". key=" + key.toString() + ", safeKey=" + safeKey
                )
        }

        if (SHOW_LOG) Log.v(
            TAG,
            "[get] Success. cache file=" + (if (result != null) result.absolutePath else "")
        )


        return result
    }


    override fun put(key: Key, writer: DiskCache.Writer) {

        // The lock is keyed by the derived name, so two Glide keys that map to the same name share
        // one lock.
        val safeKey = getSafeKey(key)

        if (SHOW_LOG) Log.v(TAG, "[put] key=" + key.toString() + ", writer=" + writer.toString())
        // The lock is taken before the existence check, so a second put for the same key waits,
        // then sees the committed entry and returns. The early return still runs the release in
        // the outer finally.
        writeLocker.acquire(safeKey)
        try {
            try {
                // We assume we only need to put once, so if two different threads race to put
                // objects, we just
                // ignore the second object.
                val current = getDiskCache().get(safeKey)
                if (current != null) {
                    if (SHOW_LOG) Log.d(TAG, "[put] item exists. safeKey=$safeKey")
                    return
                }

                // edit gives null while an editor for this key is already open. The
                // IllegalStateException thrown then is not an IOException, so it reaches the
                // caller after the lock has been released.
                val editor = getDiskCache().edit(safeKey)
                    ?: throw IllegalStateException("Had two simultaneous puts for: $safeKey")

                try {
                    val file = editor.getFile(0)

                    // If the writer returns false or throws, the entry stays uncommitted and
                    // abortUnlessCommitted in the finally discards the partly written file.
                    if (writer.write(file)) {
                        editor.commit()
                        if (SHOW_LOG) Log.d(TAG, "[put] save file to disk. " + file.absolutePath)
                    } else {
                        if (SHOW_LOG) Log.e(TAG, "[put] failed to save to disk. " + file.absolutePath)
                    }
                } finally {
                    editor.abortUnlessCommitted()
                }
            } catch (e: IOException) {
                if (SHOW_LOG) Log.w(TAG, "Unable to put to disk cache")
            }

        } finally {
            writeLocker.release(safeKey)
        }

        if (SHOW_LOG) Log.v(TAG, "[put] Completed. key=" + key.toString() + ", safeKey=" + safeKey)
    }

    // A missing entry and an I/O failure both end silently.
    override fun delete(key: Key) {
        val safeKey = getSafeKey(key)

        try {
            getDiskCache().remove(safeKey)
            if (SHOW_LOG) Log.d(TAG, "[delete] key=$key, safeKey=$safeKey")
        } catch (e: IOException) {
            if (SHOW_LOG) Log.w(TAG, "Unable to delete from disk cache")
        }

    }

    // prefix is a plain start-of-name match on files in the cache directory. The directory listing
    // is taken once before the loop. Each match is removed through the cache rather than deleted
    // directly, so the cache's size and journal stay consistent. An IOException from remove goes
    // to the caller.
    @Throws(IOException::class)
    fun deletePrefixFile(prefix: String) {

        if (SHOW_LOG) Log.d(TAG, "[deletePrefixFile] prefix=$prefix")

        // cache file name pattern: groupPrefix:safeKey.0
        for (file in directory.listFiles()?.filter { it.name.startsWith(prefix) } ?: emptyList()) {
            if (SHOW_LOG) Log.d(TAG, "[deletePrefixFile] delete " + file.name)
            val cacheFileName = file.name

            // Only the last dot-suffix, the value index, is stripped: u1:k.0 becomes the key u1:k,
            // and a name without a dot stays whole.
            val cacheKey = cacheFileName.substringBeforeLast(".")
            if (SHOW_LOG) Log.d(TAG, "[deletePrefixFile] cacheKey=$cacheKey")
            getDiskCache().remove(cacheKey)
        }
    }

    // delete removes the cache's files and closes it. The finally nulls the field even when delete
    // fails, so the next getDiskCache opens a fresh cache in the same directory.
    @Synchronized
    override fun clear() {
        try {
            if (SHOW_LOG) Log.d(
                TAG,
                "[clear]"
            )
            getDiskCache().delete()
        } catch (e: IOException) {
            if (SHOW_LOG) Log.w(TAG, "Unable to clear disk cache or disk cache cleared externally")

        } finally {
            resetDiskCache()
        }
    }

    // Opens the cache on first use with the current maxSize; the method is synchronized so that
    // concurrent first calls open only one instance.
    @Throws(IOException::class)
    @Synchronized private fun getDiskCache(): DiskLruCache {
        if (diskLruCache == null) {
            if (SHOW_LOG) Log.d(TAG, "[getDiskCache] new DiskLruCache. maxSize=$maxSize")
            diskLruCache = DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, maxSize)
        }

        return diskLruCache!!
    }

    @Synchronized private fun resetDiskCache() {
        diskLruCache = null
    }


    // The new limit applies at once to an open cache and to any cache opened later.
    @Synchronized
    fun setMaxSize(maxSize: Long) {
        this.maxSize = maxSize
        diskLruCache?.setMaxSize(maxSize)
    }

    // Does nothing until the cache has been opened; it never opens the cache itself.
    @Synchronized
    @Throws(IOException::class)
    fun flush() {
        if (diskLruCache != null) {
            diskLruCache!!.flush()
        }
    }

    // Returns null until the cache has been opened, rather than opening it.
    @Synchronized
    fun size(): Long? {
        return if (diskLruCache != null) {
            diskLruCache!!.size()
        } else null
    }

    // Null when the cache is not open yet or when the lruEntries field is unavailable.
    @Synchronized
    fun entryCount(): Int? {
        val cache = diskLruCache ?: return null
        return readEntryCount(cache, lruEntriesField)
    }


    // Maps each key to one WriteLock for as long as at least one thread holds or waits on it.
    class DiskCacheWriteLocker {
        private val locks = HashMap<String, WriteLock>()
        private val writeLockPool = WriteLockPool()

        /**
         * The counter is raised under this object's monitor, but the blocking lock() call happens
         * outside it, so a thread waiting on one key does not stall acquire or release for other
         * keys.
         */
        fun acquire(safeKey: String) {
            var writeLock: WriteLock?
            synchronized(this) {
                writeLock = this.locks[safeKey]
                if (writeLock == null) {
                    writeLock = writeLockPool.obtain()
                    locks[safeKey] = writeLock!!
                }
                writeLock!!.interestedThreads++
            }

            writeLock!!.lock.lock()
        }

        /**
         * Each release must pair with an earlier acquire of the same key on the same thread,
         * because a ReentrantLock can only be unlocked by its owner. A key with no entry fails
         * checkNotNull, and a count below one throws.
         */
        fun release(safeKey: String) {
            val heldLock = synchronized(this) {
                val writeLock: WriteLock = Preconditions.checkNotNull(this.locks[safeKey])

                val interestedThreads = writeLock.interestedThreads
                if (interestedThreads >= 1) {
                    val newInterestedThreads = interestedThreads - 1
                    writeLock.interestedThreads = newInterestedThreads
                    // Example: two threads acquire k, giving a count of 2. The first release drops
                    // it to 1 and keeps the entry; the second drops it to 0, removes k and returns
                    // the lock to the pool.
                    if (newInterestedThreads == 0) {
                        val removed = locks.remove(safeKey)
                        if (removed != writeLock) {
                            throw IllegalStateException(
                                ("Removed the wrong lock, expected to remove: "
                                        + writeLock
                                        + ", but actually removed: "
                                        + removed
                                        + ", safeKey: "
                                        + safeKey)
                            )
                        }
                        writeLockPool.offer(removed!!)
                    }
                } else {
                    throw IllegalStateException(
                        ("Cannot release a lock that is not held"
                                + ", safeKey: "
                                + safeKey
                                + ", interestedThreads: "
                                + writeLock.interestedThreads)
                    )
                }
                writeLock
            }

            // Unlocks the lock object captured while still under the monitor, after the monitor
            // has been released.
            heldLock.lock.unlock()
        }

        /**
         * interestedThreads counts both the holder and the waiters, and it is only changed under
         * the locker's monitor.
         */
        private class WriteLock {
            var interestedThreads: Int = 0
            val lock: Lock = ReentrantLock()
        }

        /**
         * Keeps at most MAX_POOL_SIZE (10) idle locks; a lock offered while the pool is full is
         * dropped.
         */
        private class WriteLockPool {
            private val pool: Queue<WriteLock> = ArrayDeque<WriteLock>()

            fun obtain(): WriteLock {
                synchronized(pool) {
                    val result = pool.poll()
                    return result ?: WriteLock()
                }
            }

            fun offer(writeLock: WriteLock) {
                synchronized(pool) {
                    if (pool.size < MAX_POOL_SIZE) {
                        pool.offer(writeLock)
                    }
                }
            }

            companion object {
                private const val MAX_POOL_SIZE = 10
            }
        }
    }

    companion object {

        const val TAG = "Q_DiskLruCacheWrapper"
        const val SHOW_LOG = false

        /**
         * Passed to DiskLruCache.open. VALUE_COUNT of 1 gives each entry a single file at index 0,
         * which get and put depend on.
         */
        private const val APP_VERSION = 1
        private const val VALUE_COUNT = 1


        /**
         * Resolved once, on first use, and shared by all instances; null when the field can't be
         * found.
         */
        private val lruEntriesField: Field? by lazy {
            try {
                val field = DiskLruCache::class.java.getDeclaredField("lruEntries")
                field.isAccessible = true
                field
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "Can't find field: DiskLruCache.lruEntries"
                )
                null
            }
        }

        /**
         * Best-effort (eventual) count of on-disk entries.
         *
         * Uses reflection on the underlying DiskLruCache implementation's `lruEntries` LinkedHashMap.
         * Returns null when unavailable.
         */
        @Suppress("TooGenericExceptionCaught")
        internal fun readEntryCount(cache: Any, field: Field?): Int? {
            // Best-effort: if the underlying implementation changes, fail closed (null).
            if (field == null) return null

            // The map is read while holding the cache object's monitor. A value that is not a Map,
            // or any exception from the reflection, gives null.
            return try {
                synchronized(cache) {
                    val map = field.get(cache) as? Map<*, *>
                    map?.size
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
