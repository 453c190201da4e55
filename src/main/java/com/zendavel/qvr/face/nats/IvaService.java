package com.zendavel.qvr.face.nats;

import org.json.JSONObject;

/**
 * One entry from the {@code show.subject} RPC payload — one IVA task bound to a
 * camera channel.
 *
 * <p>Per-task fields (channel_guid, subj_name) come from the entry itself; the
 * {@code data} block carries producer metadata (app_name, ai_service_name,
 * hardware_info, address, status). The dot-separated tokens of
 * {@code subj_name} supply type, provider id and service id.
 */
public final class IvaService {

    /** Task type — second token of subj_name, or the entry's {@code type} field. */
    public final String type;

    /** Camera channel GUID — selection filter (must equal resolved live camera). */
    public final String channelGuid;

    /** Full subject name as reported by the producer. */
    public final String subjName;

    /** Display name of the AI service ({@code ai_service_name}). */
    public final String name;

    /** Third token of subj_name. */
    public final String providerId;

    /** Fourth token of subj_name. */
    public final String serviceId;

    /** App id. */
    public final String appName;

    /** App version. */
    public final String version;

    /** Producer host address. */
    public final String address;

    /** Machine model. */
    public final String hardwareInfo;

    /**
     * Raw values from the data block. status defaults to "enable" in parse(), so an entry that
     * omits it counts as enabled.
     */
    public final String optionalIdentifier;
    public final String appDisplayName;
    public final String status;

    private IvaService(String type, String channelGuid, String subjName, String name,
                       String providerId, String serviceId, String appName, String version,
                       String address, String hardwareInfo, String optionalIdentifier,
                       String appDisplayName, String status) {
        this.type = type;
        this.channelGuid = channelGuid;
        this.subjName = subjName;
        this.name = name;
        this.providerId = providerId;
        this.serviceId = serviceId;
        this.appName = appName;
        this.version = version;
        this.address = address;
        this.hardwareInfo = hardwareInfo;
        this.optionalIdentifier = optionalIdentifier;
        this.appDisplayName = appDisplayName;
        this.status = status;
    }

    /**
     * Build a service entry from one item of the {@code iva_info_list} array.
     * Returns null if the entry has no subj_name or cannot be read.
     */
    public static IvaService parse(JSONObject item) {
        try {
            // Without subj_name there is no provider or service id to build subjects from, so the
            // entry is rejected.
            String subjName = item.optString("subj_name", "");
            if (subjName.isEmpty()) return null;

            // Example: "a.FaceRecognition.p1.s7" gives type "FaceRecognition", providerId "p1" and
            // serviceId "s7". Missing tokens become "", so the subjects and taskId() would contain
            // empty segments.
            String[] parts = subjName.split("\\.");
            String type = parts.length > 1 ? parts[1] : item.optString("type", "");
            String providerId = parts.length > 2 ? parts[2] : "";
            String serviceId = parts.length > 3 ? parts[3] : "";

            JSONObject data = item.optJSONObject("data");
            String appName = data != null ? data.optString("app_name", "") : "";
            String version = data != null ? data.optString("version", "") : "";
            String name = data != null ? data.optString("ai_service_name", "") : "";
            String address = data != null ? data.optString("address", "") : "";
            String hardwareInfo = data != null ? data.optString("hardware_info", "") : "";
            String optionalIdentifier = data != null ? data.optString("optional_identifier", "") : "";
            String appDisplayName = data != null ? data.optString("app_display_name", "") : "";
            // A missing data block or status field defaults to "enable", so enabled() is true for
            // it.
            String status = data != null ? data.optString("status", "enable") : "enable";

            return new IvaService(type, item.optString("channel_guid", ""), subjName,
                    name, providerId, serviceId, appName, version, address,
                    hardwareInfo, optionalIdentifier, appDisplayName, status);
        } catch (Throwable t) {
            // Any read failure is treated like a missing subj_name, so one bad entry never aborts
            // the whole list.
            return null;
        }
    }

