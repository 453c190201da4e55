package com.zendavel.qvr.analytics;

import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.serverlogin.ServerServiceType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assembles analytics records and the device-state context, and maps the client's own state onto the
 * product-type values.
 *
 * <p>Product-type mapping for a server:</p>
 * <ul>
 *   <li>center server → {@code QVR Center}</li>
 *   <li>Elite server ({@code qvr_elite}) → {@code QVR Elite}</li>
 *   <li>Surveillance, QVP and TVR servers ({@code qvr_surveillance}) → {@code QVR Surveillance}</li>
 *   <li>Recording Vault → {@code QVR Recording Vault}</li>
 *   <li>anything else, including {@code qvr_pro} → {@code QVR Pro}</li>
 * </ul>
 *
 * <p>This class is a pure utility: no instances, and every builder takes already-collected values.</p>
 */
public final class QapRecords {

    /** Product-type values. */
    public static final String TYPE_PRO = "QVR Pro";
    public static final String TYPE_ELITE = "QVR Elite";
    public static final String TYPE_SURVEILLANCE = "QVR Surveillance";
    public static final String TYPE_CENTER = "QVR Center";
    public static final String TYPE_VAULT = "QVR Recording Vault";

    /** Collection name written to the Vlink backend. */
    public static final String COLLECTION = "qvr_client";

    private QapRecords() {
    }

    /**
     * Maps a recognized model type to a product-type value. {@code null} maps to {@link #TYPE_PRO}.
     */
    public static String profileType(ServerServiceType type) {
        // A switch on a null enum throws, hence the explicit check.
        if (type == null) {
            return TYPE_PRO;
        }
        switch (type) {
            case CENTER:
                return TYPE_CENTER;
            case QVR_ELITE:
                return TYPE_ELITE;
            case SURVEILLANCE:
            case QVP:
            case TVR:
                return TYPE_SURVEILLANCE;
            case QVR_RECORDING_VAULT:
                return TYPE_VAULT;
            default:
                // Any other type.
                return TYPE_PRO;
        }
    }

    /**
     * Maps an autonomy id to a product-type value (the standalone-profile analogue of {@link #profileType}).
     * Applies on the base mode rather than the exact string.
     */
    public static String autonomyType(String mode) {
        String base = CenterAutonomy.baseMode(mode);
        // Switching on a null String throws, so a null base mode is mapped here first.
        if (base == null) {
            return TYPE_PRO;
        }
        switch (base) {
            case "qvr_elite":
                return TYPE_ELITE;
            case "qvr_surveillance":
                return TYPE_SURVEILLANCE;
            case "qvr_pro":
            default:
                return TYPE_PRO;
        }
    }

    // ---------------------------------------------------------------- server-state records

    /**
     * {@code server_info}: total server count plus per-type counts. {@code null} and unrecognized types
     * count in {@code server_pro_count}.
     */
    static JSONObject serverInfo(Collection<String> serverTypes, int totalGroups, long now) {
        int[] c = tally(serverTypes);
        JSONObject o = record("server_info", now);
        // The total is the collection size, and tally counts every entry (null included) in
        // exactly one slot, so the five type counts always add up to it.
        put(o, "total_server_count", serverTypes.size());
        put(o, "server_group_count", totalGroups);
        put(o, "server_pro_count", c[0]);
        put(o, "server_elite_count", c[1]);
        put(o, "server_surv_count", c[2]);
        put(o, "server_center_count", c[3]);
        put(o, "server_vault_count", c[4]);
        return o;
    }

