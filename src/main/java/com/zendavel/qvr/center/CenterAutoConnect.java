package com.zendavel.qvr.center;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Center login orchestration: {@link CenterAuthApi#login} off the UI thread →
 * {@link CenterSessionStore#set} → {@link CenterTopology#attachBroadcastContext} →
 * open the main-Center {@link CenterPangu}, whose autonomy list drives the
 * per-sub-server {@link CenterAutonomyPangu} sockets.
 */
public final class CenterAutoConnect {

    private static final String TAG = "CenterAutoConnect: ";

    /** Completion of the login bootstrap ({@link #loginAndAttach}). */
    public interface LoginCallback {
        /** Session attached and main pangu opened. */
        void onSuccess();
        /** Login failure, missing credentials, unavailable activity, or cancellation. */
        void onFailure(String message);
    }

    private CenterAutoConnect() {}

    /**
     * Global Center logout: marks the Center server logged out, clears the
     * session store and revokes the session's access token in the background.
     */
    public static void clearAndPurgeRegistry(Context context) {
        // The session is read before the store is cleared, so its server id and token are still
        // available.
        CenterSession centerSession = CenterSessionStore.get();
        String centerServerID = centerSession != null ? centerSession.getServerID() : null;
        if (centerServerID != null && context != null) {
            QVRAppSettings.markServerLoggedOut(context, centerServerID);
        }
        // The store is cleared before the revoke is queued. The revoke uses values captured here
        // and does not read the store.
        CenterSessionStore.clear();
        if (centerSession != null) {
            // Server-side revoke, best effort.
            final QCL_Server server = centerSession.server;
            final String accessToken = centerSession.getAccessToken();
            // invalidateToken blocks on the network, so it runs on the executor, not the caller's
            // thread.
            QVRServiceManager.FULL_TASK_EXECUTOR.execute(
                    () -> CenterAuthApi.invalidateToken(server, accessToken));
        }
    }

    /**
     * Center password login off the UI thread, then session attach +
     * broadcast-context attach + main-Center pangu open.
     *
     * <p>A null/finishing/destroyed activity, a null server or missing
     * credentials fail immediately through {@code callback.onFailure}; on
     * missing credentials the server id is also removed from the
     * last-connected list.
     *
     * @param activity       context-valid activity
     * @param server         top-level Center server with credentials populated
     * @param callback       success/failure callback dispatched on the main thread
     */
    public static void loginAndAttach(final Activity activity,
                                      final QCL_Server server,
                                      final LoginCallback callback) {
        // These checks run before any network work, so each fails at once on the calling thread.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) callback.onFailure("activity unavailable");
            return;
        }
        if (server == null) {
            if (callback != null) callback.onFailure("server null");
            return;
        }
        final String uniqueID = server.getUniqueID();
        final String username = server.getUsername();
        final String pwd = server.getPassword();
        // Missing credentials: drop the server from the last-connected list and fail.
        if (uniqueID == null || TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
            if (uniqueID != null) {
                QVRAppSettings.removeFromLastConnectedServerIDs(activity, uniqueID);
            }
            if (callback != null) {
                callback.onFailure("missing credentials");
            }
            return;
        }
        // Results are posted to the main looper, so attach and the callbacks always run on the UI
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The token call blocks, so it runs on the background executor.
        QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
            CenterTokenResponse token = null;
            String errMsg = null;
            try {
                token = CenterAuthApi.login(server, username, pwd);
            } catch (Exception e) {
                // Some exceptions have a null message; toString() keeps the failure reason
                // non-null.
                errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final CenterTokenResponse finalToken = token;
            final String finalErr = errMsg;
            mainHandler.post(() -> {
                // Re-check on UI thread; activity may have finished during the network call.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (finalToken != null) {
                    // login only returns a token with a non-empty access_token, and the activity
                    // was just checked, so this attach does not skip. The session is stored before
                    // onSuccess runs.
                    attachSessionAndStartPangu(activity, server, finalToken, username);
                    QVRAppSettings.setLastLoginServer(activity, uniqueID);
                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onFailure(finalErr);
                }
            });
        });
    }

    /**
     * Same as {@link #loginAndAttach(Activity, QCL_Server, LoginCallback)} but gated
     * by a {@code cancelled} supplier. The cancel check is consulted on the UI
     * thread after the login call returns and BEFORE
     * {@link #attachSessionAndStartPangu}. When cancelled the obtained
     * {@link CenterTokenResponse} is discarded (no
     * {@link CenterSessionStore#set}, no context attach, no Pangu open) and
     * {@link LoginCallback#onFailure(String)} is invoked with reason
     * {@code "cancelled"}.
     *
     * @param activity  context-valid activity
     * @param server    top-level Center server with credentials populated
     * @param callback  success/failure callback dispatched on the main thread
     * @param cancelled supplier polled on the UI thread after login; pass {@code null}
     *                  to disable the gate
     */
    public static void loginAndAttach(final Activity activity,
                                      final QCL_Server server,
                                      final LoginCallback callback,
                                      final BooleanSupplier cancelled) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) callback.onFailure("activity unavailable");
            return;
        }
        if (server == null) {
            if (callback != null) callback.onFailure("server null");
            return;
        }
        final String uniqueID = server.getUniqueID();
        final String username = server.getUsername();
        final String pwd = server.getPassword();
        if (uniqueID == null || TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
            if (uniqueID != null) {
                QVRAppSettings.removeFromLastConnectedServerIDs(activity, uniqueID);
            }
            if (callback != null) {
                callback.onFailure("missing credentials");
            }
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
            CenterTokenResponse token = null;
            String errMsg = null;
            try {
                token = CenterAuthApi.login(server, username, pwd);
            } catch (Exception e) {
                errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final CenterTokenResponse finalToken = token;
            final String finalErr = errMsg;
            mainHandler.post(() -> {
                // The activity check comes before the cancel check; a gone activity suppresses
                // even the "cancelled" failure.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Cancellation wins even over a successful login, so a late token is never
                // published.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    // Cancelled during login: do not publish the token,
                    // attach the broadcast context, or open the Pangu.
                    DebugLog.log(TAG + "login completed after cancel — discarding token, no attach");
                    if (callback != null) callback.onFailure("cancelled");
                    return;
                }
                if (finalToken != null) {
                    attachSessionAndStartPangu(activity, server, finalToken, username);
                    QVRAppSettings.setLastLoginServer(activity, uniqueID);
                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onFailure(finalErr);
                }
            });
        });
    }

    /**
     * Sets {@link CenterSessionStore}, attaches {@link CenterTopology} broadcast context,
     * and opens the main-Center {@link CenterPangu} whose callbacks drive sub-server
     * autonomy registration.
     */
    public static void attachSessionAndStartPangu(final Activity activity,
                                                   final QCL_Server centerServer,
                                                   final CenterTokenResponse token,
                                                   final String centerUsername) {
        // Public entry point, so it repeats the activity and token checks itself and skips
        // silently on failure.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            DebugLog.log(TAG + "activity unavailable — skip");
            return;
        }
        if (centerServer == null || token == null || token.accessToken == null
                || token.accessToken.isEmpty()) {
            DebugLog.log(TAG + "missing server/token — skip");
            return;
        }
        // The session is stored before the socket is created, so anything reading
        // CenterSessionStore during connection finds it.
        CenterSessionStore.set(new CenterSession(centerServer, token, centerUsername));
        CenterTopology.attachBroadcastContext(activity);
        CenterPangu mainPangu = new CenterPangu(activity, centerServer, token.accessToken,
                new CenterPangu.Listener() {
            @Override public void onCenterPanguConnected() {
                DebugLog.log(TAG + "main pangu connected");
            }
            @Override public void onCenterPanguDisconnected(Throwable cause) {
                DebugLog.log(TAG + "main pangu disconnected: " + cause);
            }
            @Override public void onAutonomyList(List<CenterAutonomy> autonomies) {
                // Each roster from the main pangu is reconciled in full against the open
                // sub-server pangus.
                syncAutonomyPangus(activity, centerServer, autonomies);
            }
        });
        // The pangu is registered before connect(), so callbacks that fire during connection see
        // it in the store.
        CenterSessionStore.setPangu(mainPangu);
        mainPangu.connect();
    }

    /**
     * Reconciles the per-autonomy {@link CenterAutonomyPangu} list against the fresh
     * server-reported roster. Autonomies no longer listed are removed; listed but
     * unsupported or unhealthy ones are suspended; supported healthy ones are opened
     * or have their metadata updated.
     */
    private static void syncAutonomyPangus(final Activity activity,
                                            final QCL_Server centerServer,
                                            final List<CenterAutonomy> autonomies) {
        // A null roster leaves existing pangus untouched; an empty roster removes every one of
        // them.
        if (autonomies == null) return;
        // supportedAll: every listed id; supportedHealthy: ids that should stay connected.
        Set<String> supportedAll = new HashSet<>();
        Set<String> supportedHealthy = new HashSet<>();
        for (CenterAutonomy a : autonomies) {
            // Entries without an id are ignored. Duplicate ids collapse in the sets, so a later
            // copy of an id can still be opened or updated by the loop below.
            if (a == null || a.autonomyId == null) continue;
            supportedAll.add(a.autonomyId);
            if (a.isSupported() && a.isHealthy()) {
                supportedHealthy.add(a.autonomyId);
            }
        }
        // Remove or suspend existing pangus that are no longer listed or no longer usable.
        for (String id : CenterSessionStore.getAutonomyPanguIds()) {
            // Unlisted ids are removed outright; listed but unsupported or unhealthy ids are only
            // suspended.
            if (!supportedAll.contains(id)) {
                DebugLog.log(TAG + "sub-server removed from roster " + id);
                CenterSessionStore.removeAutonomyPangu(id);
            } else if (!supportedHealthy.contains(id)) {
                DebugLog.log(TAG + "sub-server demoted, suspending socket " + id
                        + " (channels kept)");
                // Suspending keeps the pangu registered, so it is found as existing if it becomes
                // healthy again.
                CenterSessionStore.suspendAutonomyPangu(id);
            }
        }
        // Open missing healthy autonomies.
        for (CenterAutonomy a : autonomies) {
            if (a == null || a.autonomyId == null) continue;
            if (!a.isSupported()) {
                DebugLog.log(TAG + "sub-server unsupported mode=" + a.mode + " id=" + a.autonomyId);
                continue;
            }
            if (!a.isHealthy()) {
                DebugLog.log(TAG + "sub-server unhealthy (status=" + a.healthStatus
                        + ") id=" + a.autonomyId + " — skip connect");
                continue;
            }
            // Only supported, healthy autonomies reach here, so new sockets are never opened for
            // demoted ones.
            CenterAutonomyPangu existing = CenterSessionStore.getAutonomyPangu(a.autonomyId);
            if (existing == null) {
                DebugLog.log(TAG + "sub-server " + a);
                openAutonomyPangu(activity, centerServer, a);
            } else {
                // Already open — just refresh metadata.
                existing.updateAutonomy(a);
            }
        }
    }

    private static void openAutonomyPangu(final Activity activity,
                                           final QCL_Server centerServer,
                                           final CenterAutonomy autonomy) {
        // This checks only isFinishing, not isDestroyed.
        if (activity == null || activity.isFinishing()) return;
        CenterAutonomyPangu pangu = new CenterAutonomyPangu(activity, centerServer, autonomy,
                new CenterAutonomyPangu.Listener() {
            // The listener callbacks are empty; connection state and channel lists are not acted
            // on here.
            @Override public void onConnected(CenterAutonomyPangu p) {
            }
            @Override public void onDisconnected(CenterAutonomyPangu p, Throwable cause) {
            }
            @Override public void onChannelList(CenterAutonomyPangu p,
                                                 List<CenterChannel> channels,
                                                 List<QVRChannelEntry> devList) {
            }
        });
        // Registered before connect(), so later roster syncs find it and do not open a second
        // socket for the same id.
        CenterSessionStore.addAutonomyPangu(pangu);
        pangu.connect();
    }
}
