/*
 * Background request that sends one pan-tilt-zoom command, with an optional argument, for a
 * channel. It goes through the center PTZ API when a center session is logged in, and otherwise
 * through the station API. It returns no data: the callback only learns that the request finished,
 * whether it succeeded or failed.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterPtz;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

public class DoPTZActionTask extends QVRRequest<Void> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final QVRChannelEntry mChannelEntry;
    private final String mCommand;
    private final String mArgument;

    /**
     * Shorter form for commands without an argument. It passes "" as the argument rather than
     * null.
     */
    public DoPTZActionTask(QVRChannelEntry channelEntry, String command, QVRStationAPI api, QVRRequestCallback callback) {
        this(channelEntry, command, "", api, callback);
    }

    public DoPTZActionTask(QVRChannelEntry channelEntry, String command, String argument, QVRStationAPI api, QVRRequestCallback callback) {
        mQVRStationAPI = api;
        mCallback = callback;
        mChannelEntry = channelEntry;
        mCommand = command;
        mArgument = argument;
    }

    @Override
    protected Void doWork() {
        // The center session takes precedence. Both branches pass mControl, which is inherited
        // from QVRRequest, together with the channel, command and argument.
        if (CenterSessionStore.isLoggedIn()) {
            CenterPtz.doAction(mChannelEntry, mCommand, mArgument, mControl);
            return null;
        } else if (mQVRStationAPI == null) {
            return null;
        }
        mQVRStationAPI.doPTZAction(mChannelEntry, mCommand, mArgument, mControl);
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
