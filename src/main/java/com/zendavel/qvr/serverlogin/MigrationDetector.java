package com.zendavel.qvr.serverlogin;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Persisted migration state and decision logic for a single server.
 *
 * <p>Owns the meta keys a host QVR server accumulates during migration probing
 * (snapshot, peer candidate, dismissal, last migration status) and decides when
 * the migration offer should be shown.</p>
 */
public final class MigrationDetector {

    private MigrationDetector() {}

    /** True when {@code server} was derived from another via the migration copy path. */
    public static boolean isMigrationPeer(QCL_Server server) {
        // Flags are stored as strings. Only exactly "1" counts, and a missing or non-string value
        // reads as false.
        return "1".equals(metaString(server, "is_migration_peer"));
    }

    /** User has dismissed the migration offer for this server before. */
    public static boolean isOfferDismissed(QCL_Server server) {
        return "1".equals(metaString(server, "migration_offer_dismissed"));
    }

    /**
     * Should the migration offer be shown for {@code server} given the freshly
     * probed {@code current} migration info and whether a migration peer is
     * already linked?
     *
     * <p>Shown only when the info is offer-eligible, the server is not itself a
     * migration peer, no peer is linked, the offer was not dismissed, and the
     * stored snapshot did not already record a connectable peer.</p>
     */
    public static boolean shouldOffer(QCL_Server server, MigrationInfo current, boolean hasExistingPeer) {
        // Call this before recordLiveMigration for the same probe; once that probe's snapshot is
        // stored, it already shows the peer and this returns false. The offer therefore only
        // appears when a peer is new compared with the last snapshot.
        if (server == null || current == null) return false;
        if (!current.isOfferEligible()) return false;
        if (isMigrationPeer(server)) return false;
        if (hasExistingPeer) return false;
        if (isOfferDismissed(server)) return false;
        return !MigrationInfo.snapshotHadConnectablePeer(metaString(server, "migration_snapshot"));
    }

    /** Persist a "user dismissed the migration offer" flag for {@code server}. */
    public static void markOfferDismissed(QCL_Server server, QBW_ServerController controller) {
        if (server == null || controller == null) return;
        server.setMetaData("migration_offer_dismissed", "1");
        // Persists without changing the server's position in the list.
        controller.updateServerNoChangeOrderToDB(server.getUniqueID(), server);
    }

    /**
     * Persist the live-probed migration info for {@code server}.
     *
     * <p>The last migration status is written on every call (empty when the
     * probe carried no migration block). For servers that are not migration
     * peers the snapshot is also written, and the candidate peer prefix and
     * display name are updated when the info has a connectable peer.</p>
     */
    public static void recordLiveMigration(QCL_Server server, MigrationInfo current, QBW_ServerController controller) {
        if (server == null || current == null || controller == null) return;
        // An absent block stores an empty status, which both isMigrationIncomplete and
        // isMigrationCompleted treat as no migration.
        String newStatus = current.isPresent() ? safe(current.getStatus()) : "";
        server.setMetaData("migration_last_status", newStatus);
        // A peer row only tracks status. The snapshot and candidate keys belong to the host row.
        if (!isMigrationPeer(server)) {
            server.setMetaData("migration_snapshot", current.toSnapshot());
            // Candidate keys are only overwritten, never cleared, so the last connectable peer
            // seen remains after the peer disappears.
            if (current.hasConnectablePeer()) {
                server.setMetaData("migration_candidate_prefix", safe(current.getPeerPrefix()));
                server.setMetaData("migration_candidate_name", safe(current.getPeerDisplayName()));
            }
        }
        controller.updateServerNoChangeOrderToDB(server.getUniqueID(), server);
    }

    /** Last seen migration status string, or empty if never probed. */
    public static String lastStatus(QCL_Server server) {
        return metaString(server, "migration_last_status");
    }

    /**
     * True iff the last recorded migration status is non-empty and not
     * {@code "completed"}.
     */
    public static boolean isMigrationIncomplete(QCL_Server server) {
        String s = lastStatus(server);
        // Matching ignores case, so "Completed" counts as done; any other non-empty status counts
        // as incomplete.
        return !s.isEmpty() && !s.equalsIgnoreCase("completed");
    }

    /** True iff the last recorded migration status is {@code "completed"}. */
    public static boolean isMigrationCompleted(QCL_Server server) {
        return "completed".equalsIgnoreCase(lastStatus(server));
    }

    /** Most recent candidate peer FW prefix observed during probing. */
    public static String candidatePrefix(QCL_Server server) {
        return metaString(server, "migration_candidate_prefix");
    }

    /** Most recent candidate peer FW display name observed during probing. */
    public static String candidateName(QCL_Server server) {
        return metaString(server, "migration_candidate_name");
    }

    private static String metaString(QCL_Server server, String key) {
        if (server == null) return "";
        Object v = server.getMetaData(key);
        // Missing and non-string values both read as an empty string.
        return (v instanceof String) ? (String) v : "";
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
