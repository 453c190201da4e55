/*
 * Turns one live-detection NATS payload into a FaceLiveResult. parseLive decodes the bytes as
 * UTF-8 JSON and picks the V2 path when function.funcResult carries a non-empty objects (or tubes)
 * array, otherwise the legacy flat path. Both paths take the subject, task name and source label
 * from the resolved IvaService when one is given. Each point array becomes one axis-aligned
 * FaceDetection box through parsePolygon. Any exception thrown while parsing is logged and turned
 * into a null result.
 */
package com.zendavel.qvr.face.nats;

import com.zendavel.qvr.face.model.FaceDetection;
import com.zendavel.qvr.face.model.FaceLiveResult;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps NATS JSON payloads — either the V2 schema with
 * {@code function.funcResult.objects}/{@code tubes} or the legacy flat schema
 * with a {@code rect[]} polygon — into the app-internal
 * {@link FaceLiveResult} model.
 *
 * Parsing is tolerant: missing fields are skipped rather than throwing.
 * Returns {@code null} for malformed payloads.
 */
public final class NatsFaceEventParser {

    private static final String TAG = "NatsFaceEventParser";

    private NatsFaceEventParser() {}

    public static FaceLiveResult parseLive(String subject, byte[] data, IvaService resolved) {
        // Only an empty payload is rejected here; data itself must be non-null, since this check
        // runs before the try block.
        if (data.length == 0) return null;
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONObject function = root.optJSONObject("function");
            JSONObject funcResult = function != null ? function.optJSONObject("funcResult") : null;
            JSONArray objects = funcResult != null ? funcResult.optJSONArray("objects") : null;
            // tubes is read only when objects is absent; an objects key holding an empty array
            // does not fall back to tubes.
            if (objects == null && funcResult != null) {
                objects = funcResult.optJSONArray("tubes");
            }
            // An empty objects or tubes array also ends up on the legacy path.
            if (objects != null && objects.length() > 0) {
                return parseV2(subject, root, objects, resolved);
            }
            // Legacy shape, also used for frames without any V2 objects.
            return parseLegacy(subject, root, data, resolved);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "parseLive failed for subject " + subject, t);
            return null;
        }
    }

    /** V2 funcResult.objects parser. The first object owns the payload fields; all objects add boxes. */
    private static FaceLiveResult parseV2(String subject, JSONObject root, JSONArray objects, IvaService resolved) {
        FaceLiveResult result = new FaceLiveResult();
        result.subject = resolved != null ? resolved.subjName : subject;
        result.channelID = resolved != null ? resolved.channelGuid : "";
        result.taskName = resolved != null ? resolved.displayName() : "";
        result.ivaName = resolved != null ? resolved.sourceLabel() : "";
        // Lookup order is time, then timestamp, then UTC_time, then 0; for example, a payload with
        // only UTC_time uses that value.
        result.time = root.optLong("time", root.optLong("timestamp", root.optLong("UTC_time", 0)));

        String resultId = "";
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.optJSONObject(i);
            if (object == null) continue;

            String profileId = firstNonEmpty(object, "profile_id", "profileId");
            String strangerId = firstNonEmpty(object, "stranger_id", "strangerId");
            String objectType = firstNonEmpty(object, "object_type", "objectType");
            String profileName = firstNonEmpty(object, "profile_name", "profileName");
            FaceDetection.RecognitionState state = classifyState(objectType, profileId, strangerId);

            // Only index 0 fills the result's record fields; later objects add boxes only. If
            // entry 0 is not an object, these fields stay at their defaults.
            if (i == 0) {
                result.registered = state == FaceDetection.RecognitionState.REGISTERED;
                result.profileID = profileId;
                result.profileName = profileName;
                result.profileKey = firstNonEmpty(object, "profile_key", "profileKey", "key");
                result.trackingNum = firstInt(object, "tracking_num", "trackingNum");
                result.aliveTime = firstInt(object, "alive_time", "aliveTime");
                resultId = firstNonEmpty(object, "result_id", "resultId");
                // The score is kept as the string form of a double, so 0.87 becomes "0.87".
                if (object.has("score")) result.confidence = String.valueOf(object.optDouble("score", 0));
                // ageVal takes precedence over age_val when both are present.
                if (object.has("ageVal")) result.age = String.valueOf(object.optInt("ageVal", 0));
                else if (object.has("age_val")) result.age = String.valueOf(object.optInt("age_val", 0));
                result.gender = firstNonEmpty(object, "gender");
                result.emotion = firstNonEmpty(object, "emotion");
                result.mask = firstNonEmpty(object, "mask");
                result.strangerNum = firstNonEmpty(object, "stranger_num", "strangerNum");
                JSONObject group = object.optJSONObject("group");
                if (group != null) result.profileGroup = group.optString("name", "");
            }

            // Each box carries its own object's profile name and recognition state, not the first
            // object's.
            FaceDetection detection = parsePolygon(object.optJSONArray("position"), profileName, state);
            if (detection != null) result.addDetection(detection);
        }
        result.resultID = resultId;
        return result;
    }

    /** Legacy parser — single detection per payload `rect[]` polygon. */
    private static FaceLiveResult parseLegacy(String subject, JSONObject root, byte[] data, IvaService resolved) {
        FaceLiveResult result = new FaceLiveResult();
        result.subject = resolved != null ? resolved.subjName : subject;
        result.resultID = root.optString("result_id", "");
        // Unlike V2, the channel comes from the payload (channel_sid first, then channel_guid)
        // rather than from the resolved service.
        result.channelID = root.optString("channel_sid", root.optString("channel_guid", ""));
        result.taskName = resolved != null ? resolved.displayName() : "";
        result.ivaName = resolved != null ? resolved.sourceLabel() : "";
        // An explicit registered flag wins; without one, a non-empty profile_id counts as
        // registered.
        result.registered = root.optBoolean("registered", root.has("profile_id") && !root.optString("profile_id").isEmpty());
        result.profileID = root.optString("profile_id", "");
        result.profileName = root.optString("profile_name", "");
        result.profileKey = root.optString("profile_key", "");
        result.time = root.optLong("time", root.optLong("timestamp", root.optLong("UTC_time", 0)));
        result.trackingNum = root.optInt("tracking_num", 0);
        result.aliveTime = root.optInt("alive_time", 0);
        result.json = new String(data, StandardCharsets.UTF_8);

        // The legacy state is only ever REGISTERED or STRANGER, never UNKNOWN.
        FaceDetection detection = parsePolygon(root.optJSONArray("rect"), result.profileName,
                result.registered ? FaceDetection.RecognitionState.REGISTERED : FaceDetection.RecognitionState.STRANGER);
        if (detection != null) result.addDetection(detection);
        return result;
    }

    /**
     * Returns the first key whose value is non-empty, so the snake_case alias wins when both
     * spellings are present.
     */
    private static String firstNonEmpty(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * The first key that is present wins, even when its value cannot be read as an int, in which
     * case the result is 0.
     */
    private static int firstInt(JSONObject object, String... keys) {
        for (String key : keys) if (object.has(key)) return object.optInt(key, 0);
        return 0;
    }

    /**
     * Traces: "detect" gives UNKNOWN; "register" with profileId "p1" gives REGISTERED; any other
     * type with strangerId "s9" gives STRANGER, and with an empty strangerId gives UNKNOWN.
     */
    static FaceDetection.RecognitionState classifyState(String objectType, String profileId, String strangerId) {
        if (objectType == null) objectType = "";
        boolean detectOnly = "detect".equals(objectType);
        boolean registered = "register".equals(objectType);
        // Detect-only boxes are still unresolved faces, not confirmed strangers.
        if (detectOnly) return FaceDetection.RecognitionState.UNKNOWN;
        // For every type other than register, the stranger id alone decides between STRANGER and
        // UNKNOWN.
        if (!registered) profileId = strangerId;
        if (profileId == null || profileId.isEmpty()) return FaceDetection.RecognitionState.UNKNOWN;
        return registered ? FaceDetection.RecognitionState.REGISTERED : FaceDetection.RecognitionState.STRANGER;
    }

    private static FaceDetection parsePolygon(JSONArray points, String profileName,
                                              FaceDetection.RecognitionState state) {
        if (points == null || points.length() < 2) return null;
        // The bounds start inverted at the unit square's edges, so minX and minY never exceed 1
        // and maxX and maxY never fall below 0; for example, points (0.2,0.3) and (0.5,0.7) give
        // the box 0.2,0.3 to 0.5,0.7.
        float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
        for (int p = 0; p < points.length(); p++) {
            JSONObject point = points.optJSONObject(p);
            // Entries that are not objects are skipped, while a missing x or y reads as 0 and
            // pulls the minimum down to 0.
            if (point == null) continue;
            float x = (float) point.optDouble("x", 0);
            float y = (float) point.optDouble("y", 0);
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
        }
        // A box with no width or no height, such as one where all points coincide, produces no
        // detection.
        if (maxX <= minX || maxY <= minY) return null;
        return new FaceDetection(minX, minY, maxX, maxY, profileName, state);
    }
}
