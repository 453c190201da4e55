/*
 * Background request that turns auto cruising on or off for a channel, through the center PTZ API
 * when a center session is logged in, and through the station API otherwise. The channel entry's
 * local cruising flag changes only when the reply's error_code is zero, so the flag follows
 * replies that report success. The callback is told when the request ends, on success or failure.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterPtz;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import java.util.Map;

public class DoPTZAutoCrusingTask extends QVRRequest<Void> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final QVRChannelEntry mChannelEntry;
    private final boolean mEnable;

    public DoPTZAutoCrusingTask(QVRChannelEntry channelEntry, boolean enable, QVRStationAPI api, QVRRequestCallback callback) {
        mQVRStationAPI = api;
        mCallback = callback;
        mChannelEntry = channelEntry;
        mEnable = enable;
    }

    @Override
    protected Void doWork() {
        Map<String, Object> result;

        if (CenterSessionStore.isLoggedIn()) {
            result = CenterPtz.autoCruising(mChannelEntry, mEnable, mControl);
        } else if (mQVRStationAPI == null) {
            return null;
        } else {
            result = mQVRStationAPI.doPTZAutoCruising(mChannelEntry, mEnable, mControl);
        }

        // The check runs only when error_code is a String. A missing or non-string code leaves the
        // channel entry unchanged.
        if(result != null && result.get("error_code") instanceof String) {
            // Removes "0x" and reads the rest as hexadecimal, for example "0x0" gives 0 and "0x1A"
            // gives 26. Text that is not hex makes Long.parseLong throw NumberFormatException out
            // of doWork.
            long errorCode = Long.parseLong(((String)result.get("error_code")).replace("0x", ""), 16);
            if(errorCode == 0) {
                // Runs only for error code 0, so a failed toggle leaves the previous flag on the
                // entry.
                mChannelEntry.setAutoCrusingEnable(mEnable);
            }
        }
        return null;
    }

    @Override
    protected void onDone(Void result) {
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }
}
