package com.zendavel.qvr.serverlogin;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.zendavel.tutkcontroller.definevalue.CloudPackageInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Determines which QNAP surveillance services a cloud device has installed and enabled,
 * as one or more of the service strings defined below.
 *
 * <p>A display model name starting with {@code "TVR"} short-circuits everything else and
 * yields only {@link #SERVICE_TVR}. Otherwise the enabled packages are mapped:
 * <ul>
 *   <li>{@code QVRCenter} → {@link #SERVICE_QVR_CENTER}</li>
 *   <li>{@code QVRProServer} → {@link #SERVICE_QVR_PRO}</li>
 *   <li>{@code QVREliteServer} with major version &ge; 3, or a display name containing
 *       "QVR Surveillance" → {@link #SERVICE_QVR_SURVEILLANCE}</li>
 *   <li>any other {@code QVREliteServer} → {@link #SERVICE_QVR_ELITE}</li>
 *   <li>{@code SurveillanceStation} → {@link #SERVICE_SURVEILLANCE_ST}, which is then
 *       removed from the result</li>
 * </ul>
 */
public final class QidSurveillancePackageEvaluator {

    /**
     * These are case labels in QidProfileExpander, so they must stay compile-time constants with
     * distinct values.
     */
    public static final String SERVICE_QVR_CENTER = "QVR Center";
    public static final String SERVICE_QVR_PRO = "QVR Pro";
    public static final String SERVICE_QVR_ELITE = "QVR Elite";
    public static final String SERVICE_QVR_SURVEILLANCE = "QVR Surveillance";
    public static final String SERVICE_SURVEILLANCE_ST = "Surveillance Station";
    public static final String SERVICE_TVR = "TVR";

    private static final String TVR_MODEL_PREFIX = "TVR";

    /**
     * {@code QVREliteServer} packages with at least this major version are reported as
     * QVR Surveillance.
     */
    private static final int QVR_ELITE_SURVEILLANCE_MAJOR_VERSION = 3;

    /**
     * Detected services per cloud {@code device_id}, filled by
     * {@link #evaluateAndCache(CloudDeviceInfo)}.
     */
    private static final Map<String, ArrayList<String>> sServicesByDeviceId =
            new ConcurrentHashMap<>();

    private QidSurveillancePackageEvaluator() {}

    /**
     * Like {@link #evaluate(CloudDeviceInfo)} but also stores the detected list keyed by
     * {@code info.getDeviceId()}, for {@link #getInstalledServicesForDeviceId(String)}.
     *
     * <p>An empty result is not cached.
     */
    public static ArrayList<String> evaluateAndCache(CloudDeviceInfo info) {
        ArrayList<String> detected = evaluate(info);
        if (info != null) {
            String deviceId = info.getDeviceId();
            if (deviceId != null && !deviceId.isEmpty() && !detected.isEmpty()) {
                // A later non-empty result replaces the entry; an empty one leaves the previous
                // entry in place.
                sServicesByDeviceId.put(deviceId, detected);
            }
        }
        return detected;
    }

    /**
     * A copy of the cached installed-services list for the given device, or an empty list
     * when nothing has been cached for this device_id.
     */
    public static ArrayList<String> getInstalledServicesForDeviceId(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<String> cached = sServicesByDeviceId.get(deviceId);
        // Callers get a copy, so changing the returned list never alters the cache.
        return cached == null ? new ArrayList<>() : new ArrayList<>(cached);
    }

    /**
     * Returns the list of service families this device has installed and enabled.
     * Empty when none are found; never null.
     *
     * <p>Ordering follows the package list order, deduplicated.
     */
    public static ArrayList<String> evaluate(CloudDeviceInfo info) {
        ArrayList<String> result = new ArrayList<>();
        try {
            if (info == null) {
                return result;
            }
            String displayModel = info.getDisplayModelName();
            // Matched after upper-casing, so a model beginning with "tvr" also counts; packages
            // are then ignored entirely.
            if (displayModel != null && displayModel.toUpperCase().startsWith(TVR_MODEL_PREFIX)) {
                result.add(SERVICE_TVR);
                return result;
            }
            List<CloudPackageInfo> packages = info.getPackages();
            if (packages == null) {
                return result;
            }
            for (CloudPackageInfo pkg : packages) {
                if (pkg == null) {
                    continue;
                }
                String name = pkg.getName();
                if (name == null || name.isEmpty()) {
                    continue;
                }
                if (!isPackageEnabled(pkg)) {
                    continue;
                }
                String service = null;
                if ("QVRCenter".equals(name)) {
                    service = SERVICE_QVR_CENTER;
                } else if ("QVRProServer".equals(name)) {
                    service = SERVICE_QVR_PRO;
                } else if ("QVREliteServer".equals(name)) {
                    service = isEliteSurveillance(pkg)
                            ? SERVICE_QVR_SURVEILLANCE
                            : SERVICE_QVR_ELITE;
                } else if ("SurveillanceStation".equals(name)) {
                    service = SERVICE_SURVEILLANCE_ST;
                }
                // Example: a version 2 and a version 4 QVREliteServer package yield both QVR Elite
                // and QVR Surveillance.
                if (service != null && !result.contains(service)) {
                    result.add(service);
                }
            }
        } catch (Exception e) {
            // Services found before the exception are still returned.
            DebugLog.log(e);
        }
        // Surveillance Station is never reported as an installed service.
        result.remove(SERVICE_SURVEILLANCE_ST);
        return result;
    }

    /**
     * A package counts as enabled unless its {@code status} is "disabled"; a missing or
     * empty status counts as enabled.
     */
    private static boolean isPackageEnabled(CloudPackageInfo pkg) {
        if (pkg == null) {
            return false;
        }
        String status = pkg.getStatus();
        if (status == null || status.isEmpty()) {
            return true;
        }
        // Example: " Disabled " counts as disabled; "stopped" or any other value counts as
        // enabled.
        return !"disabled".equalsIgnoreCase(status.trim());
    }

    /**
     * True when the {@code QVREliteServer} package's major version is at least
     * {@link #QVR_ELITE_SURVEILLANCE_MAJOR_VERSION}, or otherwise when its display name
     * contains "QVR Surveillance" (case-insensitive).
     */
    private static boolean isEliteSurveillance(CloudPackageInfo pkg) {
        String version = pkg.getVersion();
        if (version != null && !version.isEmpty()) {
            // Example: "3.1.2" gives 3 and qualifies; "2.9" gives 2 and falls to the name check;
            // "v3" fails to parse and also falls through.
            String majStr = version.split("\\.", 2)[0];
            try {
                if (Integer.parseInt(majStr) >= QVR_ELITE_SURVEILLANCE_MAJOR_VERSION) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
                // Fall through to display_name check.
            }
        }
        String displayName = pkg.getDisplayName();
        if (displayName == null) {
            return false;
        }
        String lowered = displayName.toLowerCase();
        return lowered.contains("qvr surveillance");
    }
}
