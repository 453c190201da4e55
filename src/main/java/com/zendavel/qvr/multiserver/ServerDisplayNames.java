package com.zendavel.qvr.multiserver;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves a serverUniqueID back to a human-readable name for record
 * discrimination.
 *
 * <p>Center-mode rows carry NO {@code ServerConnectionContext} — their "server"
 * is the autonomy they were read through, named by
 * {@link CenterAutonomy#displayName}. {@link #resolve} consults
 * {@link CenterTopology} as a fallback behind the registry.
 */
public final class ServerDisplayNames {

    private ServerDisplayNames() {}

    /**
     * Returns the live registry's display name for {@code serverUniqueID},
     * else the matching Center autonomy's display name, or {@code null} if
     * neither is found.
     */
    @Nullable
    public static String resolve(@Nullable String serverUniqueID) {
        // A null or empty id returns null before any lookup.
        if (TextUtils.isEmpty(serverUniqueID)) return null;
        for (ServerConnectionContext ctx
                : QVRServiceManager.getInstance().getAllServerContexts()) {
            // The registry wins over Center topology. The first matching context decides, and if
            // its server is null the result is null without checking topology.
            if (serverUniqueID.equals(ctx.getServerUniqueID())) {
                return ctx.getServer() != null ? ctx.getServer().getName() : null;
            }
        }
        // Not a registry context — check Center topology.
        CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(serverUniqueID);
        return autonomy != null ? autonomy.displayName : null;
    }

    /**
     * Registry name for {@code serverUniqueID}, falling back to the service
     * manager's current server name when that id can't be resolved.
     */
    @Nullable
    public static String resolveForRecord(@Nullable String serverUniqueID) {
        String name = resolve(serverUniqueID);
        // An empty name counts as unresolved. The fallback is the current server's name, which
        // need not belong to this id.
        if (!TextUtils.isEmpty(name)) return name;
        QVRServiceManager svcMgr = QVRServiceManager.getInstance();
        return svcMgr != null ? svcMgr.getServerName() : null;
    }

    /**
     * Build a {serverUniqueID → displayName} map covering both registry
     * contexts and Center topology autonomies.
     */
    @NonNull
    public static Map<String, String> buildNameMap() {
        Map<String, String> out = new HashMap<>();
        for (ServerConnectionContext ctx
                : QVRServiceManager.getInstance().getAllServerContexts()) {
            String id = ctx.getServerUniqueID();
            // Contexts missing an id or a name are left out of the map.
            if (id == null) continue;
            String name = ctx.getServer() != null ? ctx.getServer().getName() : null;
            if (name != null) out.put(id, name);
        }
        // Autonomies are written after registry contexts, so on a shared key the autonomy name
        // replaces the registry one. resolve prefers the registry instead.
        for (CenterAutonomy autonomy : CenterTopology.getAutonomyList()) {
            if (autonomy == null) continue;
            String key = autonomy.key();
            if (!key.isEmpty() && autonomy.displayName != null) {
                out.put(key, autonomy.displayName);
            }
        }
        // Returned read-only, so callers cannot add or change entries.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Map a channel title to "server - channel" when {@link #isServerQualified()}
     * holds and the server name resolves; otherwise leave the title unchanged.
     */
    @Nullable
    public static String qualifyChannelTitle(@Nullable String title, @Nullable String serverUniqueID) {
        return qualify(title, resolve(serverUniqueID), isServerQualified());
    }

    /**
     * Whether channel titles should be prefixed with their server name right now. True whenever a
     * Center session is active or the app runs in multi-server mode; false otherwise so
     * single-server titles stay unprefixed.
     */
    public static boolean isServerQualified() {
        // An active Center session qualifies titles whatever the app mode is.
        if (CenterSessionStore.isLoggedIn()) return true;
        QVRServiceManager svcMgr = QVRServiceManager.getInstance();
        if (svcMgr == null) return false;
        AppModeController modeController = svcMgr.getAppModeController();
        return modeController != null && modeController.getCurrentMode() == AppMode.MULTI;
    }

    /** Pure qualification: prefix {@code serverName} onto {@code title} when {@code enabled}. */
    @Nullable
    static String qualify(@Nullable String title, @Nullable String serverName, boolean enabled) {
        // Example: qualify("Cam 1", "NAS A", true) gives "NAS A - Cam 1". A null or empty title,
        // or a missing server name, returns the title unchanged.
        if (!enabled || title == null || title.isEmpty()) return title;
        if (serverName == null || serverName.isEmpty()) return title;
        return serverName + " - " + title;
    }

    /**
     * Show {@code name} as a badge in {@code view}; hide the view when the
     * name is empty.
     */
    public static void applyBadge(@Nullable TextView view, @Nullable String name) {
        if (view == null) return;
        if (TextUtils.isEmpty(name)) {
            // GONE rather than INVISIBLE, so the empty badge takes no layout space.
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(name);
        view.setVisibility(View.VISIBLE);
    }
}
