package com.zendavel.qvr.multiserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.serverlogin.ServiceTypeProber;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Multi-server cold-start scanner. Silently restores every saved background
 * {@code QCL_Server} from the last multi-server session that has stored
 * credentials, and hands servers without them to the
 * {@link RestoreLoginQueueManager}. The active server is left to the legacy
 * single-server auto-login path.
 *
 * <ol>
 *   <li>Get the full server list from {@code QBW_ServerController}.</li>
 *   <li>If the last-connected-id list has fewer than 2 entries, the
 *       single-server cold-start path owns the flow and this scanner does
 *       nothing.</li>
 *   <li>Pick the "active" server; everything else in the last-connected list
 *       (except Center servers) is a "background" candidate.</li>
 *   <li>For each background candidate:
 *       <ul>
 *         <li>No remembered credentials → enqueue to the restore login queue.</li>
 *         <li>Has credentials → restore it silently via
 *             {@code QVRServiceManager.restoreBackgroundServer}; all restores
 *             are started at once.</li>
 *       </ul>
 *   </li>
 *   <li>Keep the app mode controller in its restore window for the duration,
 *       capped by a timeout.</li>
 * </ol>
 */
public final class MultiServerColdStartScanner {

    private static final String TAG = "[MultiServerColdStart] ";

    /** Cap the restore window to avoid the app hanging in restore mode forever
     *  if credentials are dead. */
    private static final long RESTORE_WINDOW_CAP_MS = 30_000L;

    /** How long to wait for the legacy single-server auto-login to connect
     *  before starting the background fan-out anyway. */
    private static final long LEGACY_AUTOLOGIN_TIMEOUT_MS = 20_000L;

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Predicate over a server unique_id.
     */
    interface SavedCheck {
        boolean test(String uid);
    }

    /**
     * Pick the "active" server. Preferred pick is the explicitly pinned ID
     * (if it passes the check); fallback is the last-logged-in server if it's
     * still in the saved list, otherwise the first id in the list that passes
     * the check.
     */
    static String pickActive(List<String> savedIds, String lastSavedId,
                             String preferredId, SavedCheck hasCreds) {
        // Honour the explicit pin first.
        if (preferredId != null && !preferredId.isEmpty() && hasCreds.test(preferredId)) {
            return preferredId;
        }
        // Unlike the pin, the last-logged-in id must also be in savedIds. Example: savedIds [A, B,
        // C], empty pin, last B → B if it passes the check; if B fails, the loop returns the first
        // of A, B, C that passes.
        if (lastSavedId != null && !lastSavedId.isEmpty()
                && savedIds.contains(lastSavedId) && hasCreds.test(lastSavedId)) {
            return lastSavedId;
        }
        for (String id : savedIds) {
            if (id != null && !id.isEmpty() && hasCreds.test(id)) return id;
        }
        // Null when no id passes. The caller then has no active server, skips the Center check and
        // excludes nothing as active.
        return null;
    }

    /**
     * Return a queue of background unique_ids to restore: every id in
     * {@code savedIds} ∩ {@code intentIds} that is not the active and is not
     * rejected by {@code excluded}. Credentials are not checked here — the
     * caller routes entries without them to the restore login queue.
     */
    static List<String> queueBehind(List<String> savedIds, Set<String> intentIds,
                                    String activeId, SavedCheck excluded) {
        // Example: savedIds [A, B, C, D], intentIds {B, C, D}, active C, D a Center → [B]. Order
        // follows savedIds, not intentIds.
        List<String> out = new ArrayList<>();
        for (String id : savedIds) {
            if (id == null || id.isEmpty()) continue;
            if (!intentIds.contains(id)) continue;
            if (activeId != null && activeId.equals(id)) continue;
            // An id for which excluded returns true is dropped.
            if (!excluded.test(id)) out.add(id);
        }
        return out;
    }

    public void scan(Context context,
                     RestoreLoginQueueManager queue,
                     TwoStepVerificationQueueManager twoStepQueue) {
        scan(context, queue, twoStepQueue, null);
    }

