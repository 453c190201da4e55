/*
 * Works out which product family a server belongs to and turns that into text for display.
 * fromServer reads the service-type string stored in the server metadata and falls back to
 * ServiceTypeProber's cache. It treats UNKNOWN and SURVEILLANCE_STATION_UNSUPPORTED as no answer
 * and returns null for them. displayType and productName build on fromServer and refine a plain
 * surveillance result with the firmware display name. label supplies the fixed names they fall
 * back to.
 */
package com.zendavel.qvr.serverlogin;

import com.zendavel.qvr.center.CenterAutonomy;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.Locale;

public enum ServerServiceType {

    SURVEILLANCE,
    CENTER,
    QVR_PRO,
    QVR_ELITE,
    QVR_RECORDING_VAULT,
    QVP,
    TVR,
    SURVEILLANCE_STATION_UNSUPPORTED,
    UNKNOWN;

    // QCL_Server metadata keys
    public static final String METADATA_KEY_SERVICE_TYPE = "service_type";
    public static final String METADATA_KEY_FW_DISPLAY_NAME = "service_type_fw_display_name";
    public static final String METADATA_KEY_IS_MIGRATION_PEER        = "is_migration_peer";
    public static final String METADATA_KEY_MIGRATION_PEER_PREFIX    = "migration_peer_prefix";
    public static final String METADATA_KEY_MIGRATION_LINK_UID       = "migration_link_uid";
    public static final String METADATA_KEY_MIGRATION_LAST_STATUS    = "migration_last_status";
    public static final String METADATA_KEY_MIGRATION_SNAPSHOT       = "migration_snapshot";
    public static final String METADATA_KEY_MIGRATION_OFFER_DISMISSED = "migration_offer_dismissed";
    public static final String METADATA_KEY_MIGRATION_CANDIDATE_PREFIX = "migration_candidate_prefix";
    public static final String METADATA_KEY_MIGRATION_CANDIDATE_NAME   = "migration_candidate_name";
    public static final String[] SOURCE_ONLY_MIGRATION_KEYS = new String[]{
            METADATA_KEY_MIGRATION_SNAPSHOT,
            METADATA_KEY_MIGRATION_OFFER_DISMISSED,
            METADATA_KEY_MIGRATION_CANDIDATE_PREFIX,
            METADATA_KEY_MIGRATION_CANDIDATE_NAME
    };

    /**
     * Returns null rather than UNKNOWN when nothing usable is found. Metadata "QVR_PRO" returns
     * QVR_PRO at once. Metadata "UNKNOWN", or a value that fails to parse, falls through to the
     * prober cache.
     */
    public static ServerServiceType fromServer(QCL_Server server) {
        if (server == null) return null;

        Object raw = server.getMetaData(METADATA_KEY_SERVICE_TYPE);
        if (raw instanceof String && !((String) raw).isEmpty()) {
            try {
                // valueOf is exact and case-sensitive, so "qvr_pro" throws, is logged below, and
                // goes on to the cache.
                ServerServiceType v = ServerServiceType.valueOf((String) raw);
                if (v != UNKNOWN && v != SURVEILLANCE_STATION_UNSUPPORTED) return v;
            } catch (IllegalArgumentException e) {
                DebugLog.log("ServerServiceType.fromServer: unknown metadata value '" + raw +
                        "' on uid=" + server.getUniqueID() + " \u2014 falling through to cache");
            }
        }

        ServerServiceType cached = ServiceTypeProber.getCached(server.getUniqueID());
        return (cached != null && cached != UNKNOWN && cached != SURVEILLANCE_STATION_UNSUPPORTED)
                ? cached : null;
    }

