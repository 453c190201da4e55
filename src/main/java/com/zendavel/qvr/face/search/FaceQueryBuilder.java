package com.zendavel.qvr.face.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the face {@code queryAI} param map for the search modes. Pure — no
 * Android, no globals.
 */
public final class FaceQueryBuilder {

    /** Function name sent with every face query. */
    public static final String FUNCTION_NAME = "FaceRecognition";

    private FaceQueryBuilder() { }

    /**
     * @param settings        search settings (mode + filters)
     * @param startTimeStamp  window start; sent only when {@code > 0}
     * @param endTimeStamp    window end; sent only when greater than the start
     * @param channelGuidList channel scope; sent only when non-empty
     */
    public static Map<String, Object> build(FaceSearchSettings settings,
                                            long startTimeStamp,
                                            long endTimeStamp,
                                            List<String> channelGuidList) {
        Map<String, Object> params = new HashMap<>();
        // The function name goes under both keys on every query.
        params.put("funcName", FUNCTION_NAME);
        params.put("function_name", FUNCTION_NAME);

        // Timestamps are sent as strings.
        if (startTimeStamp > 0) {
            params.put("start_time_stamp", String.valueOf(startTimeStamp));
        }
        // Also skipped when both are 0 or the end is not after the start. The end can be sent
        // without a start when the start is 0.
        if (endTimeStamp > startTimeStamp) {
            params.put("end_time_stamp", String.valueOf(endTimeStamp));
        }

        // An empty list sends no channel filter. The list itself must not be null.
        if (!channelGuidList.isEmpty()) {
            // Lists are copied, so later edits to the settings do not change an already built map.
            params.put("channel_guid_list", new ArrayList<>(channelGuidList));
        }

        switch (settings.mode) {
            case NAME:
                if (!settings.selectedProfileNames.isEmpty()) {
                    params.put("person_name", new ArrayList<>(settings.selectedProfileNames));
                }
                if (!settings.selectedStrangerIds.isEmpty()) {
                    params.put("stranger_id", new ArrayList<>(settings.selectedStrangerIds));
                }
                break;

            case FILE_INDEX:
                if (settings.keyword != null && !settings.keyword.isEmpty()) {
                    params.put("person_key", Collections.singletonList(settings.keyword));
                }
                break;

            case STRANGER:
                // Stranger mode always asks for unregistered faces, even when no other filter is
                // set.
                params.put("registered", false);
                // An out-of-range index, including the -1 default, sends no age bounds. For
                // example, index 2 sends 20 to 45.
                if (settings.ageIndex >= 0 && settings.ageIndex < AGE_START.length) {
                    params.put("start_age", AGE_START[settings.ageIndex]);
                    params.put("end_age", AGE_END[settings.ageIndex]);
                }
                if (settings.gender != null && !settings.gender.isEmpty()) {
                    params.put("gender", settings.gender);
                }
                if (settings.strangerNum != null && !settings.strangerNum.isEmpty()) {
                    params.put("stranger_num", Collections.singletonList(settings.strangerNum));
                }
                break;

            case PHOTO:
                // PHOTO has to be resolved to NAME before a query can be built.
                throw new IllegalStateException("PHOTO mode must be resolved to NAME via the photo-search handshake (Phase 6) before invoking FaceQueryBuilder.build()");
        }

        return params;
    }

    /** STRANGER age index → {@code [start, end]} years. */
    private static final int[] AGE_START = {0, 13, 20, 46, 65};
    private static final int[] AGE_END   = {12, 19, 45, 64, 999};
}
