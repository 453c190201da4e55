package com.zendavel.qvr.serverlogin;

import android.content.Context;
import android.text.TextUtils;

import com.zendavel.qvr.service.ServerControlManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits each QID device profile into one profile row per surveillance service detected on that
 * device.
 */
public final class QidProfileExpander {

    private static final String TAG = "QidProfileExpander: ";

    private QidProfileExpander() {}

    /**
     * For every device that has QID profiles, create sibling profile rows so that each
     * detected surveillance service is its own entry on the profile list.
     *
     * <p>Rows with both a {@code qid} and a {@code deviceId} are grouped by {@code deviceId}.
     * The installed services per device come from {@link QidSurveillancePackageEvaluator}.
     * When no row of a device has a known service type yet, the first row gets the Center
     * type (or else the first detected type) and the other detected types are cloned from
     * it; otherwise only the detected types that no row has yet are cloned.
     *
     * <p>A second run with no new packages adds nothing.
     */
    public static void expand(Context context) {
        if (context == null) {
            return;
        }
        try {
            QBW_ServerController controller = ServerControlManager.getInstance(context);
            if (controller == null) {
                return;
            }
            final ArrayList<QCL_Server> snapshot = controller.getServerList();
            if (snapshot == null || snapshot.isEmpty()) {
                return;
            }
            // LinkedHashMap keeps devices in list order and each group keeps its rows in list
            // order, so rows.get(0) is the device's first row in the list.
            Map<String, List<QCL_Server>> qidGroups = new LinkedHashMap<>();
            // Grouping iterates a copy, so the set of rows per device is fixed before any row is
            // added or updated below.
            for (QCL_Server server : new ArrayList<>(snapshot)) {
                if (server == null) continue;
                if (TextUtils.isEmpty(server.getQid())) continue;
                if (TextUtils.isEmpty(server.getDeviceId())) continue;
                qidGroups.computeIfAbsent(server.getDeviceId(),
                        k -> new ArrayList<>()).add(server);
            }

            int seeded = 0;
            int cloned = 0;
            for (Map.Entry<String, List<QCL_Server>> entry : qidGroups.entrySet()) {
                String deviceId = entry.getKey();
                List<QCL_Server> rows = entry.getValue();

                // Only devices already passed through evaluateAndCache have labels; all others are
                // skipped untouched.
                ArrayList<String> labels = QidSurveillancePackageEvaluator.getInstalledServicesForDeviceId(deviceId);
                if (labels == null || labels.isEmpty()) {
                    continue;
                }
                // EnumSet removes duplicates: TVR and QVR Surveillance labels both become
                // SURVEILLANCE. Iteration follows enum declaration order, not label order.
                EnumSet<ServerServiceType> installed = EnumSet.noneOf(ServerServiceType.class);
                for (String label : labels) {
                    ServerServiceType type = labelToServiceType(label);
                    if (type != null) {
                        installed.add(type);
                    }
                }
                if (installed.isEmpty()) {
                    continue;
                }

                EnumSet<ServerServiceType> alreadyExisting = EnumSet.noneOf(ServerServiceType.class);
                for (QCL_Server row : rows) {
                    ServerServiceType existingType = ServerServiceType.fromServer(row);
                    if (existingType != null) {
                        alreadyExisting.add(existingType);
                    }
                    // Writes a cached type onto rows that still lack service_type metadata, before
                    // any seeding or cloning.
                    backfillServiceTypeMetadata(controller, row);
                }
                QCL_Server master = rows.get(0);

                // Example: installed {QVR_PRO, CENTER} with no typed row gives master CENTER and
                // one QVR_PRO clone; without CENTER, master takes the first type in enum order.
                if (alreadyExisting.isEmpty()) {
                    ArrayList<ServerServiceType> emptyTypes = new ArrayList<>(installed);
                    int masterIdx = emptyTypes.indexOf(ServerServiceType.CENTER);
                    if (masterIdx < 0) masterIdx = 0;
                    applyTypeToRow(controller, master, emptyTypes.remove(masterIdx));
                    seeded++;
                    for (ServerServiceType type : emptyTypes) {
                        cloneRowWithType(controller, master, type);
                        cloned++;
                    }
                    continue;
                }

                // Example: installed {CENTER, QVR_PRO, SURVEILLANCE} with rows typed {CENTER}
                // gives two clones. A row whose type is not installed is kept; nothing is removed.
                EnumSet<ServerServiceType> missing = EnumSet.copyOf(installed);
                missing.removeAll(alreadyExisting);
                // Clones copy master whatever type master itself has.
                for (ServerServiceType type : missing) {
                    cloneRowWithType(controller, master, type);
                    cloned++;
                }
            }
            DebugLog.log(TAG + "expand seeded=" + seeded + " cloned=" + cloned);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Write the given service_type onto the row's metadata and persist via
     * {@link QBW_ServerController#updateServerNoChangeOrderToDB}. Also seeds the
     * {@link ServiceTypeProber} cache.
     */
    private static void applyTypeToRow(QBW_ServerController controller, QCL_Server row, ServerServiceType type) {
        if (controller == null || row == null || type == null) return;
        // Overwrites any type already on the row.
        row.setMetaData("service_type", type.name());
        controller.updateServerNoChangeOrderToDB(row.getUniqueID(), row);
        ServiceTypeProber.cache(row.getUniqueID(), type);
    }

    /**
     * Build a sibling row (clone of {@code master} with a new UUID) for an additional service on
     * the same device and persist via {@link QBW_ServerController#newServerWithUUID}. The new row's
     * {@code service_type} metadata is set to {@code type.name()} and cached.
     */
    private static void cloneRowWithType(QBW_ServerController controller, QCL_Server master, ServerServiceType type) {
        if (controller == null || master == null || type == null) return;
        QCL_Server clone = new QCL_Server(master);
        // The clone gets a fresh map here, so the service_type write below changes only the clone.
        clone.setMetaData(new HashMap<>(master.getMetaData()));
        String uuid = QCL_HelperUtil.generateServerUUID();
        // The same UUID must be the unique ID, the key passed to newServerWithUUID and the cache
        // key.
        clone.setUniqueID(uuid);
        clone.setMetaData("service_type", type.name());
        controller.newServerWithUUID(clone, uuid);
        ServiceTypeProber.cache(uuid, type);
    }

    /**
     * When {@code row} has no service_type metadata yet, fill it in from the
     * {@link ServiceTypeProber} cache (if known) and persist the row.
     */
    private static void backfillServiceTypeMetadata(QBW_ServerController controller, QCL_Server row) {
        if (controller == null || row == null) return;
        Object existing = row.getMetaData("service_type");
        // Only a non-empty String counts as already set; an empty value or another type is
        // refilled.
        if (existing instanceof String && !((String) existing).isEmpty()) return;
        ServerServiceType cached = ServiceTypeProber.getCached(row.getUniqueID());
        // UNKNOWN is never written, so such rows stay untyped and can be refilled later.
        if (cached == null || cached == ServerServiceType.UNKNOWN) return;
        row.setMetaData("service_type", cached.name());
        controller.updateServerNoChangeOrderToDB(row.getUniqueID(), row);
    }

    private static ServerServiceType labelToServiceType(String label) {
        if (label == null) return null;
        // Surveillance Station and unrecognised labels return null and are dropped by the caller.
        switch (label) {
            case QidSurveillancePackageEvaluator.SERVICE_QVR_CENTER:
                return ServerServiceType.CENTER;
            case QidSurveillancePackageEvaluator.SERVICE_QVR_PRO:
                return ServerServiceType.QVR_PRO;
            case QidSurveillancePackageEvaluator.SERVICE_QVR_ELITE:
                return ServerServiceType.QVR_ELITE;
            case QidSurveillancePackageEvaluator.SERVICE_QVR_SURVEILLANCE:
            case QidSurveillancePackageEvaluator.SERVICE_TVR:
                return ServerServiceType.SURVEILLANCE;
            default:
                return null;
        }
    }
}