    public static ServerServiceType displayType(QCL_Server server) {
        ServerServiceType base = fromServer(server);
        // A null base, including the one from a null server, returns here, so the metadata read
        // below never sees null.
        if (base != ServerServiceType.SURVEILLANCE) return base;

        Object fwNameRaw = server.getMetaData(METADATA_KEY_FW_DISPLAY_NAME);
        ServerServiceType fwName = fwNameRaw instanceof String
                ? fromDisplayName((String) fwNameRaw)
                : ServerServiceType.UNKNOWN;
        // Only these three firmware names override SURVEILLANCE. A firmware name of "QVR Elite"
        // maps to QVR_ELITE, which is ignored, so the result stays SURVEILLANCE.
        if (fwName == ServerServiceType.QVP
                || fwName == ServerServiceType.TVR
                || fwName == ServerServiceType.QVR_RECORDING_VAULT) {
            return fwName;
        }
        return base;
    }

    public static ServerServiceType fromDisplayName(String displayName) {
        if (displayName == null) return UNKNOWN;
        String normalized = displayName.trim().toLowerCase(Locale.US);
        // The first substring match wins, so the order of checks decides ties. "QVR Center
        // Surveillance" gives CENTER. "Surveillance Recording Vault" gives SURVEILLANCE. "QVR
        // Elite Pro" gives QVR_ELITE. Any name containing "pro", such as "product", gives QVR_PRO.
        if (normalized.contains("center")) return CENTER;
        if (normalized.contains("surveillance")) return SURVEILLANCE;
        if (normalized.contains("recording vault") || normalized.contains("recording_vault")) {
            return QVR_RECORDING_VAULT;
        }
        if (normalized.contains("elite")) return QVR_ELITE;
        if (normalized.contains("pro")) return QVR_PRO;
        if (normalized.contains("qvp")) return QVP;
        if (normalized.contains("tvr")) return TVR;
        return UNKNOWN;
    }

    public static ServerServiceType fromAutonomyMode(String mode) {
        if (mode == null) return UNKNOWN;
        // The mode is first reduced by CenterAutonomy.baseMode, and only that result is matched
        // against the case strings.
        switch (CenterAutonomy.baseMode(mode)) {
            case "qvr_ss":
            case "qvr_surveillance":
                return SURVEILLANCE;
            case "qvr_center":
                return CENTER;
            case "qvr_pro":
                return QVR_PRO;
            case "qvr_elite":
                return QVR_ELITE;
            default:
                return UNKNOWN;
        }
    }

    public static String productName(QCL_Server server) {
        Object fwNameRaw = server != null
                ? server.getMetaData(METADATA_KEY_FW_DISPLAY_NAME)
                : null;
        return productName(
                fromServer(server),
                fwNameRaw instanceof String ? (String) fwNameRaw : null);
    }

    /**
     * CENTER always gets its fixed label and ignores the firmware name. Otherwise a non-blank
     * firmware name wins after trimming, so a null type with "  QVP 2 " gives "QVP 2". Failing
     * that, label is used. When label returns null, as for a null type, "QVR Pro" is the default.
     */
    static String productName(ServerServiceType serviceType, String fwDisplayName) {
        if (serviceType == CENTER) {
            return label(CENTER);
        }
        if (fwDisplayName != null) {
            String trimmed = fwDisplayName.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        String label = label(serviceType);
        return label != null ? label : "QVR Pro";
    }

    public static String label(ServerServiceType type) {
        // Returns null for null, UNKNOWN and SURVEILLANCE_STATION_UNSUPPORTED, and callers must
        // handle that.
        if (type == null) return null;
        switch (type) {
            case CENTER:              return "QVR Center";
            case SURVEILLANCE:        return "QVR Surveillance";
            case QVR_PRO:             return "QVR Pro";
            case QVR_ELITE:           return "QVR Elite";
            case QVR_RECORDING_VAULT: return "QVR Recording Vault";
            case QVP:                 return "QVP";
            case TVR:                 return "TVR";
            default:                  return null;
        }
    }

    /**
     * Keeps QVR_PRO and QVR_ELITE. Every other value, including null and CENTER, becomes
     * SURVEILLANCE.
     */
    public static ServerServiceType clampToSurvFamily(ServerServiceType v) {
        return (v == QVR_PRO || v == QVR_ELITE) ? v : SURVEILLANCE;
    }
}