    public void scan(Context context,
                     RestoreLoginQueueManager queue,
                     TwoStepVerificationQueueManager twoStepQueue,
                     @Nullable String preferredActiveServerId) {
        QBW_ServerController controller = ServerControlManager.getInstance(context);
        if (controller == null) {
            DebugLog.log(TAG + "no ServerController — skipping");
            return;
        }
        ArrayList<QCL_Server> servers = controller.getServerList();
        if (servers == null || servers.isEmpty()) {
            DebugLog.log(TAG + "no saved servers — skipping");
            return;
        }

        // The multi-server cold-start path only activates when the saved
        // last-connected list has at least 2 entries; the saved server list
        // alone is not a reliable multi-server signal.
        List<String> intentIds = QVRAppSettings.getAppSettings(context).getLastConnectedServerIDs();
        // With zero or one id nothing is restored here.
        if (intentIds.size() < 2) {
            DebugLog.log(TAG + "multi intent list < 2 — single-server cold start handles it");
            return;
        }
        Set<String> intentSet = new HashSet<>(intentIds);

        // Resolve the active server:
        //   1. Explicitly-pinned unique_id that is still saved → use it.
        //   2. Otherwise: last-logged-in if still saved, else first saved.
        String lastSavedId = QVRAppSettings.getAppSettings(context).getLastLoginServer();
        // Candidates come from the last-connected list. The check passed here only requires the
        // server to still resolve in the controller; it does not look at credentials.
        String activeId = pickActive(
                intentIds, lastSavedId, preferredActiveServerId,
                uid -> controller.getServer(uid) != null);

        // Skip the surveillance fan-out when the active server is a Center.
        if (activeId != null
                && ServiceTypeProber.getCached(activeId) == ServerServiceType.CENTER) {
            DebugLog.log(TAG + "active is Center — skipping surveillance fan-out");
            return;
        }

        // Unique IDs of all saved servers, in saved order.
        List<String> savedIds = new ArrayList<>();
        // Null rows and rows without a unique ID are skipped.
        for (QCL_Server s : servers) {
            if (s != null && s.getUniqueID() != null) savedIds.add(s.getUniqueID());
        }

        // Build the background queue in stable saved-order, excluding the
        // active server and Center servers. Servers without creds stay in so
        // they can be enqueued to the restore login queue.
        List<String> backgroundIds = queueBehind(
                savedIds, intentSet, activeId,
                uid -> ServiceTypeProber.getCached(uid) == ServerServiceType.CENTER);

        // Resolve QCL_Server rows (by id) in the queue, preserving order.
        List<QCL_Server> background = new ArrayList<>();
        // Ids the controller no longer resolves are dropped without logging.
        for (String uid : backgroundIds) {
            QCL_Server s = controller.getServer(uid);
            if (s != null) background.add(s);
        }

        if (background.isEmpty()) {
            DebugLog.log(TAG + "only active server in snapshot — legacy auto-login handles it");
            return;
        }
        DebugLog.log(TAG + "queued " + background.size()
                + " background server(s) for silent restore (active " + activeId + " handled by legacy)");

        // Open the restore window for the background restores.
        AppModeController modeController = QVRServiceManager.getInstance().getAppModeController();
        // Without a mode controller no restore window is opened, but closeWindow still persists
        // the multi-server state.
        if (modeController != null) {
            modeController.beginRestore();
        }

        final AppModeController finalModeController = modeController;
        // closeWindow can run twice, once from the cap timer and once from fanOutLogin's done. The
        // flag turns the second call into a no-op. The timer is not removed when done fires first.
        final boolean[] closed = {false};
        Runnable closeWindow = () -> {
            if (closed[0]) return;
            closed[0] = true;
            if (finalModeController != null) {
                finalModeController.endRestore(
                        QVRServiceManager.getInstance().getConnectedServerCount());
            }
            // Persist the multi-server state once the restore window closes.
            QVRServiceManager.getInstance().persistMultiServerState(true);
            DebugLog.log(TAG + "restore window closed");
        };

        // Cap the window so we don't hang around forever if not every
        // restore reports back.
        main.postDelayed(closeWindow, RESTORE_WINDOW_CAP_MS);

        // Start the background fan-out only once the legacy auto-login has
        // connected the active server, or after a timeout.
        final MultiServerColdStartScanner self = this;
        // The 30 s cap timer is already running during the legacy wait. If that wait hits its 20 s
        // timeout, the fan-out has about 10 s left before the window closes. The started flag lets
        // the fan-out run at most once.
        final boolean[] started = {false};
        Runnable startFanOut = () -> {
            if (started[0]) return;
            started[0] = true;
            self.fanOutLogin(background, queue, twoStepQueue, closeWindow);
        };
        waitForLegacyConnected(QVRServiceManager.getInstance(), startFanOut);
    }