    /**
     * {@code group_info}: total group count plus the histogram of members per group. Groups with more than
     * 10 members count in {@code server_in_group_10_plus}; empty groups are only counted in the total.
     */
    static JSONObject groupInfo(Collection<Integer> memberCountPerGroup, long now) {
        // Size 11 makes index 10 valid. Index 0 stays unused because zero, negative and null
        // counts go only into the total. For example, [1, 3, 3, 12, 0, null] gives group_1 = 1,
        // group_3 = 2, 10_plus = 1 and a total of 6.
        int[] buckets = new int[11]; // index 1..10 used
        int plus = 0;
        for (Integer g : memberCountPerGroup) {
            int n = g == null ? 0 : g;
            if (n >= 1 && n <= 10) {
                buckets[n]++;
            } else if (n > 10) {
                plus++;
            }
        }

        JSONObject o = record("group_info", now);
        put(o, "total_group_count", memberCountPerGroup.size());
        for (int i = 1; i <= 10; i++) {
            put(o, "server_in_group_" + i, buckets[i]);
        }
        put(o, "server_in_group_10_plus", plus);
        return o;
    }

    /**
     * {@code login_server_info}: the type and cell counts of a logged-in server.
     *
     * @param serverType the product-type value of the server ({@link #profileType})
     * @param now snapshot instant ms
     */
    static JSONObject loginServerInfo(String serverType, Counts cells, long now) {
        JSONObject o = record("login_server_info", now);
        put(o, "login_server_type", serverType);
        put(o, "login_server_view_total", cells.viewTotal);
        put(o, "login_server_ch_total", cells.chTotal);
        put(o, "login_server_emap_total", cells.emapTotal);
        put(o, "login_server_view_cnt", cells.viewTotal);
        put(o, "login_server_cellinview_cnt", cells.cellInViewCnt);
        return o;
    }

    /**
     * {@code login_group_info}: per-type member counts and cell counts of a logged-in group.
     */
    static JSONObject loginGroupInfo(Collection<String> memberServerTypes, Counts cells, long now) {
        int[] c = tally(memberServerTypes);
        JSONObject o = record("login_group_info", now);
        put(o, "login_group_server_cnt", memberServerTypes.size());
        put(o, "login_group_pro_cnt", c[0]);
        put(o, "login_group_elite_cnt", c[1]);
        put(o, "login_group_surv_cnt", c[2]);
        put(o, "login_group_center_cnt", c[3]);
        put(o, "login_group_vault_cnt", c[4]);
        put(o, "login_group_view_total", cells.viewTotal);
        put(o, "login_group_ch_total", cells.chTotal);
        put(o, "login_group_emap_total", cells.emapTotal);
        put(o, "login_group_view_cnt", cells.viewTotal);
        put(o, "login_group_cellinview_cnt", cells.cellInViewCnt);
        return o;
    }

    /**
     * {@code ai_task_info}: counts of AI task types by category. Unknown and {@code null} types are
     * skipped.
     */
    static JSONObject aiTaskInfo(Collection<String> distinctTaskTypes, long now) {
        int face = 0, cross = 0, density = 0, intrusion = 0, stay = 0;
        // Each occurrence counts; nothing is de-duplicated here. Matching is exact and
        // case-sensitive, and two names feed each of the intrusion and density counts, so the five
        // counts can sum to less than the input size but never more.
        for (String t : distinctTaskTypes) {
            if (t == null) continue;
            switch (t) {
                case "FaceRecognition":
                    face++;
                    break;
                case "CrossLineCounting":
                    cross++;
                    break;
                case "HumanDetection":
                case "AreaIntrusion":
                    intrusion++;
                    break;
                case "AreaDensity":
                case "DensityCounting":
                    density++;
                    break;
                case "AreaStay":
                    stay++;
                    break;
                default:
                    break;
            }
        }
        JSONObject o = record("ai_task_info", now);
        put(o, "face_task_cnt", face);
        put(o, "human_cross_task_cnt", cross);
        put(o, "human_density_task_cnt", density);
        put(o, "human_intrusion_task_cnt", intrusion);
        put(o, "human_area_stay_task_cnt", stay);
        return o;
    }

