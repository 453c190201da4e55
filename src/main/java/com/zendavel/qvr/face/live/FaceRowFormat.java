package com.zendavel.qvr.face.live;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formatting helpers for the face view rows. No widgets and no state, so the per-row /
 * stranger naming rules are reusable from any list.
 */
public final class FaceRowFormat {

    /**
     * Static helpers only; no instances.
     */
    private FaceRowFormat() {}

    /** The fixed per-row field vocabulary. Read values through {@link #infoRows}, which
     *  applies the {@link FaceRowFields} gate, then look up {@link #iconFor(Field)} for
     *  the glyph. */
    public enum Field { TASK, SIMILARITY, PROFILE_KEY, GROUP, GENDER, AGE, MASK, EMOTION, TIME }

    /** One per-row info line: which field it is + its already-formatted/dashed text. */
    public static final class Row {
        /**
         * The field this line belongs to; it selects the leading icon through iconFor.
         */
        public final Field field;
        /**
         * Never null or empty when built by infoRows, since the value passes through orDash.
         */
        public final String text;

        Row(Field field, String text) {
            this.field = field;
            this.text = text;
        }
    }

    /** Default row label: a non-empty registered name is returned verbatim, else the
     *  stranger ordinal formatted with {@code strangerFmt}, else {@code unknown}. */
    public static String displayName(boolean registered, String name, @Nullable String ordinal, String strangerFmt, String unknown) {
        // A registered result with a null or empty name falls through to stranger naming.
        if (registered && name != null && !name.isEmpty()) {
            return name;
        }
        ordinal = strangerOrdinal(ordinal);
        // The default locale is used, so strangerFmt must contain one %s-style slot for the
        // ordinal.
        return ordinal != null ? String.format(strangerFmt, ordinal) : unknown;
    }

    /** Normalizes a stranger ordinal for naming, or returns null when invalid. */
    public static String strangerOrdinal(@Nullable String ordinal) {
        if (ordinal == null) {
            return null;
        }
        // Surrounding whitespace is dropped, so " 12 " is named as "12".
        ordinal = ordinal.trim();
        if (ordinal.isEmpty()) {
            return null;
        }
        try {
            // Only negative numbers are rejected. "-3" gives null. "007" is kept as "007", not
            // turned into "7". Digit strings too large for a long throw and are kept as they are.
            if (Long.parseLong(ordinal) < 0) {
                return null;
            }
        } catch (NumberFormatException ignored) {
            // Non-numeric values are kept as they are.
        }
        return ordinal;
    }

