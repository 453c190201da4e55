package com.zendavel.qvr.face.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zendavel.qvr.R;
import com.zendavel.qvr.face.cache.FaceResultImageCache;
import com.zendavel.qvr.face.live.FaceRowFormat;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileTask;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.Locale;
import java.util.Map;

/**
 * Face-analysis result detail panel. The data arrives in the launching
 * intent's extras; only the profile description and created time are queried
 * from the server. Two states:
 * – unregistered (is_registered == false): {@code sectionStranger}
 * shown, {@code sectionProfile} hidden;
 * – registered (is_registered == true): {@code sectionProfile}
 * shown with its fields mapped from extras, {@code sectionStranger} hidden.
 */
public class FaceResultDetailFragment extends Fragment {

    public static final String EXTRA_IS_REGISTERED = "face_detail_is_registered";
    public static final String EXTRA_CONFIDENCE = "face_detail_confidence";
    public static final String EXTRA_AGE = "face_detail_age";
    public static final String EXTRA_GENDER = "face_detail_gender";
    public static final String EXTRA_EMOTION = "face_detail_emotion";
    public static final String EXTRA_MASK = "face_detail_mask";
    public static final String EXTRA_TASK_NAME = "face_detail_task_name";
    public static final String EXTRA_CHANNEL_GUID = "face_detail_channel_guid";
    public static final String EXTRA_EVENT_SOURCE = "face_detail_event_source";
    public static final String EXTRA_STRANGER_NUM = "face_detail_stranger_num";
    public static final String EXTRA_PROFILE_NAME = "face_detail_profile_name";
    public static final String EXTRA_PROFILE_GROUP = "face_detail_profile_group";
    public static final String EXTRA_PROFILE_KEY = "face_detail_profile_key";
    // query_face_profile inputs (server id + subject identify the instance).
    public static final String EXTRA_SERVER_IDENTIFIER = "face_detail_server_id";
    public static final String EXTRA_SUBJECT = "face_detail_subject";
    public static final String EXTRA_PROFILE_ID = "face_detail_profile_id";
    /*
     * Avatar inputs. The avatar is taken from the result image cache by result
     * id; otherwise a registered detection loads its profile face image, and
     * anything else falls back to the empty avatar.
     */
    public static final String EXTRA_RESULT_ID = "face_detail_result_id";
    public static final String EXTRA_FACE_ID = "face_detail_face_id";
    public static final String EXTRA_TIME = "face_detail_time";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.face_result_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The data comes from the host activity's intent, not from fragment arguments. An empty
        // Bundle stands in for missing extras, so every getter returns its default (null, false or
        // 0).
        Bundle args = requireActivity().getIntent().getExtras();
        render(view, args != null ? args : new Bundle());
    }

    private void render(View v, Bundle a) {
        // A missing flag means the stranger state.
        boolean registered = a.getBoolean(EXTRA_IS_REGISTERED, false);

        // Common info rows ("-" when unset).
        bindRow(v, R.id.rowConfidence, R.string.face_label_confidence,
                formatConfidence(a.getString(EXTRA_CONFIDENCE)));
        bindRow(v, R.id.rowAge, R.string.age, formatAge(a.getString(EXTRA_AGE)));
        // Server enum -> localized display string.
        bindRow(v, R.id.rowGender, R.string.face_label_gender,
                FaceRowFormat.genderText(v.getContext(), a.getString(EXTRA_GENDER)));
        bindRow(v, R.id.rowEmotion, R.string.face_label_emotion,
                FaceRowFormat.emotionText(v.getContext(), a.getString(EXTRA_EMOTION)));
        bindRow(v, R.id.rowMask, R.string.face_label_mask,
                FaceRowFormat.maskText(v.getContext(), a.getString(EXTRA_MASK)));
        bindRow(v, R.id.rowTaskName, R.string.face_label_task, a.getString(EXTRA_TASK_NAME));
        String cameraGuid = a.getString(EXTRA_CHANNEL_GUID);
        bindRow(v, R.id.rowCameraName, R.string.camera, resolveCameraName(cameraGuid));
        // Raw time — formatted for display via the shared formatter.
        String serverId = a.getString(EXTRA_SERVER_IDENTIFIER);
        bindRow(v, R.id.rowTime, R.string.face_label_time,
                formatTime(a.getLong(EXTRA_TIME, 0L)));
        bindRow(v, R.id.rowEventSource, R.string.face_label_event_source,
                a.getString(EXTRA_EVENT_SOURCE));

        // Two mutually-exclusive states: profile vs stranger section (visibility toggle).
        toggleSection(v, R.id.tvSectionProfile, R.id.sectionProfile, registered);
        toggleSection(v, R.id.tvSectionStranger, R.id.sectionStranger, !registered);

        if (registered) {
            // Registered → profile fields; description/created time are filled
            // lazily from query_face_profile by the profile id.
            bindRow(v, R.id.rowProfileName, R.string.face_label_name,
                    a.getString(EXTRA_PROFILE_NAME));
            bindRow(v, R.id.rowProfileGroup, R.string.face_label_group,
                    a.getString(EXTRA_PROFILE_GROUP));
            bindRow(v, R.id.rowProfileKey, R.string.profile_key,
                    a.getString(EXTRA_PROFILE_KEY));
            // Both rows show "-" until the profile query answers. They stay "-" when there is no
            // profile id, the query yields no map, or a key is absent.
            bindRow(v, R.id.rowProfileDescription, R.string.description, null);
            bindRow(v, R.id.rowProfileCreatedTime, R.string.created_time, null);
            loadProfileFields(v,
                    a.getString(EXTRA_SERVER_IDENTIFIER),
                    a.getString(EXTRA_SUBJECT),
                    a.getString(EXTRA_PROFILE_ID));
        } else {
            bindRow(v, R.id.rowStrangerNum, R.string.face_label_stranger_num,
                    a.getString(EXTRA_STRANGER_NUM));
        }

        // Avatar, resolved from the cache or the profile image.
        loadAvatar(v, serverId, a.getString(EXTRA_RESULT_ID),
                a.getString(EXTRA_PROFILE_ID),
                a.getString(EXTRA_SUBJECT),
                a.getString(EXTRA_FACE_ID), registered);
    }

    /**
     * Fill the two query_face_profile-only fields (Description, Profile
     * Created Time) of the registered section, queried by profile id. Values
     * are rendered verbatim; nothing is queried without a profile id.
     */
    private void loadProfileFields(View v, String serverId, String subject, String profileId) {
        if (profileId == null || profileId.isEmpty()) return;
        QVRServiceManager.getInstance().queryFaceProfile(serverId, subject, profileId,
                request -> {
                    // The callback can arrive after the fragment is detached. Binding is skipped
                    // then, and also for results of any other request type.
                    if (!isAdded() || !(request instanceof QueryFaceProfileTask)) return;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> d = ((QueryFaceProfileTask) request).getResult();
                    if (d == null) return;
                    // Values are converted with String.valueOf, so non-string values still render.
                    bindRow(v, R.id.rowProfileDescription, R.string.description,
                            asText(d.get("description")));
                    bindRow(v, R.id.rowProfileCreatedTime, R.string.created_time,
                            asText(d.get("create_time")));
                });
    }

    private static String asText(Object o) {
        return o != null ? String.valueOf(o) : null;
    }

    /**
     * Hide a negative age; blank values return null and non-numeric values
     * are shown as-is.
     */
    static String formatAge(String age) {
        if (age == null || age.isEmpty()) return null;
        try {
            // The value is trimmed only for parsing; the untrimmed input is returned. Examples:
            // "-3" gives null, shown as "-". "abc" is returned as-is. A value beyond int range
            // throws, so it is also shown as-is.
            if (Integer.parseInt(age.trim()) < 0) return null;
        } catch (NumberFormatException ignored) {
            // non-numeric → show as-is
        }
        return age;
    }

    /**
     * Label+value row. A null/empty value is shown as "-".
     */
    private void bindRow(View root, int rowId, int labelResId, String value) {
        View row = root.findViewById(rowId);
        // Rows absent from the layout are skipped silently.
        if (row == null) return;
        TextView label = row.findViewById(R.id.tvRowLabel);
        TextView val = row.findViewById(R.id.tvRowValue);
        if (label != null) label.setText(labelResId);
        // Null and "" both render as "-".
        if (val != null) val.setText(value == null || value.isEmpty() ? "-" : value);
    }

    private void toggleSection(View root, int titleId, int sectionId, boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        View title = root.findViewById(titleId);
        View section = root.findViewById(sectionId);
        if (title != null) title.setVisibility(vis);
        if (section != null) section.setVisibility(vis);
    }

    // Show the confidence as a % with one decimal (85.0%); values up to 1 are
    // treated as a fraction. A blank value returns null; a non-numeric one is
    // shown as-is.
    private static String formatConfidence(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            float f = Float.parseFloat(raw);
            // Values up to and including 1 are scaled. So "0.85" and "85" both give "85.0%", "1"
            // gives "100.0%", and "-0.2" gives "-20.0%". Locale.US keeps '.' as the decimal
            // separator.
            float pct = f <= 1f ? f * 100f : f; // tolerate a 0-100 server value
            return String.format(Locale.US, "%.1f%%", pct);
        } catch (NumberFormatException ignored) {
            return raw; // non-numeric → show as-is
        }
    }

    private String formatTime(long time) {
        // The server id comes from the intent extras render() reads.
        Bundle args = getActivity() != null ? getActivity().getIntent().getExtras() : null;
        String serverId = args != null ? args.getString(EXTRA_SERVER_IDENTIFIER) : null;
        return FaceRowFormat.detectionTime(time, serverId);
    }

    /**
     * Resolve channel_guid → display camera name; the guid itself when the
     * channel or its name is unknown.
     */
    private String resolveCameraName(String guid) {
        // A null or empty guid renders as "-".
        if (guid == null || guid.isEmpty()) return null;
        QVRChannelEntry ch =
                QVRServiceManager.getInstance().getChannel(guid);
        if (ch != null && ch.getChannelName() != null && !ch.getChannelName().isEmpty()) {
            return ch.getChannelName();
        }
        return guid;
    }

    /**
     * Avatar: the cached result thumbnail if present; otherwise a registered
     * detection loads its profile face image. Either falls back to the empty
     * avatar, drawn circle-cropped.
     */
    private void loadAvatar(View root, String serverId, String resultId, String profileId,
                            String subject, String faceId, boolean registered) {
        ImageView iv = root.findViewById(R.id.imFaceResultAvatar);
        if (iv == null) return;
        // An empty result id always misses, because the cache builds no key for it.
        Object model = FaceResultImageCache.get().get(serverId, resultId);
        if (model == null) {
            // The profile image needs registered == true plus a non-null profile id and subject.
            // Otherwise the empty avatar is used.
            if (registered && profileId != null && subject != null) {
                // Registered → profile face image.
                QVRServiceManager mgr = QVRServiceManager.getInstance();
                String profileUrl = mgr.getIVAProfileImageUri(serverId, profileId, subject, faceId);
                // A null or empty profile URL also falls back to the empty avatar.
                model = (profileUrl != null && !profileUrl.isEmpty())
                        ? mgr.getServerUrlWrapper(profileUrl) : R.drawable.ic_profile_empty;
            } else {
                model = R.drawable.ic_profile_empty;
            }
        }
        // The model is a cached Bitmap, a wrapped server URL or a drawable id, and all three are
        // circle-cropped. The empty avatar shows while loading and on failure.
        Glide.with(iv).load(model).circleCrop()
                .placeholder(R.drawable.ic_profile_empty)
                .error(R.drawable.ic_profile_empty)
                .into(iv);
    }
}
