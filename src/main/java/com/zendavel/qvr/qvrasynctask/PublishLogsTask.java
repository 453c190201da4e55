/*
 * Submits one log event, with its ID, time, resource ID and string arguments, through
 * QVRStationAPI.PublishLogs, and also passes the inherited mControl. Nothing is returned, and the
 * callback only hears completion, on success and on error alike. Without an API object the task
 * simply completes.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.ArrayList;

public class PublishLogsTask extends QVRRequest<Void> {
    private final QVRStationAPI mQVRStationAPI;
    /**
     * Named event IDs. Nothing in this class reads them, since the task forwards whatever eventID
     * its constructor receives.
     */
    public static final long PUBLISH_EVENT_EXPORT = 0x40030001L;
    public static final long PUBLISH_EVENT_SNAPSHOT = 0x40030002L;
    public static final long PUBLISH_EVENT_ENTER_EMAP = 0x40030003L;
    public static final long PUBLISH_EVENT_ENTER_VIEW = 0x40030004L;
    public static final long PUBLISH_EVENT_ENTER_LIVE = 0x40030005L;
    public static final long PUBLISH_EVENT_ENTER_PLAYBACK = 0x40030006L;
    private final QVRRequestCallback mCallback;
    private final long mEventID;
    private final long mEventTime;
    private final String mResourceID;
    private final ArrayList<String> mArrayListArgs;

    public PublishLogsTask(long eventID, long eventTime, String resourceID, ArrayList<String> arrayListArgs, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mEventID = eventID;
        mEventTime = eventTime;
        // Null inputs are replaced here with an empty string and an empty list, so PublishLogs
        // always receives non-null resource and argument values.
        mResourceID = resourceID != null ? resourceID : "";
        mArrayListArgs = arrayListArgs != null ? arrayListArgs : new ArrayList<String>();
    }

    @Override
    protected Void doWork() {
        if (mQVRStationAPI != null) {
            mQVRStationAPI.PublishLogs(mEventID, mEventTime, mResourceID, mArrayListArgs, mControl);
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
