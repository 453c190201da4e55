package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Locale;
import java.util.Objects;

/**
 * Immutable description of one autonomy known to the Center.
 */
public final class CenterAutonomy {

    // Backend type values of the autonomy mode field.
    public static final String MODE_QVR_ELITE = "qvr_elite";
    /**
     * isSupported rejects this mode and its "_centralized" form, but urlMode still maps it to
     * "qvr51".
     */
    public static final String MODE_QVR_51 = "qvr_51";              // unsupported
    public static final String MODE_QVR_SS = "qvr_ss";
    public static final String MODE_QVR_SURVEILLANCE = "qvr_surveillance";
    public static final String MODE_QVR_PRO = "qvr_pro";

    // QSAuth auth_type: 1=center account (autonomy_sid),
    // 3=QNE login (qne_token).
    public static final int QSAUTH_TYPE_CENTER = 1;
    public static final int QSAUTH_TYPE_QNE = 3;

    // Autonomy health codes.
    public static final int HEALTH_STATUS_CONNECTED = 0;
    public static final int HEALTH_STATUS_UPDATING_QPKG = 6;
    public static final int HEALTH_STATUS_CONNECTING = 7;
    public static final int HEALTH_STATUS_CANCEL_UPDATING_QPKG = 9;
    /**
     * No case in classifyHealth handles 20, so a deleted autonomy falls to UNAVAILABLE.
     */
    public static final int HEALTH_STATUS_DELETED = 20;
    // 31: device alive at Center but its own system health is not good.
    // Mapped to the WARNING bucket instead of falling through to UNAVAILABLE.
    public static final int HEALTH_STATUS_NAS_WARNING = 31;

    public final String autonomyId;
    public final String autonomyLid;
    public final String displayName;
    public final String address;
    public final String pathRoot;
    public final String origin;
    public final String mode;
    public final String autonomySid;
    // Autonomy-scoped account token.
    public final String autonomyToken;
    // autonomy_sid: Center-issued, auth_type=1.
    // qne_token: the target device's own token via auth_type=3.
    public final String qneToken;
    public final String osType;
    // sys_health ("good" vs degraded). Null/empty -> not reported.
    public final String sysHealth;
    public final int channelCount;
    public final int healthStatus;
    public final boolean isAdmin;

    // Machine model; null when not supplied.
    public final String machineModel;
    // Firmware version; null when not supplied.
    public final String firmware;
    // QVRPro Gold actived: 1=yes; default 0.
    public final int license;

    /**
     * Each shorter overload passes null for the missing strings and 0 for license, ending in the
     * full constructor.
     */
    public CenterAutonomy(String autonomyId, String autonomyLid,
                            String displayName, String address,
                            String pathRoot, String origin, String mode,
                            String autonomySid,
                            int channelCount, int healthStatus,
                            boolean isAdmin) {
        this(autonomyId, autonomyLid, displayName, address, pathRoot, origin, mode,
             autonomySid, channelCount, healthStatus, isAdmin, null, null);
    }

    public CenterAutonomy(String autonomyId, String autonomyLid,
                            String displayName, String address,
                            String pathRoot, String origin, String mode,
                            String autonomySid,
                            int channelCount, int healthStatus,
                            boolean isAdmin, String sysHealth) {
        this(autonomyId, autonomyLid, displayName, address, pathRoot, origin, mode,
             autonomySid, channelCount, healthStatus, isAdmin, sysHealth, null);
    }

    public CenterAutonomy(String autonomyId, String autonomyLid,
                            String displayName, String address,
                            String pathRoot, String origin, String mode,
                            String autonomySid,
                            int channelCount, int healthStatus,
                            boolean isAdmin, String sysHealth,
                            String autonomyToken) {
        this(autonomyId, autonomyLid, displayName, address, pathRoot, origin, mode,
             autonomySid, channelCount, healthStatus, isAdmin, sysHealth, autonomyToken, null, null);
    }

    // Adds qne_token + os_type.
    public CenterAutonomy(String autonomyId, String autonomyLid,
                            String displayName, String address,
                            String pathRoot, String origin, String mode,
                            String autonomySid,
                            int channelCount, int healthStatus,
                            boolean isAdmin, String sysHealth,
                            String autonomyToken, String qneToken,
                            String osType) {
        this(autonomyId, autonomyLid, displayName, address, pathRoot, origin, mode,
             autonomySid, channelCount, healthStatus, isAdmin, sysHealth, autonomyToken,
             qneToken, osType, null, null, 0);
    }

