/*
 * Detects which QVR service types a server exposes by sending parallel HTTP(S) requests to two
 * entry paths on a list of candidate ports. It also finds a reachable host and port for one type,
 * falling back to a CloudLink session probed on the loopback address. Results reach callbacks on
 * the main looper once every probe task has counted down a shared AtomicInteger. Detected types
 * live in a process-wide concurrent cache that attachPrefsContext seeds from SharedPreferences and
 * that cache and invalidate write back asynchronously, while a separate prefs file holds
 * per-server legacy locks set once by lockLegacyServersOnce. Persistence, the legacy migration and
 * the CloudLink fallback need attachPrefsContext to have run first; without it they do nothing or
 * report null.
 */
package com.zendavel.qvr.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkConnectInfo;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Probes candidate ports on a server and reports which QVR service types answer on it
 * (surveillance / center). Known types can be cached per server.
 */
public final class ServiceTypeProber {

    private static final String TAG = "ServiceTypeProber: ";
    /**
     * Per-request timeout set on each QtsHttpSession built by probeOne and probeOneWithHost.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private ServiceTypeProber() {
    }

    /**
     * Receives the outcome of probeAsync on the main looper, once, after the last of its probe
     * tasks has counted down.
     */
    public interface Callback {
        /**
         * @param types set of detected types (surveillance / center)
         * @param surveillancePorts port chosen for each detected type
         * @param productName product name of the chosen surveillance entry, or {@code null}
         *        when not applicable (center-only) or unavailable
         */
        void onResult(EnumSet<ServerServiceType> types, Map<ServerServiceType, String> surveillancePorts, String productName);
    }

    /**
     * Fallback ports used by probeAsync only for SSL servers, and always appended by
     * probeReachableEndpoint after the server's own ports.
     */
    private static final String[] DEFAULT_CANDIDATE_PORTS = {"443", "8081", "8082", "8083", "8084"};

