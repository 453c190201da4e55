/*
 * Moves a channel's PTZ camera to a preset and chooses the route at run time. When
 * CenterSessionStore reports a login, the call goes through CenterPtz; otherwise it goes through
 * the station API; with neither, it does nothing. The task yields no value, and its callback only
 * learns through notifyTaskComplete that the request finished, by success or by error.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterPtz;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

public class GotoPTZPresetTask extends QVRRequest<Void> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mID;
    private final QVRChannelEntry mChannelEntry;

    public GotoPTZPresetTask(QVRChannelEntry channelEntry, String presetID, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mChannelEntry = channelEntry;
        mID = presetID;
    }

    @Override
    protected Void doWork() {
        // Login state is checked when the work runs, not when the task is built, so a login change
        // in between decides the route.
        if (CenterSessionStore.isLoggedIn()) {
            CenterPtz.gotoPreset(mChannelEntry, mID, mControl);
        } else if (mQVRStationAPI != null) {
            mQVRStationAPI.gotoPTZPreset(mChannelEntry, mID, mControl);
        }
        return null;
    }

    @Override
    protected void onDone(Void v) {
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