    /**
     * Assembles the device-state context. {@code qproduct_fw_version} is {@code "<os> <os_version>"};
     * {@code qproduct_digest} is the MD5 of {@code uuid}.
     */
    static JSONObject context(String model, String os, String osVersion, String cpu, String gpu,
            String appVersion, String deviceName, String uuid, String language) {
        JSONObject o = new JSONObject();
        put(o, "qproduct_model_name", model);
        // A null os or osVersion is concatenated as the text null. The other fields follow
        // org.json, where a null value leaves the key out.
        put(o, "qproduct_fw_version", os + " " + osVersion);
        put(o, "qproduct_cpu", cpu);
        put(o, "qproduct_gpu", gpu);
        put(o, "qpkg_version", appVersion);
        put(o, "device_name", deviceName);
        put(o, "device_uuid", uuid);
        put(o, "qproduct_digest", md5Hex(uuid));
        put(o, "app_version", appVersion);
        put(o, "app_language", language);
        put(o, "os_name", os);
        put(o, "os_version", osVersion);
        return o;
    }

    // ---------------------------------------------------------------- shared helpers

    /** Locale as {@code lang_COUNTRY} (e.g. {@code en_US}); just the language when the country is unset. */
    static String languageTag(Locale locale) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // getCountry returns an empty string, never null, when no country is set, giving en_US or
        // just fr.
        return country.isEmpty() ? lang : lang + "_" + country;
    }

    /** ISO-8601 UTC timestamp with a literal {@code Z}. */
    static String isoUtc(long millis) {
        // Built per call because SimpleDateFormat is not thread-safe. Locale.US keeps the digits
        // ASCII. Milliseconds are dropped, so the value has whole-second precision.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * View and cell counts reported with the login records.
     */
    public static final class Counts {
        /** Number of views. */
        public final int viewTotal;
        /** Number of channels. */
        public final int chTotal;
        /** Number of e-maps. */
        public final int emapTotal;
        /** Number of cells in the view. */
        public final int cellInViewCnt;

        public Counts(int viewTotal, int chTotal, int emapTotal, int cellInViewCnt) {
            this.viewTotal = viewTotal;
            this.chTotal = chTotal;
            this.emapTotal = emapTotal;
            this.cellInViewCnt = cellInViewCnt;
        }
    }

    /**
     * Counts per type, indexed {@link #TYPE_PRO}, {@link #TYPE_ELITE}, {@link #TYPE_SURVEILLANCE},
     * {@link #TYPE_CENTER}, {@link #TYPE_VAULT}; {@code null} and unknown values count as Pro.
     */
    private static int[] tally(Collection<String> types) {
        // Slots 0 to 4 line up with the pro, elite, surv, center and vault keys in serverInfo and
        // loginGroupInfo, so keep the order in step.
        int[] c = new int[5];
        for (String t : types) {
            if (t == null) {
                t = TYPE_PRO;
            }
            // Case labels must be compile-time constants, which the TYPE_ fields are as static
            // final literals. A null was already mapped to Pro, so this switch cannot throw.
            switch (t) {
                case TYPE_ELITE:
                    c[1]++;
                    break;
                case TYPE_SURVEILLANCE:
                    c[2]++;
                    break;
                case TYPE_CENTER:
                    c[3]++;
                    break;
                case TYPE_VAULT:
                    c[4]++;
                    break;
                case TYPE_PRO:
                default:
                    c[0]++;
                    break;
            }
        }
        return c;
    }

    private static JSONObject record(String type, long now) {
        // Every record starts with record_type and record_time; callers add their own fields after
        // these.
        JSONObject o = new JSONObject();
        put(o, "record_type", type);
        put(o, "record_time", isoUtc(now));
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException ignored) {
            // Only non-finite numbers are rejected; none are put here.
        }
    }

    /** Lowercase hex MD5 of {@code s}; {@code s} itself when hashing fails. */
    static String md5Hex(String s) {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            // A null s throws here and is caught, so md5Hex(null) returns null.
            byte[] b = d.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte x : b) {
                // The mask stops a negative byte from sign-extending, and %02x pads, so 0x0a gives
                // 0a and the 16-byte MD5 always gives 32 characters.
                sb.append(String.format(Locale.US, "%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return s;
        }
    }
}