    /**
     * Known service type per server ID, shared across threads; seeded from PREFS_FILE by
     * initFromPrefs and written through to prefs by cache and commitPending.
     */
    private static final java.util.Map<String, ServerServiceType> sCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Types staged per server ID by setPending, moved into sCache by commitPending or dropped by
     * clearPending and invalidate; never persisted.
     */
    private static final java.util.Map<String, ServerServiceType> sPending = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Server IDs marked by markProbed; held in memory only, so the set starts empty in each
     * process, and invalidate clears a server's mark.
     */
    private static final java.util.Set<String> sProbed = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<String, Boolean>());

    private static final String PREFS_FILE = "qvr_service_type_cache";
    /**
     * Application context stored by attachPrefsContext and null until then; each method copies it
     * into a local before use.
     */
    private static volatile Context sPrefsContext;

    // Legacy locks, persisted in a prefs file separate from the type cache.
    private static final String PREFS_FILE_LEGACY = "qvr_service_type_legacy_lock";
    /**
     * Reserved key in the legacy prefs file that stores the migration flag;
     * initLegacyLockFromPrefs skips it so it is never read as a server ID.
     */
    private static final String LEGACY_MIGRATION_DONE_KEY = "__legacy_surv_lock_migration_done__";
    /**
     * Server IDs locked to legacy, loaded from prefs entries whose value is Boolean true and added
     * by lockLegacyServersOnce.
     */
    private static final java.util.Set<String> sLegacyLocked = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<String, Boolean>());
    /**
     * Volatile so a flag set on one thread is seen by isLegacyLockMigrationDone on others.
     */
    private static volatile boolean sLegacyMigrationDone = false;

    /**
     * Merges persisted types into sCache without clearing it first; entries that are not Strings
     * or do not name a ServerServiceType constant are skipped but left in the file.
     */
    public static void initFromPrefs(Context ctx) {
        if (ctx == null) return;
        try {
            // applicationContext: prefs only, avoids retaining an Activity Context.
            android.content.SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            java.util.List<String> stale = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                Object v = e.getValue();
                // Non-string values cannot hold an enum name, so they are ignored rather than
                // failing the whole load.
                if (!(v instanceof String)) continue;
                try {
                    ServerServiceType t = ServerServiceType.valueOf((String) v);
                    // UNKNOWN and SURVEILLANCE_STATION_UNSUPPORTED are not loaded and are queued
                    // for deletion, so such a value written by cache survives only until the next
                    // load.
                    if (t == ServerServiceType.UNKNOWN
                            || t == ServerServiceType.SURVEILLANCE_STATION_UNSUPPORTED) {
                        stale.add(e.getKey());
                    } else {
                        sCache.put(e.getKey(), t);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Stale keys are removed in one batched apply after the loop, and the file is only
            // edited when at least one stale entry was found.
            if (!stale.isEmpty()) {
                android.content.SharedPreferences.Editor ed = sp.edit();
                for (String k : stale) ed.remove(k);
                ed.apply();
            }
        } catch (Exception ignored) {
        }
    }

    /** True if a known type is already cached in memory. */
    public static boolean isCached(String serverId) {
        if (serverId == null) return false;
        ServerServiceType t = sCache.get(serverId);
        // A null ID, a missing entry, UNKNOWN and SURVEILLANCE_STATION_UNSUPPORTED all count as
        // not cached, whereas getCached returns those stored values as they are.
        return t != null && t != ServerServiceType.UNKNOWN
                && t != ServerServiceType.SURVEILLANCE_STATION_UNSUPPORTED;
    }

    public static ServerServiceType getCached(String serverId) {
        // Returns the raw stored value, including UNKNOWN or SURVEILLANCE_STATION_UNSUPPORTED if
        // cache stored one; null when nothing is stored or the ID is null.
        return serverId == null ? null : sCache.get(serverId);
    }

    public static void cache(String serverId, ServerServiceType type) {
        // A null ID or type is ignored. Memory updates at once; the prefs write follows on the
        // executor and is skipped when no prefs context is attached.
        if (serverId == null || type == null) return;
        sCache.put(serverId, type);
        persistAsync(serverId, type.name());
    }

    /**
     * True if the server has been locked to legacy by the one-time migration.
     * Backed by a separate SharedPreferences file from the type cache.
     */
    public static boolean isLegacySurvLocked(String serverId) {
        // Reads memory only; the set is filled from prefs by attachPrefsContext, so before that
        // call every server reports false.
        return serverId != null && sLegacyLocked.contains(serverId);
    }

    /** True once the one-time legacy lock migration has been completed. */
    public static boolean isLegacyLockMigrationDone() {
        return sLegacyMigrationDone;
    }

    /**
     * Loads the migration flag and every key whose value is Boolean true; other values and the
     * flag key are not taken as locks. Errors are swallowed, leaving earlier state in place.
     */
    private static void initLegacyLockFromPrefs(Context ctx) {
        if (ctx == null) return;
        try {
            android.content.SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS_FILE_LEGACY, Context.MODE_PRIVATE);
            sLegacyMigrationDone = sp.getBoolean(LEGACY_MIGRATION_DONE_KEY, false);
            for (java.util.Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                if (LEGACY_MIGRATION_DONE_KEY.equals(e.getKey())) continue;
                Object v = e.getValue();
                if (v instanceof Boolean && (Boolean) v) {
                    sLegacyLocked.add(e.getKey());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One-time migration: lock the given servers to legacy. Persisted in a separate
     * file from the type cache.
     */
    public static void lockLegacyServersOnce(Iterable<String> serverIds) {
        // Once the flag is set, whether in memory or loaded from prefs, later calls return without
        // locking anything.
        if (sLegacyMigrationDone) return;
        final Context ctx = sPrefsContext;
        // Without an attached context nothing is recorded and the flag stays false, so a later
        // call after attachPrefsContext can still run the migration.
        if (ctx == null) return;
        try {
            android.content.SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS_FILE_LEGACY, Context.MODE_PRIVATE).edit();
            if (serverIds != null) {
                for (String sid : serverIds) {
                    // Null and empty IDs are skipped; a duplicate ID just adds and writes the same
                    // true value again.
                    if (sid == null || sid.isEmpty()) continue;
                    sLegacyLocked.add(sid);
                    ed.putBoolean(sid, true);
                }
            }
            // The done flag is written even when serverIds is null or yields no usable ID, so an
            // empty call still completes the migration.
            ed.putBoolean(LEGACY_MIGRATION_DONE_KEY, true);
            ed.apply();
            // The in-memory flag is set only after apply is queued; if anything earlier throws,
            // the flag stays false and the migration can run again.
            sLegacyMigrationDone = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the cached type, the pending type and the probed mark for the server and deletes its
     * persisted type; the legacy lock is left as is.
     */
    public static void invalidate(String serverId) {
        if (serverId == null) return;
        sCache.remove(serverId);
        sPending.remove(serverId);
        sProbed.remove(serverId);
        // A null value makes persistAsync remove the key instead of writing it.
        persistAsync(serverId, null);
    }

    public static void markProbed(String serverId) {
        // A null ID is ignored.
        if (serverId != null) sProbed.add(serverId);
    }

    public static boolean isProbed(String serverId) {
        return serverId != null && sProbed.contains(serverId);
    }

    public static void setPending(String serverId, ServerServiceType type) {
        // Both ID and type must be non-null; a later call replaces the earlier pending type.
        if (serverId != null && type != null) sPending.put(serverId, type);
    }

    public static ServerServiceType getPending(String serverId) {
        return serverId == null ? null : sPending.get(serverId);
    }

    public static void clearPending(String serverId) {
        if (serverId != null) sPending.remove(serverId);
    }

    public static void commitPending(String serverId) {
        if (serverId == null) return;
        // remove returns the staged type and clears it in one step, so committing twice caches it
        // only once.
        ServerServiceType t = sPending.remove(serverId);
        // Goes through cache, so the committed type is also persisted when a context is attached.
        if (t != null) cache(serverId, t);
    }

    public static void attachPrefsContext(Context ctx) {
        if (ctx == null) return;
        // Only the application context is stored, then both prefs files are loaded; calling again
        // re-merges the files into the existing in-memory state without clearing it.
        sPrefsContext = ctx.getApplicationContext();
        initFromPrefs(sPrefsContext);
        initLegacyLockFromPrefs(sPrefsContext);
    }

    private static void persistAsync(final String serverId, final String value) {
        // The context is read once; writes requested before attachPrefsContext are dropped, not
        // queued.
        final Context ctx = sPrefsContext;
        if (ctx == null) return;
        // The prefs edit runs on the shared executor rather than on the caller's thread.
        QVRServiceManager.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    android.content.SharedPreferences.Editor ed =
                            ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
                    // Null means delete the key, as used by invalidate.
                    if (value == null) {
                        ed.remove(serverId);
                    } else {
                        ed.putString(serverId, value);
                    }
                    // apply() writes asynchronously
                    ed.apply();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Returns without calling back when server or callback is null. Otherwise submits two tasks
     * per candidate port, one for the surveillance entry path and one for the center entry path,
     * and reports on the main looper after all of them finish.
     */
    public static void probeAsync(QCL_Server server, Callback callback) {
        if (server == null || callback == null) return;

        // Candidate ports: user-input internal / external port, then the server port,
        // then the defaults.
        java.util.LinkedHashSet<String> ordered = new java.util.LinkedHashSet<>();
        String userInputInternal = server.getUserInputInternalPort();
        String userInputExternal = server.getUserInputExternalPort();
        if (userInputInternal != null && !userInputInternal.isEmpty()) ordered.add(userInputInternal);
        if (userInputExternal != null && !userInputExternal.isEmpty()) ordered.add(userInputExternal);
        String userInput = server.getPort();
        if (userInput != null && !userInput.isEmpty()) ordered.add(userInput);
        // Example: an SSL server with no user-input ports and port "443" gives 443, 8081, 8082,
        // 8083, 8084, so five ports and ten tasks; a non-SSL server with port "8080" gives 8080,
        // 8081, 8083, 80. The fallback list keeps the set non-empty.
        String[] fallback = server.isSSL()
                ? DEFAULT_CANDIDATE_PORTS
                : new String[]{"8080", "8081", "8083", "80"};
        for (String p : fallback) ordered.add(p);

        final EnumMap<ServerServiceType, String> typeToPort = new EnumMap<>(ServerServiceType.class);
        final EnumSet<ServerServiceType> typeSet = EnumSet.noneOf(ServerServiceType.class);
        // Collects the best qvrentry answer across tasks; read and written only under lock.
        final SurvEntry bestSurv = new SurvEntry();

        // Guards typeSet, typeToPort, bestSurv and centerBestPriorityIdx, which the probe tasks
        // update from executor threads.
        final Object lock = new Object();
        // Two tasks per port, each decrementing once, so the count reaches zero once, after the
        // last task.
        final AtomicInteger remaining = new AtomicInteger(ordered.size() * 2);

        final Runnable completeOne = () -> {
            // Only the task that drops the counter to zero builds the result, so the callback is
            // posted a single time.
            if (remaining.decrementAndGet() == 0) {
                final String chosenProductName;
                synchronized (lock) {
                    // SURVEILLANCE is added whenever some qvrentry probe answered, including when
                    // the best answer looked like a center entry; in that case the product name
                    // stays null.
                    if (bestSurv.port != null) {
                        typeSet.add(ServerServiceType.SURVEILLANCE);
                        typeToPort.put(ServerServiceType.SURVEILLANCE, bestSurv.port);
                    }
                    chosenProductName = bestSurv.name;
                }
                // The same typeSet and typeToPort objects go to the callback, after every task has
                // finished writing to them.
                new Handler(Looper.getMainLooper()).post(
                        () -> callback.onResult(typeSet, typeToPort, chosenProductName));
            }
        };

        // Single-element array so the lambdas can update the best center priority; starting at
        // MAX_VALUE makes the first center hit always win.
        final int[] centerBestPriorityIdx = {Integer.MAX_VALUE};

        int idx = 0;
        for (String portStr : ordered) {
            final String port = portStr;
            // Priority is the port's index in the ordered set, captured per iteration for both
            // tasks.
            final int priority = idx;
            idx++;
            QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
                // probeOne returns the parsed JSON only when it contains fw_web_ui_prefix, so null
                // here covers errors, empty bodies and unrelated replies alike.
                Map<String, Object> resp = probeOne(server, "://%s:%s/qvrentry", port);
                if (resp != null) {
                    synchronized (lock) {
                        bestSurv.offer(port, priority, resp);
                    }
                }
                // Called after both hits and misses so the countdown covers every task.
                completeOne.run();
            });
            QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
                Map<String, Object> resp = probeOne(server, "://%s:%s/qvrcenterentry", port);
                if (resp != null) {
                    synchronized (lock) {
                        // Keeps the center port with the lowest priority whatever the finish
                        // order; hits on indexes 3 then 1 end with the port at index 1.
                        if (priority < centerBestPriorityIdx[0]) {
                            centerBestPriorityIdx[0] = priority;
                            typeSet.add(ServerServiceType.CENTER);
                            typeToPort.put(ServerServiceType.CENTER, port);
                        }
                    }
                }
                completeOne.run();
            });
        }
    }

    /**
     * Best surveillance entry seen so far: a plain surveillance answer wins over a
     * center answer, otherwise the lowest rank wins.
     */
    static final class SurvEntry {
        /**
         * Null until the first offer, which is always accepted; name is set only for answers that
         * do not look like center entries.
         */
        String port;
        private int rank;
        private boolean fromCenter;
        String name;

        /**
         * The first answer is always taken; a plain answer replaces a center-looking one whatever
         * its rank; otherwise only an answer of the same kind with a strictly lower rank replaces
         * it. Example: center at rank 0 is replaced by plain at rank 3, but plain at rank 2 is
         * kept against plain at rank 2 or center at rank 0.
         */
        void offer(String port, int newRank, Map<String, Object> response) {
            boolean nc = isCenterEntry(response);
            if (this.port != null) {
                boolean promote = !nc && fromCenter;
                boolean demote = nc && !fromCenter;
                // Same kind with an equal rank keeps the earlier answer.
                if (!promote && !(nc == fromCenter && newRank < rank)) return;
                if (demote) return;
            }
            this.port = port;
            this.rank = newRank;
            this.fromCenter = nc;
            // Prefers fw_display_name when productNameOf accepts it, then a label derived from
            // fw_web_ui_prefix; center answers carry no name.
            this.name = nc ? null : productNameOf(response);
            if (name == null && !nc) {
                name = productOfPrefix(response);
            }
        }
    }

    /** Distinguish a QVR Center API answer from a plain QVR Surv API answer. */
    static boolean isCenterEntry(Map<String, Object> response) {
        Object prefix = response.get("fw_web_ui_prefix");
        // Either field can mark a center answer: a prefix equal to "qvrcenter" after trimming,
        // ignoring case, or a display name that fromDisplayName maps to CENTER. A missing or
        // non-string field just fails its half.
        return (prefix instanceof String && "qvrcenter".equalsIgnoreCase(((String) prefix).trim()))
                || (response.get("fw_display_name") instanceof String
                && ServerServiceType.fromDisplayName((String) response.get("fw_display_name")) == ServerServiceType.CENTER);
    }

    static String productNameOf(Map<String, Object> response) {
        Object raw = response.get("fw_display_name");
        if (!(raw instanceof String)) return null;
        String name = ((String) raw).trim();
        // Accepts a trimmed name of 1 to 64 printable ASCII characters, space through tilde; "QVR
        // Pro" passes, while an empty string, 65 characters or any non-ASCII letter gives null.
        return (name.matches("[\\x20-\\x7E]{1,64}") ? name : null);
    }

    static String productOfPrefix(Map<String, Object> response) {
        Object raw = response.get("fw_web_ui_prefix");
        if (!(raw instanceof String)) return null;
        // Trimmed and lower-cased with Locale.US so matching does not depend on the device locale;
        // any other prefix gives null.
        String prefix = ((String) raw).trim().toLowerCase(java.util.Locale.US);
        switch (prefix) {
            case "qvrpro":
                return ServerServiceType.label(ServerServiceType.QVR_PRO);
            case "qvrelite":
                return ServerServiceType.label(ServerServiceType.QVR_ELITE);
            case "qvrsurveillance":
                return ServerServiceType.label(ServerServiceType.SURVEILLANCE);
            default:
                return null;
        }
    }

    /**
     * Used by probeReachableEndpoint for hosts and ports; null and empty strings are skipped, and
     * LinkedHashSet keeps the first position of a repeated value.
     */
    private static void addIfNonEmpty(java.util.LinkedHashSet<String> set, String s) {
        if (s != null && !s.isEmpty()) set.add(s);
    }

    /**
     * Host and port pair reported by probeReachableEndpoint; both fields are final.
     */
    public static final class Reachable {
        public final String host;
        public final String port;

        public Reachable(String host, String port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Gets the reachable route or null; delivered on the main looper except when there are no
     * hosts, where it runs directly on the caller's thread.
     */
    public interface ReachabilityCallback {
        void onResult(Reachable route);
    }

    /**
     * Find which (host, port) the given service type is reachable on, probing
     * qvrentry for surveillance and qvrcenterentry for center. Falls back to
     * CloudLink when no direct probe answers.
     */
    public static void probeReachableEndpoint(QCL_Server server,
                                              ServerServiceType type,
                                              ReachabilityCallback callback) {
        // A null server or callback returns with no callback. Any type other than CENTER probes
        // the surveillance entry path.
        if (server == null || callback == null) return;
        final String pathFmt = (type == ServerServiceType.CENTER)
                ? "://%s:%s/qvrcenterentry"
                : "://%s:%s/qvrentry";

        // Host iteration order (LinkedHashSet preserves it):
        //   1) local interface addresses;
        //   2) login-entry host;
        //   3) DDNS candidates;
        //   4) external IP.
        java.util.LinkedHashSet<String> hosts = new java.util.LinkedHashSet<>();
        if (server.getLocalIP() != null) {
            // Only the map's values are used; the interface keys are ignored.
            for (String interfaceHost : server.getLocalIP().values()) {
                if (interfaceHost == null || interfaceHost.isEmpty()) continue;
                // Skip loopback / link-local / IPv6.
                if (interfaceHost.startsWith("127.") || interfaceHost.startsWith("169.254."))
                    continue;
                // Any address containing a colon is skipped, which excludes IPv6 literals.
                if (interfaceHost.contains(":")) continue;
                hosts.add(interfaceHost);
            }
        }
        addIfNonEmpty(hosts, server.getHost());
        if (server.getDdnsList() != null) {
            for (String ddns : server.getDdnsList()) {
                if (ddns != null && !ddns.isEmpty()) hosts.add(ddns);
            }
        }
        addIfNonEmpty(hosts, server.getExternalIP());

        // Port iteration order:
        //   1) user-input internal / external;
        //   2) system SSL port;
        //   3) server.getPort();
        //   4) default candidates.
        java.util.LinkedHashSet<String> ports = new java.util.LinkedHashSet<>();
        addIfNonEmpty(ports, server.getUserInputInternalPort());
        addIfNonEmpty(ports, server.getUserInputExternalPort());
        // The system SSL port is a candidate here, unlike in probeAsync.
        addIfNonEmpty(ports, server.getSystemSSLPort());
        addIfNonEmpty(ports, server.getPort());
        // The defaults are always added, so ports holds at least five entries.
        for (String p : DEFAULT_CANDIDATE_PORTS) ports.add(p);

        // With no usable host the callback runs synchronously on the caller's thread, not through
        // the main looper.
        if (hosts.isEmpty() || ports.isEmpty()) {
            callback.onResult(null);
            return;
        }

        // One task per pair; 2 hosts and 6 ports give 12 tasks, and the countdown starts at 12.
        final int total = hosts.size() * ports.size();
        final AtomicInteger remaining = new AtomicInteger(total);
        final AtomicReference<Reachable> found = new AtomicReference<>(null);

        DebugLog.log(TAG + "reachability probe: type=" + type + " hosts=" + hosts + " ports=" + ports);

        // Only the final decrement reports: a hit is posted to the main looper, otherwise the
        // CloudLink fallback runs and posts its own result.
        final Runnable completeOne = () -> {
            if (remaining.decrementAndGet() == 0) {
                final Reachable r = found.get();
                if (r != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(r));
                } else {
                    // Direct probes failed; try CloudLink.
                    tryCloudLinkFallback(server, pathFmt, type, callback);
                }
            }
        };

        // Fan out: one task per (host, port) pair.
        for (String host : hosts) {
            for (String port : ports) {
                QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
                    // Once any route is found, later tasks skip the network request but still
                    // count down so completion is reached.
                    if (found.get() != null) {
                        completeOne.run();
                        return;
                    }
                    if (probeOneWithHost(server, pathFmt, host, port)) {
                        // compareAndSet keeps the first hit stored; with concurrent tasks that is
                        // the first to finish, not necessarily the earliest pair in host and port
                        // order.
                        if (found.compareAndSet(null, new Reachable(host, port))) {
                            DebugLog.log(TAG + "reachability hit host=" + host + " port=" + port + " type=" + type);
                        }
                    }
                    completeOne.run();
                });
            }
        }
    }

    /**
     * Fallback when all direct (host, port) probes fail: resolves a CloudLink session
     * in the background and posts the result on the main looper.
     */
    private static void tryCloudLinkFallback(final QCL_Server server,
                                             final String pathFmt,
                                             final ServerServiceType type,
                                             final ReachabilityCallback callback) {
        // Needs the context saved by attachPrefsContext; without it the fallback reports null at
        // once.
        final Context ctx = sPrefsContext;
        if (ctx == null) {
            DebugLog.log(TAG + "cloudlink fallback: no application context");
            postResult(callback, null);
            return;
        }
        QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
            Reachable result = null;
            try {
                // The blocking CloudLink calls run on the executor, off the main thread.
                result = resolveCloudLinkReachable(ctx, server, pathFmt, type);
            } catch (Exception e) {
                DebugLog.log(TAG + "cloudlink fallback error: " + e);
            } catch (Throwable t) {
                // On an Error a null result is posted before rethrowing, so the callback still
                // fires once and the post below is skipped.
                postResult(callback, null);
                throw t;
            }
            // Reached after success or a caught Exception; in the latter case result is still
            // null.
            postResult(callback, result);
        });
    }

    /**
     * Blocking body of the CloudLink fallback: gets the vlink info and a session,
     * then probes the mapped port on 127.0.0.1.
     */
    private static Reachable resolveCloudLinkReachable(Context ctx,
                                                       QCL_Server server,
                                                       String pathFmt,
                                                       ServerServiceType type) {
        // Without a device name there is nothing to look up, so the fallback gives null.
        String deviceName = QCL_QNAPCommonResource.getDeviceNameFromServer(server);
        if (deviceName == null || deviceName.isEmpty()) {
            DebugLog.log(TAG + "cloudlink fallback: empty deviceName, no resolver entry; skipping");
            return null;
        }
        DebugLog.log(TAG + "cloudlink fallback: resolving vlink for deviceName=" + deviceName
                + " type=" + type);

        QBW_VlinkInfoConfiguration vlinkCfg = new QBW_VlinkInfoConfiguration.Builder()
                .setServer(server)
                .setContext(ctx)
                .build();
        QBW_CommandResultController resultCtrl = new QBW_CommandResultController();
        VlinkController1_1 vlinkInfo = QBW_CloudLinkInfoManager.getInstance()
                .getVlinkInfo(vlinkCfg, resultCtrl, true);
        // A null vlink info ends the fallback with null.
        if (vlinkInfo == null) {
            DebugLog.log(TAG + "cloudlink fallback: getVlinkInfo returned null");
            return null;
        }

        // Port derived from the server and vlink info, passed to getSession as the internal port
        // to map.
        int internalPort = QBW_LoginHelper.getMappedInitPort(server, vlinkInfo);
        DebugLog.log(TAG + "cloudlink fallback: getSession internalPort=" + internalPort
                + " deviceId=" + vlinkInfo.getSearchDeviceId());

        QCL_CloudLinkConnectInfo clInfo = CloudAPIController.getInstance().getSession(
                ctx,
                vlinkInfo.getSearchDeviceId(),
                vlinkInfo.getAccessToken(),
                internalPort,
                server.getUniqueID(),
                true);
        // A null session or a mapped port of zero or less leaves no local port to probe.
        if (clInfo == null || clInfo.getMappedPortInt() <= 0) {
            DebugLog.log(TAG + "cloudlink fallback: CloudAPIController.getSession returned no mapped port");
            return null;
        }

        String mappedPort = Integer.toString(clInfo.getMappedPortInt());
        DebugLog.log(TAG + "cloudlink fallback: mappedPort=" + mappedPort + " → probe 127.0.0.1");
        // The mapped port is probed on the loopback address with the same entry path, so a route
        // is returned only if the service answers through it.
        if (probeOneWithHost(server, pathFmt, "127.0.0.1", mappedPort)) {
            DebugLog.log(TAG + "cloudlink fallback HIT 127.0.0.1:" + mappedPort + " type=" + type);
            return new Reachable("127.0.0.1", mappedPort);
        }
        DebugLog.log(TAG + "cloudlink fallback miss 127.0.0.1:" + mappedPort);
        return null;
    }

    /** Dispatch the callback result onto the main looper. */
    private static void postResult(final ReachabilityCallback callback, final Reachable result) {
        // Each call creates a Handler on the main looper; the callback runs on the main thread
        // after the work already queued there.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    /** Like {@link #probeOne} but against the given host and port, always over HTTPS. */
    private static boolean probeOneWithHost(QCL_Server server, String pathFmt,
                                            String host, String port) {
        // Stays null until the URL is built, so the error log falls back to the path template.
        String url = null;
        try {
            // The server's unique ID is whitelisted with CertificateHelper before each request,
            // and the session keeps certificates and is tied to the same ID.
            CertificateHelper.addWhiteList(server.getUniqueID());
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(host);
            session.setTimeOutMilliseconds(TIMEOUT_MS);
            session.setServerID(server.getUniqueID());
            session.setIsKeepCertificate(true);
            // Always secure here, unlike probeOne, which follows server.isSSL().
            session.setSecureConnection(true);

            url = "https" + String.format(java.util.Locale.US, pathFmt, host, port);
            DebugLog.log(TAG + "reachability probe " + SensitiveUrlSanitizer.sanitize(url));
            QtsHttpResponse response = QtsHttpConnection.setRequest(session, url, new QtsHttpCancelController());
            String content = response != null ? response.getContent() : null;
            if (content == null || content.isEmpty()) {
                DebugLog.log(TAG + "reachability miss (empty) " + SensitiveUrlSanitizer.sanitize(url));
                return false;
            }
            Map<String, Object> parsed = CommonFunctions.jsonToMap(content);
            // A reply is a hit only if it parses to a map holding fw_web_ui_prefix; any other
            // body, even valid JSON, is a miss.
            boolean hit = parsed != null && parsed.containsKey("fw_web_ui_prefix");
            DebugLog.log(TAG + "reachability " + (hit ? "HIT  " : "miss ") + SensitiveUrlSanitizer.sanitize(url));
            return hit;
        } catch (Exception | StackOverflowError t) {
            // A StackOverflowError during the request is treated as a failed probe.
            DebugLog.log(TAG + "reachability error " + SensitiveUrlSanitizer.sanitize(url != null ? url : pathFmt) + " : " + t);
            // Exceptions and StackOverflowError become false; other Errors are not caught here.
            return false;
        }
    }

    /**
     * Probes the server's own host on one port with the server's SSL setting, returning the parsed
     * JSON on a hit so callers can inspect its fields, or null otherwise.
     */
    private static Map<String, Object> probeOne(QCL_Server server, String pathTemplate, String port) {
        String sanitizedUrl = null;
        try {
            CertificateHelper.addWhiteList(server.getUniqueID());

            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(server.getHost());
            session.setTimeOutMilliseconds(TIMEOUT_MS);
            session.setServerID(server.getUniqueID());
            session.setIsKeepCertificate(true);
            session.setSecureConnection(server.isSSL());

            String scheme = server.isSSL() ? "https" : "http";
            String suffix = String.format(java.util.Locale.US, pathTemplate, server.getHost(), port);
            String url = scheme + suffix;
            // Set only once the URL is complete, so the error log falls back to the template if
            // building it fails.
            sanitizedUrl = url;

            DebugLog.log(TAG + "probe " + SensitiveUrlSanitizer.sanitize(url));
            QtsHttpResponse resp = QtsHttpConnection.setRequest(session, url, new QtsHttpCancelController());
            String content = resp != null ? resp.getContent() : null;
            if (content == null || content.isEmpty()) {
                DebugLog.log(TAG + "miss (empty body) " + SensitiveUrlSanitizer.sanitize(url));
                return null;
            }
            Map<String, Object> parsed = CommonFunctions.jsonToMap(content);
            boolean hit = parsed != null && parsed.containsKey("fw_web_ui_prefix");
            DebugLog.log(TAG + (hit ? "hit  " : "miss ") + SensitiveUrlSanitizer.sanitize(url));
            return hit ? parsed : null;
        } catch (Exception | StackOverflowError t) {
            // Same handling as probeOneWithHost: a failed probe.
            DebugLog.log(TAG + "probe error " + SensitiveUrlSanitizer.sanitize(sanitizedUrl != null ? sanitizedUrl : pathTemplate) + " : " + t);
            return null;
        }
    }
}