    /** Similarity display: accepts raw similarity as 0..1 or 0..100 and renders one
     *  decimal percent; numeric 0 or negative means no score. */
    @Nullable
    public static String formatSimilarity(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Whitespace is trimmed before parsing, but an all-blank string fails to parse and
            // yields null.
            float pct = Float.parseFloat(value.trim());
            if (pct <= 0f) {
                return null;
            }
            // Values up to 1 count as fractions. 0.873 becomes 87.3, and a raw 1 becomes 100.0%.
            // Values above 1 are taken as already being percent, so 87.25 shows as "87.3%".
            if (pct <= 1f) {
                pct *= 100f;
            }
            // Locale.US keeps the decimal point as '.' whatever the device locale is.
            return String.format(Locale.US, "%.1f%%", pct);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Age display: positive values only. */
    @Nullable
    public static String formatAge(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // An age of 0 or below counts as absent. Non-integer text such as "30.5" fails the
            // parse and also yields null.
            int age = Integer.parseInt(value.trim());
            return age > 0 ? String.valueOf(age) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** "--" for the absent value. */
    public static final String DASH = "--";

    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    /** Builds a face detection time as "yyyy-MM-dd HH:mm:ss" in the time zone resolved
     *  by {@link QVRServiceManager}. Returns null when there is no detection
     *  ({@code detectedTimeMillis <= 0}) so the row shows {@link #DASH}. */
    @Nullable
    public static String detectionTime(long detectedTimeMillis) {
        return detectionTime(detectedTimeMillis, null);
    }

    @Nullable
    public static String detectionTime(long detectedTimeMillis, @Nullable String timezone) {
        if (detectedTimeMillis <= 0L) {
            return null;
        }
        // A new formatter is built per call because the time zone can differ between calls.
        SimpleDateFormat fmt =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A null timezone is passed straight through to QVRServiceManager, which resolves the
        // zone.
        fmt.setTimeZone(QVRServiceManager.getInstance().getTimeZone(timezone));
        return fmt.format(new Date(detectedTimeMillis));
    }

    /** Configured info rows for one result, in canonical display order. Task and Time are
     *  fixed; optional fields are gated by {@code fields}. */
    public static List<Row> infoRows(boolean registered, @Nullable String task, @Nullable String similarity,
            @Nullable String profileKey, @Nullable String group, @Nullable String gender,
            @Nullable String age, @Nullable String mask, @Nullable String emotion,
            @Nullable String detectionTime, FaceRowFields fields) {
        // Capacity 7 is the most one result can produce: task, similarity, two type-specific
        // fields, mask, emotion and time.
        List<Row> rows = new ArrayList<>(7);
        // Task is always present and shows DASH when empty.
        rows.add(new Row(Field.TASK, orDash(task)));
        // The gate is checked per registered/stranger state, so the same field can be on for one
        // state and off for the other.
        addIfOn(rows, fields, registered, Field.SIMILARITY, formatSimilarity(similarity));
        // Registered results show profile key and group. Strangers show gender and age instead,
        // and never both pairs.
        if (registered) {
            addIfOn(rows, fields, true, Field.PROFILE_KEY, profileKey);
            addIfOn(rows, fields, true, Field.GROUP, group);
        } else {
            addIfOn(rows, fields, false, Field.GENDER, gender);
            addIfOn(rows, fields, false, Field.AGE, formatAge(age));
        }
        addIfOn(rows, fields, registered, Field.MASK, mask);
        addIfOn(rows, fields, registered, Field.EMOTION, emotion);
        // Time is always the last row, whatever the gate says.
        rows.add(new Row(Field.TIME, orDash(detectionTime)));
        return rows;
    }

    /**
     * The gated field is skipped entirely rather than shown as DASH. An enabled field with no
     * value still gets a DASH row.
     */
    private static void addIfOn(List<Row> rows, FaceRowFields fields, boolean registered,
            Field field, @Nullable String raw) {
        if (fields.isOn(registered, field)) {
            rows.add(new Row(field, orDash(raw)));
        }
    }

    /** Single field → leading-icon drawable res id (one field↔icon mapping). */
    @androidx.annotation.DrawableRes
    public static int iconFor(@NonNull Field field) {
        // Keep this switch in step with Field whenever a constant is added.
        switch (field) {
            case TASK: return R.drawable.ic_face_provider;
            case SIMILARITY: return R.drawable.ic_face_similarity;
            case PROFILE_KEY: return R.drawable.ic_face_profile_key;
            case GROUP: return R.drawable.ic_face_group;
            case GENDER: return R.drawable.ic_face_gender;
            case AGE: return R.drawable.ic_face_age;
            case MASK: return R.drawable.ic_face_mask;
            case EMOTION: return R.drawable.ic_face_emotion;
            // TIME falls here, along with any constant that has no case of its own.
            default: return R.drawable.ic_face_time;
        }
    }

    /** Localized gender label for "male"/"female", or {@code null} for an absent value;
     *  an unrecognised value is returned trimmed and verbatim. */
    @Nullable
    public static String genderText(Context context, @Nullable String gender) {
        // An empty or blank value is not treated as absent: it comes back as "".
        if (gender == null) {
            return null;
        }
        gender = gender.trim();
        if ("male".equalsIgnoreCase(gender)) {
            return context.getString(R.string.face_gender_male);
        }
        if ("female".equalsIgnoreCase(gender)) {
            return context.getString(R.string.face_gender_female);
        }
        return gender;
    }

    /** Localized emotion label for the 7-class set
     *  (angry/disgusted/afraid/happy/neutral/sad/surprised), or {@code null} for an
     *  absent value; an unrecognised value is returned trimmed and verbatim. */
    @Nullable
    public static String emotionText(Context context, @Nullable String emotion) {
        if (emotion == null) {
            return null;
        }
        emotion = emotion.trim();
        if ("angry".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_angry);
        if ("disgusted".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_disgusted);
        if ("afraid".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_afraid);
        if ("happy".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_happy);
        if ("neutral".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_neutral);
        if ("sad".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_sad);
        if ("surprised".equalsIgnoreCase(emotion)) return context.getString(R.string.face_emotion_surprised);
        return emotion;
    }

    /** Parses mask markers ("true"/"false" or numeric codes, 0 = no mask). Returns null
     *  for absent, negative or unparsable values. */
    @Nullable
    public static Boolean maskValue(@Nullable String mask) {
        // Checked before trimming, so " " reaches the parse, fails, and yields null.
        if (mask == null || mask.isEmpty()) {
            return null;
        }
        mask = mask.trim();
        if ("true".equalsIgnoreCase(mask)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(mask)) {
            return Boolean.FALSE;
        }
        try {
            int code = Integer.parseInt(mask);
            // Any positive code means masked. For example "2" gives true, "0" gives false and "-1"
            // gives null.
            return code < 0 ? null : code != 0;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Mask display: true→Yes, false→No; negative, unknown, and absent → null
     *  (the caller shows {@link #DASH}). */
    @Nullable
    public static String maskText(Context context, @Nullable String mask) {
        Boolean value = maskValue(mask);
        if (value == null) {
            return null;
        }
        return context.getString(value ? R.string.yes : R.string.no);
    }

    /** Name text with a count badge when the stay spanned ≥2 detections. Single stays
     *  (count ≤1) render as a plain name, no badge. */
    public static String withMergeCount(String labelText, int mergeCount) {
        // For example, mergeCount 3 gives "Name (3)". Values 1, 0 and negative give the bare
        // label.
        return mergeCount >= 2 ? labelText + " (" + mergeCount + ")" : labelText;
    }

    /** "--" when {@code value} is null/empty, else {@code value}. */
    public static String orDash(@Nullable String value) {
        // Whitespace-only text is not blank here and is returned unchanged.
        return (value == null || value.isEmpty()) ? DASH : value;
    }

    private static final SimpleDateFormat HMS_FORMAT =
            new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /** Relative time: "just now" under a minute, minutes under an hour, hours under a
     *  day; then "yesterday HH:mm:ss" while the time falls on the previous calendar day,
     *  otherwise a full "yyyy/MM/dd HH:mm:ss". */
    public static String relativeTime(Context context, long lastSeenMillis) {
        // A timestamp in the future gives a negative elapsed time, which lands in "just now".
        long elapsed = System.currentTimeMillis() - lastSeenMillis;
        if (elapsed < 60_000L) {
            return context.getString(R.string.face_time_just_now);
        }
        if (elapsed < 3_600_000L) {
            // Integer division truncates. 150_000 ms shows as 2 minutes, and 3_599_999 ms shows as
            // 59.
            return context.getString(R.string.face_time_mins_ago, (int) (elapsed / 60_000L));
        }
        if (elapsed < 86_400_000L) {
            return context.getString(R.string.face_time_hrs_ago, (int) (elapsed / 3_600_000L));
        }
        // At this point elapsed is at least 24 h. Anything from the start of yesterday onward
        // counts as "yesterday". For example, at 10:xx now, 24 h to 34 h and some minutes ago
        // counts as "yesterday".
        Calendar startOfYesterday = Calendar.getInstance();
        startOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
        startOfYesterday.set(Calendar.MINUTE, 0);
        startOfYesterday.set(Calendar.SECOND, 0);
        startOfYesterday.set(Calendar.MILLISECOND, 0);
        startOfYesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (lastSeenMillis >= startOfYesterday.getTimeInMillis()) {
            return context.getString(R.string.face_time_yesterday,
                    HMS_FORMAT.format(new Date(lastSeenMillis)));
        }
        // Older than that shows the full date, in the default locale and time zone.
        return TIME_FORMAT.format(new Date(lastSeenMillis));
    }
}