    // Machine model / firmware / license. Strings may be null.
    public CenterAutonomy(String autonomyId, String autonomyLid,
                            String displayName, String address,
                            String pathRoot, String origin, String mode,
                            String autonomySid,
                            int channelCount, int healthStatus,
                            boolean isAdmin, String sysHealth,
                            String autonomyToken, String qneToken,
                            String osType,
                            String machineModel, String firmware, int license) {
        // Arguments are stored as given, with no checks, so any String field may be null.
        this.autonomyId = autonomyId;
        this.autonomyLid = autonomyLid;
        this.displayName = displayName;
        this.address = address;
        this.pathRoot = pathRoot;
        this.origin = origin;
        this.mode = mode;
        this.autonomySid = autonomySid;
        this.autonomyToken = autonomyToken;
        this.qneToken = qneToken;
        this.osType = osType;
        this.channelCount = channelCount;
        this.healthStatus = healthStatus;
        this.isAdmin = isAdmin;
        this.sysHealth = sysHealth;
        this.machineModel = machineModel;
        this.firmware = firmware;
        this.license = license;
    }

    public boolean isSupported() {
        // QVRPro 5.1 backend is not supported, including its "_centralized" variant.
        return !MODE_QVR_51.equals(baseMode(mode));
    }

    // Strip "_centralized" suffix so the proxy variant resolves to base mode.
    public static String baseMode(String mode) {
        // Example: "qvr_pro_centralized" gives "qvr_pro". A mode of exactly "_centralized" gives
        // "", and a null mode stays null.
        if (mode == null) return null;
        return mode.endsWith("_centralized")
                ? mode.substring(0, mode.length() - "_centralized".length())
                : mode;
    }

    // license == 1 means QVRPro Gold actived.
    public boolean isGoldActived() {
        // Any other value, including the default 0, counts as not activated.
        return license == 1;
    }

    // 5-state health bucket.
    public enum HealthBucket { AVAILABLE, CHECKING, UPDATING, WARNING, UNAVAILABLE }

    // Map healthStatus + unreachable + system health warning into one bucket.
    // Unreachable wins over everything else.
    public static HealthBucket classifyHealth(int healthStatus, boolean unreachable,
                                               boolean systemHealthWarning) {
        // This is checked first, so an unreachable device is never shown as WARNING or UPDATING.
        if (unreachable) return HealthBucket.UNAVAILABLE;
        // Codes not listed, such as HEALTH_STATUS_DELETED, fall to UNAVAILABLE.
        switch (healthStatus) {
            case HEALTH_STATUS_CONNECTED:
                // systemHealthWarning only affects CONNECTED; every other code ignores it.
                return systemHealthWarning ? HealthBucket.WARNING : HealthBucket.AVAILABLE;
            case HEALTH_STATUS_CANCEL_UPDATING_QPKG:
            case HEALTH_STATUS_UPDATING_QPKG:
                return HealthBucket.UPDATING;
            case HEALTH_STATUS_CONNECTING:
                return HealthBucket.CHECKING;
            case HEALTH_STATUS_NAS_WARNING:
                return HealthBucket.WARNING;
            default:
                return HealthBucket.UNAVAILABLE;
        }
    }

    // Field-by-field equality.
    public boolean sameAs(CenterAutonomy other) {
        if (other == null) return false;
        // pathRoot and origin are not compared, so instances that differ only there count as the
        // same.
        return healthStatus == other.healthStatus
                && channelCount == other.channelCount
                && isAdmin == other.isAdmin
                && Objects.equals(autonomyId, other.autonomyId)
                && Objects.equals(autonomyLid, other.autonomyLid)
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(address, other.address)
                && Objects.equals(mode, other.mode)
                && Objects.equals(autonomySid, other.autonomySid)
                && Objects.equals(autonomyToken, other.autonomyToken)
                && Objects.equals(qneToken, other.qneToken)
                && Objects.equals(osType, other.osType)
                && Objects.equals(sysHealth, other.sysHealth)
                && license == other.license
                && Objects.equals(machineModel, other.machineModel)
                && Objects.equals(firmware, other.firmware);
    }

