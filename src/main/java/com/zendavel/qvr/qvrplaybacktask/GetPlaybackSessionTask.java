/*
 * Opens a playback session for one camera at a start time and yields its session id. The instance
 * task wraps the static openSync, which other code can call directly with its own cancel
 * controller. In center mode openCenter tries play_open on each owner candidate through openOn and
 * registers the opened id with CenterPlaybackSessions, so later session commands can be routed
 * back to the node that owns the session. Outside center mode the station API is called with up to
 * three attempts. onDone stores a non-null id and notifies the callback; onError also notifies.
 */
package com.zendavel.qvr.qvrplaybacktask;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterCgi;
import com.zendavel.qvr.center.CenterPlaybackSessions;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.List;

public class GetPlaybackSessionTask extends QVRRequest<String>
{
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    private final String mGuid;
    private final int mRecordingy_type;
    private final int mData_type;
    private final int mStream;
    private final long mStartTimeSeconds;
    private final int mGopMode;
    private final int mDirection;

    /**
     * Empty by default, so getPlaybackSessionId gives "" when no id arrived or the result was
     * null.
     */
    private String mPlaybackSessionId = "";

    public GetPlaybackSessionTask(String guid, int recordingy_type, int data_type, int stream,
                                   long startTimeSeconds, int direction,
                                   QVRStationAPI qVRStationAPI, QVRRequestCallback callback)
    {
        // gopMode 0 means no explicit GOP mode, so this constructor gives the plain open path when
        // no end time is given.
        this(guid, recordingy_type, data_type, stream, startTimeSeconds,
            0, direction, qVRStationAPI, callback);
    }

    public GetPlaybackSessionTask(String guid, int recordingy_type, int data_type, int stream,
                                   long startTimeSeconds,
                                   int gopMode, int direction,
                                   QVRStationAPI qVRStationAPI, QVRRequestCallback callback)
    {
        mQVRStationAPI = qVRStationAPI;
        mCallback = callback;
        mGuid = guid;
        mStream = stream;
        mRecordingy_type = recordingy_type;
        mData_type = data_type;
        mStartTimeSeconds = startTimeSeconds;
        mGopMode = gopMode;
        mDirection = direction;
    }

    @Override
    protected String doWork() throws Exception
    {
        // The end time is fixed at 0, so outside center mode the shorter getPlaybackSession
        // overload is used unless gopMode is above 0.
        return openSync(mGuid, mRecordingy_type, mData_type, mStream, mStartTimeSeconds,
            0L /* no end time */, mGopMode, mDirection,
            mQVRStationAPI, mControl);
    }

    /**
     * Shared play-open core. Makes up to 3 attempts while the returned
     * session id is still empty and the caller has not cancelled. Does not
     * touch the request lifecycle (no result field, no callback); exceptions
     * are passed on to the caller.
     */
    public static String openSync(String guid, int recordingy_type, int data_type, int stream,
            long startTimeSeconds, long endTimeSeconds, int gopMode, int direction,
            QVRStationAPI qVRStationAPI, QtsHttpCancelController cancelController) throws Exception
    {
        if (CenterSessionStore.isLoggedIn())
            return openCenter(guid, recordingy_type, data_type, startTimeSeconds,
                    endTimeSeconds, gopMode, direction, cancelController);
        // Null, rather than "", is returned here, and onDone ignores it, leaving the id empty.
        if (qVRStationAPI == null)
            return null;
        String playbackSessionId = "";
        int iCounter = 0;

        // Loops until a non-empty id, stopping after 3 attempts or once cancelled; cancellation is
        // checked before each attempt, so cancelController must not be null. Example: three empty
        // replies give "" after three calls.
        while (playbackSessionId.length() == 0) {
            if (iCounter >= 3) break;
            if (cancelController.isCancelled()) break;
            iCounter++;

            // Either value forces the longer overload carrying gop mode and end time. Example:
            // gopMode 0 with end 1000 takes this branch; gopMode 0 with end 0 takes the shorter
            // one.
            if (gopMode > 0 || endTimeSeconds > 0) {
                // Explicit GOP mode or period end.
                playbackSessionId = qVRStationAPI.getPlaybackSession(guid, recordingy_type, data_type,
                    stream, startTimeSeconds, gopMode, direction, endTimeSeconds, cancelController);
            } else {
                playbackSessionId = qVRStationAPI.getPlaybackSession(guid, recordingy_type, data_type,
                    stream, startTimeSeconds, direction, cancelController);
            }

            // A 1 ms pause separates an empty reply from the next attempt.
            if (playbackSessionId.length() == 0)
                Thread.sleep(1);
        }
        return playbackSessionId;
    }

