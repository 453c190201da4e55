package com.zendavel.qvr.multiserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.BottomSheets;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * "Pick one server" helpers, Center-aware.
 *
 * <ul>
 *   <li>{@link #requireServer} — Center: single healthy autonomy → use it;
 *       several → show the sheet; none → cancel. Otherwise
 *       {@link QVRServiceManager#getServer()}.</li>
 *   <li>{@link #faceCapableServers}/{@link #isFaceCapable}/{@link #showServerField}
 *       — query the face-capable set (Center → autonomies, else connected contexts);
 *       {@link #otherFaceServersPending} reports other servers still resolving;
 *       {@link #chooseFaceCapableServer} shows only face-capable entries.</li>
 * </ul>
 */
public final class ServerPicker {

    /** Pick callback; default no-op cancel lets callers override only what they need. */
    public interface Callback {
        void onServerPicked(String serverId);
        default void onCancelled() {}
    }

    private ServerPicker() {}

    /** Center-aware "which server is active?" resolver / picker. */
    public static void requireServer(AppCompatActivity activity, @NonNull Callback callback) {
        QVRServiceManager manager = QVRServiceManager.getInstance();
        if (CenterSessionStore.isLoggedIn()) {
            List<CenterAutonomy> healthy = new ArrayList<>();
            for (CenterAutonomy ca : CenterTopology.getAutonomyList()) {
                if (ca != null && ca.isSupported() && ca.isHealthy()
                        && ca.key() != null && !ca.key().isEmpty()) {
                    healthy.add(ca);
                }
            }
            if (healthy.isEmpty()) { callback.onCancelled(); return; }
            if (healthy.size() == 1) { callback.onServerPicked(healthy.get(0).key()); return; }
            showAutonomySheet(activity, healthy, callback);
            return;
        }
        // Non-Center session: the single logged-in server.
        QCL_Server server = manager.getServer();
        if (server != null) { callback.onServerPicked(server.getUniqueID()); return; }
        DebugLog.log("[ServerPicker] requireServer with no active server — cancelled");
        callback.onCancelled();
    }

    /**
     * Pick among FACE-CAPABLE servers: a single one is picked directly,
     * several open the sheet. Cancels when none are face-capable.
     */
    public static void requireFaceCapableServer(AppCompatActivity activity, @NonNull Callback callback) {
        List<String[]> pool = faceCapableServers();
        if (pool.isEmpty()) { callback.onCancelled(); return; }
        if (pool.size() == 1) { callback.onServerPicked(pool.get(0)[0]); return; }
        presentSheet(activity, pool, callback);
    }

    // ---- shared, Center-aware queries (Center → autonomies, else connected contexts) ----

    /** [id, name] of every face-capable server: Center → healthy supported autonomies with
     *  face recognition; otherwise connected contexts that support face recognition. */
    public static List<String[]> faceCapableServers() {
        List<String[]> out = new ArrayList<>();
        if (CenterSessionStore.isLoggedIn()) {
            for (CenterAutonomy ca : CenterTopology.getAutonomyList()) {
                if (ca == null || !ca.isSupported() || !ca.isHealthy()) continue;
                String key = ca.key();
                if (key == null || key.isEmpty() || !autonomyHasFace(ca)) continue;
                out.add(new String[]{key, (ca.displayName != null && !ca.displayName.isEmpty()) ? ca.displayName : key});
            }
        } else {
            for (ServerConnectionContext ctx : QVRServiceManager.getInstance().getAllServerContexts()) {
                if (ctx == null || ctx.getState() != ServerConnectionContext.ConnectionState.CONNECTED
                        || !ctx.isSupportFaceRecognition()) continue;
                String id = ctx.getServerUniqueID();
                out.add(new String[]{id, ctx.getServer() != null && ctx.getServer().getName() != null
                        ? ctx.getServer().getName() : id});
            }
        }
        return out;
    }

    /** Display name for a face-capable server id (the id itself when not found). */
    public static String faceServerName(String id) {
        if (id == null) return "";
        for (String[] e : faceCapableServers()) if (e[0].equals(id)) return e[1];
        return id;
    }

    /** True when {@code serverId} is among {@link #faceCapableServers()}. */
    public static boolean isFaceCapable(String serverId) {
        if (serverId == null || serverId.isEmpty()) return false;
        for (String[] e : faceCapableServers()) if (serverId.equals(e[0])) return true;
        return false;
    }

    /**
     * Whether the screen's server widget should be visible. Visible when the
     * pool holds more than one server, when no id is bound, or when
     * {@code isServerless}; hidden when the pool is empty or the bound id is
     * in the pool.
     */
    public static boolean showServerField(@NonNull List<String[]> pool,
                                          @Nullable String id, boolean isServerless) {
        if (pool.size() > 1) return true;
        if (id == null || id.isEmpty()) return true;
        if (isServerless) return true;
        if (pool.isEmpty()) return false;
        for (String[] e : pool) if (id.equals(e[0])) return false;
        return true;                                 // single server but bound to another id
    }

    /**
     * True when some OTHER server is still resolving: in Center, face metadata
     * not yet present; otherwise a context still connecting or reconnecting.
     */
    public static boolean otherFaceServersPending(String excludeId) {
        if (CenterSessionStore.isLoggedIn()) {
            for (CenterAutonomy ca : CenterTopology.getAutonomyList()) {
                if (ca == null || !ca.isSupported() || !ca.isHealthy()) continue;
                String key = ca.key();
                if (key == null || key.equals(excludeId)) continue;
                if (!CenterTopology.hasFaceMetadata(ca.autonomyId)
                        && !CenterTopology.hasFaceMetadata(key)) return true;
            }
            return false;
        }
        for (ServerConnectionContext ctx : QVRServiceManager.getInstance().getAllServerContexts()) {
            if (ctx == null || ctx.getServerUniqueID() == null
                    || ctx.getServerUniqueID().equals(excludeId)) continue;
            ServerConnectionContext.ConnectionState st = ctx.getState();
            if (st == ServerConnectionContext.ConnectionState.CONNECTING
                    || st == ServerConnectionContext.ConnectionState.RECONNECTING) return true;
        }
        return false;
    }

    /** Always shows the sheet of face-capable servers; cancels when there are none. */
    public static void chooseFaceCapableServer(AppCompatActivity activity, @NonNull Callback callback) {
        List<String[]> pool = faceCapableServers();
        if (pool.isEmpty()) { callback.onCancelled(); return; }
        presentSheet(activity, pool, callback);
    }

    private static boolean autonomyHasFace(@NonNull CenterAutonomy ca) {
        return (ca.autonomyId != null && CenterTopology.getFaceMetadata(ca.autonomyId).hasFaceRecognition)
                || (ca.key() != null && CenterTopology.getFaceMetadata(ca.key()).hasFaceRecognition);
    }

    // ──────── internals ────────

    /** Sheet listing the given connection contexts by unique id and name. */
    private static void showSheet(AppCompatActivity activity,
                                   List<ServerConnectionContext> candidates,
                                   Callback callback) {
        List<String[]> rows = new ArrayList<>();
        for (ServerConnectionContext ctx : candidates) {
            if (ctx == null) continue;
            String id = ctx.getServerUniqueID();
            rows.add(new String[]{id, ctx.getServer() != null && ctx.getServer().getName() != null
                    ? ctx.getServer().getName() : id});
        }
        presentSheet(activity, rows, callback);
    }

    /**
     * Sheet listing the given autonomies by their Center key, labelled with the
     * display name (or the key when it has none).
     */
    private static void showAutonomySheet(AppCompatActivity activity,
                                           List<CenterAutonomy> healthy,
                                           Callback callback) {
        List<String[]> rows = new ArrayList<>();
        for (CenterAutonomy ca : healthy) {
            String key = ca.key();
            rows.add(new String[]{key,
                    (ca.displayName != null && !ca.displayName.isEmpty()) ? ca.displayName : key});
        }
        presentSheet(activity, rows, callback);
    }

    /** Scrollable [id, label] bottom sheet; cancel fires on dismiss w/o a pick. */
    private static void presentSheet(AppCompatActivity activity, List<String[]> rows, Callback callback) {
        View view = LayoutInflater.from(activity).inflate(R.layout.sheet_server_picker, null, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(
                activity.getString(R.string.server_picker_title) + " (" + rows.size() + ")");
        LinearLayout list = view.findViewById(R.id.list_servers);
        list.removeAllViews();
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        final boolean[] picked = {false};
        for (String[] row : rows) {
            String id = row[0];
            TextView item = new TextView(activity);
            item.setText(row[1]);
            item.setTextSize(16f);
            item.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
            item.setTextColor(activity.getResources().getColor(R.color.multi_server_text_primary));
            item.setBackgroundResource(android.R.drawable.list_selector_background);
            item.setOnClickListener(v -> {
                picked[0] = true;
                sheet.dismiss();
                callback.onServerPicked(id);
            });
            list.addView(item);
        }
        // Cap visible rows at 6, scroll beyond.
        if (rows.size() > 6) {
            NestedScrollView scroll = view.findViewById(R.id.scroll_servers);
            int rowPx = dp(activity, 50);
            ViewGroup.LayoutParams slp = scroll.getLayoutParams();
            slp.height = rowPx * 6 + rowPx / 2;
            scroll.setLayoutParams(slp);
        }
        sheet.setContentView(view);
        BottomSheets.openExpanded(sheet);
        sheet.setOnDismissListener(d -> { if (!picked[0]) callback.onCancelled(); });
        sheet.show();
    }

    private static int dp(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }
}