    // True when health_status == 0 ("connected").
    public boolean isHealthy() {
        // CONNECTING and NAS_WARNING are not healthy here, so CenterAutonomyMetrics.fetchAll skips
        // such autonomies.
        return healthStatus == HEALTH_STATUS_CONNECTED;
    }

    // Mode suffix "_centralized" detection.
    public boolean isCentralized() {
        // A null mode is not centralized.
        return mode != null && mode.endsWith("_centralized");
    }

    // True only when there is no autonomy_sid but a qne_token is populated.
    public boolean hasQneCredential() {
        // An empty autonomySid counts as absent, but any non-empty sid wins over the QNE token.
        return (autonomySid == null || autonomySid.isEmpty())
                && qneToken != null && !qneToken.isEmpty();
    }

    // QNE token when it is the only credential, else Center sid; empty string when neither exists.
    public String subCredential() {
        if (hasQneCredential()) return qneToken;
        // With sid "" and no QNE token this returns "", the same as when there is no sid at all.
        return (autonomySid != null) ? autonomySid : "";
    }

    // Stable identity key for maps/tokens: autonomyId, fallback lid, then "".
    public String key() {
        // Only null falls through, so an empty autonomyId is returned rather than the lid.
        if (autonomyId != null) return autonomyId;
        if (autonomyLid != null) return autonomyLid;
        return "";
    }

    // Trust key using the origin cached in CenterEndpointCache (null -> DIRECT).
    public static String trustKey(QCL_Server center, CenterAutonomy autonomy) {
        // A null autonomy skips the cache lookup and ends up with DIRECT.
        CenterEndpointOrigin origin = (autonomy != null)
                ? CenterEndpointCache.peek(autonomy.key())
                : null;
        if (origin == null) origin = CenterEndpointOrigin.DIRECT;
        return trustKey(center, autonomy, origin);
    }

    // Trust key for an origin the caller already knows; PROXY gets a ":PROXY" suffix.
    public static String trustKey(QCL_Server center, CenterAutonomy autonomy,
                                   CenterEndpointOrigin origin) {
        String centerUid = (center != null) ? center.getUniqueID() : "";
        String autoKey = (autonomy != null) ? autonomy.key() : "";
        // An empty or missing key becomes "unknown", e.g. "C1:unknown", so keys never end with a
        // bare ":".
        if (autoKey == null || autoKey.isEmpty()) autoKey = "unknown";
        // Example: center "C1", key "A7" gives "C1:A7:PROXY" for PROXY and "C1:A7" otherwise, so
        // each origin keeps its own certificate.
        if (origin == CenterEndpointOrigin.PROXY) {
            return centerUid + ":" + autoKey + ":PROXY";
        }
        return centerUid + ":" + autoKey;
    }

    // "good" is the only healthy sys_health value.
    public static final String SYS_HEALTH_GOOD = "good";
    // sys_health value reported when a disk is degraded.
    public static final String SYS_HEALTH_DISK_WARNING = "disk_warning";

    // True when sys_health is non-empty and not "good".
    public boolean hasSysWarning() {
        // The match ignores case, so "GOOD" is healthy too. Null or empty is not a warning.
        return sysHealth != null && !sysHealth.isEmpty()
                && !SYS_HEALTH_GOOD.equalsIgnoreCase(sysHealth);
    }

    // Normalised URL sub-route (qvrpro/qvrelite/qvrss/qvr51/qvrsurveillance);
    // unknown falls back to qvrpro.
    public String urlMode() {
        if (mode == null) return "qvrpro";
        // The switch uses the base mode, so a "_centralized" variant maps like its base mode.
        switch (baseMode(mode)) {
            case MODE_QVR_ELITE: return "qvrelite";
            case MODE_QVR_SS: return "qvrss";
            case MODE_QVR_51: return "qvr51";
            case MODE_QVR_SURVEILLANCE: return "qvrsurveillance";
            case MODE_QVR_PRO:
            default: return "qvrpro";
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps %d digits in ASCII whatever the device locale is. Credentials are left
        // out of this text.
        return String.format(Locale.US,
                "Autonomy{id=%s lid=%s name=%s addr=%s mode=%s ch=%d}",
                autonomyId, autonomyLid, displayName, address, mode, channelCount);
    }
}