    /** Center: tries play_open on each owner candidate in turn and registers
     *  the session with the node that opened it. Does not touch the request
     *  lifecycle (no result field, no callback). */
    private static String openCenter(String guid, int recordingy_type, int data_type,
            long startTimeSeconds, long endTimeSeconds, int gopMode, int direction,
            QtsHttpCancelController control) throws Exception
    {
        List<CenterAutonomy> owners = CenterTopology.resolveOwnerCandidates(guid, startTimeSeconds);
        // No candidates gives null, while candidates that all fail give "".
        if (owners.isEmpty()) return null;

        String playbackSessionId = "";
        CenterAutonomy used = null;
        for (CenterAutonomy owner : owners) {
            playbackSessionId = openOn(owner, guid, recordingy_type, data_type,
                    startTimeSeconds, endTimeSeconds, gopMode, direction, control);
            // The first node that returns a non-empty id wins; cancellation is checked only after
            // a failed candidate, before moving to the next.
            if (!playbackSessionId.isEmpty()) { used = owner; break; }
            if (control.isCancelled()) break;
        }
        // Registration happens only on success; without it SendSessionCommandTask.sendCenter finds
        // no owner and returns -1 for this session.
        if (used != null) CenterPlaybackSessions.register(playbackSessionId, used);
        return playbackSessionId;
    }

    /** Build and run one play_open at {@code node} with up to 3 attempts. */
    private static String openOn(CenterAutonomy node, String guid, int recordingy_type, int data_type,
            long startTimeSeconds, long endTimeSeconds, int gopMode, int direction,
            QtsHttpCancelController control) throws Exception
    {
        // The play value comes from data_type: 100 or more gives 3, e.g. 100 gives 3 and 0 gives
        // 1.
        int play = data_type >= 100 ? 3 : 1;
        String query = CenterStreamUrls.playbackOpenQuery(guid, recordingy_type, play,
                startTimeSeconds, gopMode, direction, endTimeSeconds);
        String playbackSessionId = "";
        int iCounter = 0;
        while (playbackSessionId.length() == 0) {
            if (iCounter >= 3) break;
            if (control.isCancelled()) break;
            iCounter++;
            CenterCgi.Result result = CenterCgi.request(node, "/apis/qplay.cgi", query, null, control, 60000);
            // Transport or HTTP failure ends the attempts at once, so retries only follow an OK
            // reply whose session id line is blank.
            if (result == null || !result.isHttpOk() || result.body == null) break;
            // The body is read as lines: the first must be "0" and the second is the id. Example:
            // "0\nabc\n" yields "abc"; "1\nabc" or a single line "0" breaks with "".
            String[] responseArray = result.body.trim().split("\n");
            if (responseArray.length <= 1 || !responseArray[0].trim().equals("0")) break;
            playbackSessionId = responseArray[1].trim();
            if (playbackSessionId.length() == 0)
                Thread.sleep(1);
        }
        return playbackSessionId;
    }

    @Override
    protected void onDone(String result)
    {
        // A null result keeps the empty default id.
        if (result != null)  mPlaybackSessionId = result;
        if (mCallback != null)
        {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception error)
    {
        super.onError(error);
        if (mCallback != null) mCallback.notifyTaskComplete(this);
    }

    public String getPlaybackSessionId()
    {
        return mPlaybackSessionId;
    }

    public int getGopMode()
    {
        return mGopMode;
    }

    public QVRStationAPI getStationAPI()
    {
        return mQVRStationAPI;
    }
}
