/*
 * Turns a loosely typed qvr entry map into an immutable migration state and derives from it
 * whether a connectable peer exists and whether an offer is eligible. MigrationDetector persists
 * toSnapshot() and later passes the stored string to snapshotHadConnectablePeer, so the field
 * order and that parser must change together. Values are coerced leniently: Booleans, numbers and
 * strings are accepted, and anything unparseable becomes the default.
 */
package com.zendavel.qvr.serverlogin;

import java.util.Locale;
import java.util.Map;

/**
 * Parsed view of the {@code migration} block nested under a {@code qvr} entry.
 *
 * <p>"Connectable peer" means: {@code enabled=true}, {@code installed=true}, and
 * the FW gave us a non-empty {@code fw_web_ui_prefix}.</p>
 */
public final class MigrationInfo {

    /**
     * present is true only when the entry held a migration map; errorCode, status and the peer
     * fields carry parsed data only then.
     */
    private final boolean supportMigration;
    private final boolean present;
    private final int errorCode;
    private final String status;

    private final boolean peerEnabled;
    private final boolean peerInstalled;
    private final String peerPrefix;
    private final String peerDisplayName;

    private MigrationInfo(boolean supportMigration, boolean present, int errorCode, String status,
                          boolean peerEnabled, boolean peerInstalled, String peerPrefix, String peerDisplayName) {
        this.supportMigration = supportMigration;
        this.present = present;
        this.errorCode = errorCode;
        this.status = status;
        this.peerEnabled = peerEnabled;
        this.peerInstalled = peerInstalled;
        this.peerPrefix = peerPrefix;
        this.peerDisplayName = peerDisplayName;
    }

    /**
     * Used when there is no qvr entry: every flag is false and the strings are empty, never null.
     */
    public static MigrationInfo none() {
        return new MigrationInfo(false, false, 0, "", false, false, "", "");
    }

    /**
     * Parse the {@code migration} block from a {@code qvr} entry map; pass null
     * if absent.
     */
    public static MigrationInfo fromQvrEntry(Map<String, Object> qvrEntry) {
        if (qvrEntry == null) return none();
        // support_migration is read before the block check, so an entry without a migration map
        // can still report support while present stays false.
        boolean supportMigration = boolValue(qvrEntry.get("support_migration"), false);
        Object migration = qvrEntry.get("migration");
        if (!(migration instanceof Map)) {
            return new MigrationInfo(supportMigration, false, 0, "", false, false, "", "");
        }
        Map<?, ?> m = (Map<?, ?>) migration;
        int errorCode = intValue(m.get("error_code"), 0);
        String status = strValue(m.get("status"));
        boolean peerEnabled = false, peerInstalled = false;
        String peerPrefix = "", peerDisplayName = "";
        Object peer = m.get("peer_info");
        // Without a peer_info map the peer stays disabled, not installed and without a prefix, so
        // hasConnectablePeer is false.
        if (peer instanceof Map) {
            Map<?, ?> pm = (Map<?, ?>) peer;
            peerEnabled = boolValue(pm.get("enabled"), false);
            peerInstalled = boolValue(pm.get("installed"), false);
            peerPrefix = strValue(pm.get("fw_web_ui_prefix"));
            peerDisplayName = strValue(pm.get("fw_display_name"));
        }
        return new MigrationInfo(supportMigration, true, errorCode, status,
                peerEnabled, peerInstalled, peerPrefix, peerDisplayName);
    }

    /** Migration supported and present, no error, peer installed and enabled with a prefix. */
    public boolean hasConnectablePeer() {
        // With support true, the block present, error code 0, the peer installed and enabled, and
        // prefix "p", this is true. An error_code of "2" parses to 2 and makes it false.
        return supportMigration
                && present
                && errorCode == 0
                && peerInstalled
                && peerEnabled
                && peerPrefix != null && !peerPrefix.isEmpty();
    }

    public boolean isCompleted() {
        return status != null && status.equalsIgnoreCase("completed");
    }

    /**
     * Eligibility predicate alone: a connectable peer exists and the migration
     * is not completed. Dismissal is checked by the caller.
     */
    public boolean isOfferEligible() {
        return hasConnectablePeer() && !isCompleted();
    }

    /** Stable, equality-comparable string for the persisted migration snapshot. */
    public String toSnapshot() {
        // Pipe-delimited. Fields: supportMigration, status, peerPrefix, peerInstalled, peerEnabled.
        return (supportMigration ? "1" : "0")
                + "|" + safe(status)
                + "|" + safe(peerPrefix)
                + "|" + (peerInstalled ? "1" : "0")
                + "|" + (peerEnabled ? "1" : "0");
    }

    /** Returns true iff a persisted snapshot indicated a connectable peer. */
    public static boolean snapshotHadConnectablePeer(String snapshot) {
        if (snapshot == null || snapshot.isEmpty()) return false;
        // The -1 limit keeps trailing empty fields, so "0||||" splits into five items rather than
        // one. The error code is not in the snapshot, so a stored string can report a peer that
        // hasConnectablePeer would reject. For example, "1||p|1|1" means supported, prefix "p",
        // installed and enabled, and gives true.
        String[] items = snapshot.split("\\|", -1);
        if (items.length < 5) return false;
        boolean supportMigration = "1".equals(items[0]);
        boolean hasPrefix = items[2] != null && !items[2].isEmpty();
        boolean peerInstalled = "1".equals(items[3]);
        boolean peerEnabled = "1".equals(items[4]);
        return supportMigration && hasPrefix && peerInstalled && peerEnabled;
    }

    public boolean isPresent() { return present; }
    public String getStatus() { return status; }
    public String getPeerPrefix() { return peerPrefix; }
    public String getPeerDisplayName() { return peerDisplayName; }

    private static String safe(String s) { return s == null ? "" : s; }
    private static String strValue(Object o) { return (o instanceof String) ? (String) o : ""; }
    /**
     * A numeric string is parsed as a double and truncated, so "3.7" gives 3. Blank or non-numeric
     * strings and any other type give def.
     */
    private static int intValue(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) {
            try { return (int) Double.parseDouble(((String) o).trim()); } catch (NumberFormatException ignored) {}
        }
        return def;
    }
    /**
     * Nonzero numbers count as true. Strings are trimmed and matched against "true"/"1" and
     * "false"/"0" ignoring case, so " TRUE " is true and "yes" gives def.
     */
    private static boolean boolValue(Object o, boolean def) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).intValue() != 0;
        if (o instanceof String) {
            String s = ((String) o).trim().toLowerCase(Locale.US);
            if (s.equals("true") || s.equals("1")) return true;
            if (s.equals("false") || s.equals("0")) return false;
        }
        return def;
    }
}
