/*
 * Background request that sends a license key to the station for activation and keeps the reply
 * map for the caller. The caller sets the key with setKey before the request runs. After doWork,
 * onDone or onError tells the callback, which then reads getCode, getMessage and getLicenseName.
 * These read the stored map and fall back to defaults when an entry is missing or has the wrong
 * type.
 */
package com.zendavel.qvr.qvrasynctask;

import android.content.Context;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class ActivateLicenseTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final Context mContext;
    private String mKey = "";
    /**
     * Seeded in the constructor with code -1 and an empty message, so the getters have values to
     * read even if no reply map ever replaces it.
     */
    private Map<String, Object> mResultMap = new HashMap<>();

    public ActivateLicenseTask(Context context, QVRStationAPI api, QVRRequestCallback callback) {
        mQVRStationAPI = api;
        mCallback = callback;
        mContext = context;

        mResultMap.put("code", -1);
        mResultMap.put("message", "");
    }

    public void setKey(String key) {
        mKey = key;
    }

    @Override
    protected Map<String, Object> doWork() {
        // With no API object, no reply is produced and mResultMap keeps its seeded values.
        if (mQVRStationAPI == null)
            return null;

        return mQVRStationAPI.activateLicense(mKey, mControl);
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        // A null result is ignored, so a failed call leaves the seeded code -1 in place.
        if(result != null) {
            mResultMap = result;
        }

        if(mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if(mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    public int getCode() {
        try {
            // The instanceof test keeps a missing or non-Integer code from being cast; both cases
            // fall through to -1.
            if(mResultMap.get("code") instanceof Integer) {
                return (int)mResultMap.get("code");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Builds a reply text as "<message> (<code>).<br><help-desk line>". If the app has a string
     * resource named after the absolute value of the code, it returns that text instead. For
     * example, code -5 looks up LICENSE_CENTER_ERROR_5, and if that exists the method returns
     * "<that text> (-5)". Any exception is printed, and whatever was built so far is returned.
     */
    public String getMessage() {
        String message = "";
        try {
            final int code = getCode();

            // The unknown-error string is used only when the "message" entry is not a String.
            String messageStr = mContext.getString(R.string.LICENSE_CENTER_UNKNOWN_ERROR);
            if(mResultMap.get("message") instanceof String) {
                messageStr = (String)mResultMap.get("message");
            }

            String helpDeskStr = String.format(mContext.getString(R.string.open_helpdesk), "https://helpdesk.example/index.php?/Tickets/Submit");
            message = String.format("%s (%d).<br>%s", messageStr, code, helpDeskStr);

            String stmtStrID = String.format("LICENSE_CENTER_ERROR_%d", Math.abs(code));
            // getIdentifier returns 0 when no resource has this name, which is what the check
            // below tests.
            int stmtID = mContext.getResources().getIdentifier(stmtStrID, "string", mContext.getPackageName());

            if(stmtID != 0)
                return String.format("%s (%d)", mContext.getString(stmtID), code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Walks result, then license_info, then name, checking the type at each level. It returns ""
     * as soon as any level is missing or is not a Map or String.
     */
    public String getLicenseName() {
        try {
            if(mResultMap.get("result") instanceof Map) {
                Map resultMap = (Map)mResultMap.get("result");
                if(resultMap.get("license_info") instanceof Map) {
                    Map licenseInfo = (Map)resultMap.get("license_info");
                    if(licenseInfo.get("name") instanceof String) {
                        return (String)licenseInfo.get("name");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
