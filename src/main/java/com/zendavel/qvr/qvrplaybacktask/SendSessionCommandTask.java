/*
 * Sends one command with a parameter to an open playback session and records the integer result.
 * Null session, command and param become "" both in the constructor and in the static sendSync,
 * which other code can call directly. In center mode the command goes to the node that
 * GetPlaybackSessionTask registered for the session, and a successful "close" removes that
 * registration; otherwise the station API sends it. onDone stores a non-null result and onError
 * also notifies the callback.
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
import com.zendavel.qvr.common.QVRStationAPI;

/**
 * Sends a playback session command and reports completion through a
 * task-level callback.
 */
public class SendSessionCommandTask extends QVRRequest<Integer>
{
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    private final String mSession;
    private final String mCommand;
    private final String mParam;

    /**
     * Starts at -1, the same value sendSync gives when it cannot send, so getTaskResult reads -1
     * until a non-null result arrives.
     */
    private int mResult = -1;

    public SendSessionCommandTask(String session, String command, String param,
            QVRStationAPI qVRStationAPI, QVRRequestCallback callback)
    {
        mQVRStationAPI = qVRStationAPI;
        mCallback = callback;
        mSession = session == null ? "" : session;
        mCommand = command == null ? "" : command;
        mParam = param == null ? "" : param;
    }

    @Override
    protected Integer doWork()
    {
        return sendSync(mSession, mCommand, mParam, mQVRStationAPI, mControl);
    }

    /**
     * Issue one playback command, without retry. Returns -1 when it
     * could not be sent.
     */
    public static int sendSync(String sessionId, String command, String param,
            QVRStationAPI qVRStationAPI, QtsHttpCancelController control)
    {
        // Repeated here because direct callers of sendSync bypass the constructor's normalisation.
        if (sessionId == null) sessionId = "";
        if (command == null) command = "";
        if (param == null) param = "";
        if (CenterSessionStore.isLoggedIn())
            return sendCenter(sessionId, command, param, control);
        // Outside center mode a missing station API counts as not sent.
        if (qVRStationAPI == null)
            return -1;
        return qVRStationAPI.sendPlaybackCommand(sessionId, command, param, control);
    }

    /** Center: route the command to the session's registered owner. */
    private static int sendCenter(String sessionId, String command, String param,
            QtsHttpCancelController control)
    {
        CenterAutonomy node = CenterPlaybackSessions.find(sessionId);
        if (node == null) return -1; // unknown owner → treat as unavailable
        CenterCgi.Result result = CenterCgi.get(node, "/apis/qplay.cgi",
                CenterStreamUrls.playbackCommandQuery(sessionId, command, param), control);
        // The session is unregistered only after an HTTP-OK close, matched case-insensitively, so
        // a failed close keeps the owner mapping and a later close can still be routed.
        if (result != null && result.isHttpOk() && "close".equalsIgnoreCase(command))
            CenterPlaybackSessions.unregister(sessionId);
        // On an HTTP-OK reply the result's code field is returned; a null or non-OK result gives
        // -1.
        return (result != null && result.isHttpOk()) ? result.code : -1;
    }

    @Override
    protected void onDone(Integer result)
    {
        // A null result leaves mResult at -1.
        if (result != null) mResult = result;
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

    public String getCommand()
    {
        return mCommand;
    }

    public int getTaskResult()
    {
        return mResult;
    }
}
