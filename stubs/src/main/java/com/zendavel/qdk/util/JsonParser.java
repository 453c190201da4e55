// Stand-in for the maker's QDK utilities (com.zendavel.qdk): reads top-level values of a JSON answer.
package com.zendavel.qdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the top-level values of a JSON object text.
 */
public class JsonParser {
    private final JSONObject mObject;

    public JsonParser(String json) throws JSONException {
        mObject = new JSONObject(json);
    }

    /** The value under tag as text, empty when absent. */
    public String getTagValue(String tag) {
        Object value = mObject.opt(tag);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /** The array under tag, null when absent or not an array. */
    public JSONArray getJsonArray(String tag) {
        return mObject.optJSONArray(tag);
    }
}