    /**
     * Runs {@code onReady} once at least one server is connected, or after
     * a timeout if the legacy auto-login doesn't connect one.
     */
    private void waitForLegacyConnected(QVRServiceManager manager, Runnable onReady) {
        // Already connected?
        if (manager.getConnectedServerCount() >= 1) {
            // In this branch onReady runs synchronously on the calling thread. In the listener and
            // timeout paths it runs on the main looper.
            DebugLog.log(TAG + "legacy active server already connected — starting chain");
            onReady.run();
            return;
        }

        // The lambda cannot refer to itself, so it reaches its own registration through this
        // reference in order to unregister.
        AtomicReference<QVRServiceManager.QVRServiceManagerNotifyInterface> listenerRef =
                new AtomicReference<>();
        // Whichever of the listener and the timeout wins this flag runs onReady. The other returns
        // without effect.
        AtomicBoolean fired = new AtomicBoolean(false);

        Runnable timeout = () -> {
            if (!fired.compareAndSet(false, true)) return;
            QVRServiceManager.QVRServiceManagerNotifyInterface l = listenerRef.get();
            if (l != null) manager.unregisterListener(l);
            DebugLog.log(TAG + "legacy auto-login timeout — starting chain anyway");
            onReady.run();
        };

        QVRServiceManager.QVRServiceManagerNotifyInterface listener =
                (msgType, extra1, extra2) -> {
                    // Every notification is checked regardless of message type. Only a connected
                    // count of at least one lets it proceed.
                    if (manager.getConnectedServerCount() < 1) return;
                    if (!fired.compareAndSet(false, true)) return;
                    main.removeCallbacks(timeout);
                    // Unregistering and onReady are posted to the main looper, the same thread the
                    // timeout runs on.
                    main.post(() -> {
                        QVRServiceManager.QVRServiceManagerNotifyInterface self2 = listenerRef.get();
                        if (self2 != null) manager.unregisterListener(self2);
                        DebugLog.log(TAG + "legacy active server connected — starting chain");
                        onReady.run();
                    });
                };
        listenerRef.set(listener);
        manager.registerListener(listener, 512);
        main.postDelayed(timeout, LEGACY_AUTOLOGIN_TIMEOUT_MS);
    }

    /**
     * Fire a silent login for every background candidate with remembered
     * credentials; the rest are enqueued to the restore login queue, and
     * those whose server asks for a two-step code to the two-step queue. When
     * the last in-flight login lands (or nothing needs restoring),
     * {@code done} fires so the caller can close the restore window.
     */
    private void fanOutLogin(List<QCL_Server> background,
                             RestoreLoginQueueManager queue,
                             TwoStepVerificationQueueManager twoStepQueue,
                             Runnable done) {
        List<QCL_Server> toRestore = new ArrayList<>();
        for (QCL_Server s : background) {
            // Credentials count only when the remember flag is exactly "1" and both username and
            // password are non-empty.
            boolean remember = "1".equals(s.getDoRememberPassword());
            boolean hasUser = s.getUsername() != null && !s.getUsername().isEmpty();
            boolean hasPwd  = s.getPassword() != null && !s.getPassword().isEmpty();
            if (!remember || !hasUser || !hasPwd) {
                // When remember is on, the failure must come from an empty username or password.
                String reason = remember
                        ? "username/password empty"
                        : "remember-password off";
                queue.enqueueLogin(s, RestoreLoginQueueManager.Reason.MISSING_PASSWORD,
                        reason);
                continue;
            }
            toRestore.add(s);
        }
        // With nothing to restore, the window closes immediately. The cap timer later finds it
        // already closed.
        if (toRestore.isEmpty()) {
            done.run();
            return;
        }
        DebugLog.log(TAG + "fan-out silent restore for " + toRestore.size() + " server(s)");
        // done fires when the last callback brings this count to zero. If any restore never calls
        // back, only the 30 s cap closes the window.
        AtomicInteger pending = new AtomicInteger(toRestore.size());

        // Route each silent restore through QVRServiceManager.restoreBackgroundServer.
        for (QCL_Server s : toRestore) {
            DebugLog.log(TAG + "silently re-login " + safeName(s));
            restore(s, twoStepQueue, () -> {
                if (pending.decrementAndGet() == 0) done.run();
            });
        }
    }

    /**
     * Restores {@code s} beside the active server, then runs {@code done}; a server that asks for
     * a two-step code is enqueued to the two-step queue, whose code logs it in and restores it.
     */
    private void restore(QCL_Server s, TwoStepVerificationQueueManager twoStepQueue, Runnable done) {
        QVRServiceManager.getInstance().restoreBackgroundServer(s, result -> {
            DebugLog.log(TAG + "silent login finished for " + safeName(s));
            if (result instanceof QBW_CommandResultController
                    && ((QBW_CommandResultController) result).getErrorCode() == 49) {
                QBW_CommandResultController controller = (QBW_CommandResultController) result;
                twoStepQueue.enqueue(s, code -> loginWithCode(s, controller, code, twoStepQueue));
            }
            done.run();
        });
    }

    /**
     * Logs {@code s} in with the two-step code off the main thread, going on from the login that
     * asked for it ({@code controller}); the restore that follows takes the session the code gave
     * (a wrong code asks again).
     */
    private void loginWithCode(QCL_Server s, QBW_CommandResultController controller, String code,
                               TwoStepVerificationQueueManager twoStepQueue) {
        Context context = QVRServiceManager.getInstance().getContext();
        QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
            QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(context)
                    .setAuthenticationAPI(new QVRStationAPI(context, s)).setSupportRedirect(true).build());
            controller.setSecurityCode(code);
            QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(
                    s, controller, QVRStationAPI.TWO_STEP_VERIFY_BY_CODE);
            main.post(() -> restore(s, twoStepQueue, () -> { }));
        });
    }

    private static String safeName(QCL_Server s) {
        if (s == null) return "?";
        // Falls back to the unique ID when the name is null.
        return s.getName() != null ? s.getName() : s.getUniqueID();
    }
}
