package com.zendavel.qvr.serverlogin;

import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Save/find the migration-peer profile for a QVR host.
 *
 * <p>{@link #resolveExistingLinked} follows the host's link uid to a live
 * row. {@link #hasExistingPeer} is the boolean convenience.
 * {@link #clearStaleLink} drops a dangling link uid.</p>
 */
public final class MigrationPeerProfiles {

    private MigrationPeerProfiles() {}

    /**
     * Look up the live migration peer profile linked to {@code host}, or null
     * if none.
     */
    public static QCL_Server resolveExistingLinked(QCL_Server host, QBW_ServerController controller) {
        if (host == null || controller == null) return null;
        String uid = linkUid(host);
        // A link that is missing, non-string or empty counts as no link.
        if (uid == null) return null;
        // A link to a deleted row returns null; clearStaleLink removes such links.
        return controller.getServer(uid);
    }

    /**
     * True iff a live migration peer is already linked to {@code host}.
     */
    public static boolean hasExistingPeer(QCL_Server host, QBW_ServerController controller) {
        return resolveExistingLinked(host, controller) != null;
    }

    /**
     * Drop a migration link whose target row no longer exists.
     * No-op unless the link uid is set AND the target row is missing.
     */
    public static boolean clearStaleLink(QCL_Server host, QBW_ServerController controller) {
        if (host == null || controller == null) return false;
        String uid = linkUid(host);
        if (uid == null) return false;
        if (controller.getServer(uid) != null) return false;
        // Written as empty rather than removed; linkUid treats an empty link as none.
        host.setMetaData("migration_link_uid", "");
        controller.updateServerNoChangeOrderToDB(host.getUniqueID(), host);
        return true;
    }

    /**
     * Create and persist a peer profile copied from {@code base}, with
     * source-only keys cleared and migration peer stamps applied, and link
     * {@code base} to it. If a live linked peer already exists its uid is
     * returned instead. Returns null on invalid arguments.
     */
    public static String createPeerProfile(QBW_ServerController controller, QCL_Server base,
                                           String prefix, String fwName, String displayName) {
        if (controller == null || base == null || prefix == null || prefix.isEmpty()) return null;
        QCL_Server linked = resolveExistingLinked(base, controller);
        // Repeat calls reuse the linked peer instead of creating another row.
        if (linked != null) return linked.getUniqueID();

        QCL_Server profile = new QCL_Server(base);
        // The peer gets its own HashMap copy of base's metadata before the peer stamps are
        // written.
        profile.setMetaData(new HashMap<>(base.getMetaData()));
        String uid = QCL_HelperUtil.generateServerUUID();
        profile.setUniqueID(uid);
        ServerServiceType type = ServerServiceType.clampToSurvFamily(ServerServiceType.fromDisplayName(fwName));
        profile.setMetaData("service_type", type.name());
        profile.setMetaData("is_migration_peer", "1");
        profile.setMetaData("migration_peer_prefix", prefix);
        // Together with the link written on base below, this makes a two-way link that
        // findConnectedConflict can detect from either row.
        profile.setMetaData("migration_link_uid", base.getUniqueID());
        if (fwName != null && !fwName.isEmpty()) {
            profile.setMetaData("service_type_fw_display_name", fwName);
        }
        // Keys that only belong on the source server are cleared on the peer.
        for (String key : ServerServiceType.SOURCE_ONLY_MIGRATION_KEYS) {
            profile.setMetaData(key, "");
        }
        if (displayName != null && !displayName.isEmpty()) profile.setName(displayName);
        // The peer row is saved before base is pointed at it, so base's link names a uid that
        // already has a row.
        controller.newServerWithUUID(profile, uid);
        ServiceTypeProber.cache(uid, type);
        base.setMetaData("migration_link_uid", uid);
        controller.updateServerNoChangeOrderToDB(base.getUniqueID(), base);
        return uid;
    }

    /**
     * Find a connected server that conflicts with {@code target}. Either
     * condition counts:
     * <ul>
     *   <li>Migration pairing: {@code target}'s link uid is the connected
     *       row's uid, or the connected row's link uid is {@code target}'s.</li>
     *   <li>Same MAC0 as {@code target}, where exactly one of the two rows is
     *       a migration peer.</li>
     * </ul>
     *
     * <p>Returns the conflicting row's uid, or null when there is none.</p>
     */
    public static String findConnectedConflict(QCL_Server target, QVRServiceManager manager) {
        if (target == null || manager == null) return null;
        String targetUid = target.getUniqueID();
        String targetLinkUid = linkUid(target);
        boolean targetIsPeer = MigrationDetector.isMigrationPeer(target);
        String targetMac0 = target.getMAC0();
        List<String> connectedUids = manager.getAllConnectedServerIDs();
        if (connectedUids == null) return null;
        for (String otherUid : connectedUids) {
            // The target itself and null entries are skipped.
            if (otherUid == null || otherUid.equals(targetUid)) continue;
            QCL_Server other = manager.getServer(otherUid);
            if (other == null) continue;
            // Checked in both directions because either row may hold the link.
            boolean linkMatches = (targetLinkUid != null && targetLinkUid.equals(otherUid))
                    || linkPointsTo(other, targetUid);
            // XOR: two hosts, or two peers, sharing a MAC do not conflict.
            boolean sameMacPeerMismatch = sameMac(targetMac0, other.getMAC0())
                    && (MigrationDetector.isMigrationPeer(other) ^ targetIsPeer);
            if (linkMatches || sameMacPeerMismatch) return otherUid;
        }
        return null;
    }

    private static String linkUid(QCL_Server server) {
        Object v = server.getMetaData("migration_link_uid");
        if (!(v instanceof String)) return null;
        String s = (String) v;
        return s.isEmpty() ? null : s;
    }

    private static boolean linkPointsTo(QCL_Server server, String uid) {
        String link = linkUid(server);
        return link != null && link.equals(uid);
    }

    private static boolean sameMac(String a, String b) {
        // A null or empty MAC never matches; letter case is ignored, so "AA:BB" equals "aa:bb".
        return a != null && !a.isEmpty() && b != null && a.equalsIgnoreCase(b);
    }
}