    /** True when this service is a FaceRecognition task. */
    public boolean isFaceRecognition() {
        return "FaceRecognition".equals(type);
    }

    /**
     * Returns true when {@code services} contains at least one FaceRecognition
     * entry.
     */
    public static boolean hasFaceTask(Iterable<IvaService> services) {
        // A null iterable counts as having no face task, and null elements are skipped.
        if (services == null) return false;
        for (IvaService service : services) {
            if (service != null && service.isFaceRecognition()) return true;
        }
        return false;
    }

    /** Subscribe target for events from this task. */
    public String eventSubject() { return "task." + providerId + ".event." + serviceId; }

    /** Subscribe target for per-frame live detections from this task. */
    public String liveSubject() { return "task." + providerId + ".live." + serviceId; }

    /** Request subject for the keepalive ping handshake. */
    public String pingSubject() { return "task." + providerId + ".ping." + serviceId; }

    /** Key built from (providerId, serviceId). */
    public String taskId() { return providerId + "." + serviceId; }

    /**
     * Human-readable producer label built from app display name, hardware
     * model and host address.
     */
    public String provider() {
        // Unlike sourceLabel(), this always appends "@address", even for local tasks. Empty fields
        // stay in place, e.g. "App (M@)".
        return appDisplayName + " (" + hardwareInfo + "@" + address + ")";
    }

    /**
     * Short label for the task. Prefers {@code name}, then {@code appName},
     * then {@code serviceId}, and finally the raw subj_name.
     */
    public String displayName() {
        if (name != null && !name.isEmpty()) return name;
        if (appName != null && !appName.isEmpty()) return appName;
        if (serviceId != null && !serviceId.isEmpty()) return serviceId;
        return subjName != null ? subjName : "";
    }

    /**
     * A face task is selectable only when it is enabled and its channel guid
     * equals the resolved live camera channel guid.
     */
    public boolean isSelectableFor(String liveChannelGuid) {
        // An empty or null live guid never selects a task, even one whose channelGuid is also
        // empty.
        return liveChannelGuid != null && !liveChannelGuid.isEmpty()
                && isFaceRecognition()
                && enabled()
                && liveChannelGuid.equals(channelGuid);
    }

    /** Display label for live overlays, "App (machine@address)" or "App (machine)" for local tasks. */
    public String sourceLabel() {
        // Falls back to appName when the display name is empty.
        String app = appDisplayName != null && !appDisplayName.isEmpty() ? appDisplayName : appName;
        String machine = hardwareInfo != null ? hardwareInfo : "";
        // With no app name the label is just the machine, which may be "".
        if (app == null || app.isEmpty()) return machine;
        if (machine.isEmpty()) return app;
        // Local producers omit the @address suffix.
        return isLocal()
                ? app + " (" + machine + ")"
                : app + " (" + machine + "@" + address + ")";
    }

    /** True iff {@code ip} matches this task's host. */
    public boolean sameMachine(String ip) {
        // A null or empty ip never matches, even when address is empty.
        return ip != null && !ip.isEmpty() && ip.equals(address);
    }

    // ── Status / endpoint helpers ──────────────────────────────────────────

    /** True iff the producer reports this task as currently {@code enable}. */
    public boolean enabled() {
        // Case-insensitive, so "Enable" and "ENABLE" also count.
        return "enable".equalsIgnoreCase(status);
    }

    /**
     * True iff the producer address is empty or a loopback address
     * ({@code 127.0.0.1} / {@code localhost}).
     */
    public boolean isLocal() {
        // An empty address counts as local. parse() stores "" when data has no address.
        return address == null || address.isEmpty()
                || "127.0.0.1".equals(address)
                || "localhost".equalsIgnoreCase(address);
    }

    /** True for a task whose producer is not local. */
    public boolean isRemote() {
        return !isLocal();
    }
}
