/*
 * Background request that asks for a smart search to be created, from a request string, on either
 * the center service or a station. The choice is made at run time: if a center session is logged
 * in, the center API is used; otherwise the station API is used. The reply map is kept for
 * getResult after the callback is told the request is done.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSmartSearchApi;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class CreateSmartSearchResultTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final String mCenterAutonomyId;
    private final QVRRequestCallback mCallback;
    private final String mRequest;
    private Map<String, Object> mResult = new HashMap<>();

    private CreateSmartSearchResultTask(QVRStationAPI api, String centerAutonomyId, QVRRequestCallback callback, String request) {
        mQVRStationAPI = api;
        mCenterAutonomyId = centerAutonomyId;
        mCallback = callback;
        mRequest = request;
    }

    /**
     * Public form for the station path. It passes a null center autonomy id, which the center path
     * then receives if a center session is logged in at run time.
     */
    public CreateSmartSearchResultTask(QVRStationAPI api, QVRRequestCallback callback, String request) {
        this(api, null, callback, request);
    }

    /**
     * Factory for the center path. It has no station API, so if no center session is logged in
     * when the request runs, doWork returns null.
     */
    public static CreateSmartSearchResultTask onCenterSub(String centerAutonomyId, QVRRequestCallback callback, String request) {
        return new CreateSmartSearchResultTask(null, centerAutonomyId, callback, request);
    }

    @Override
    protected Map<String, Object> doWork() {
        // The center login check comes first, so a logged-in center session wins even when a
        // station API was given.
        if (CenterSessionStore.isLoggedIn()) {
            if (mRequest != null) {
                return CenterSmartSearchApi.createTask(mCenterAutonomyId, mRequest);
            } else {
                return null;
            }
        } else if (mQVRStationAPI == null) {
            return null;
        }
        // Unlike the center branch, this branch passes mRequest on even when it is null.
        return mQVRStationAPI.CreateSmartSearch(mRequest);
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (result != null) {
            mResult = result;
        }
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

    /**
     * Returns an empty map until a non-null reply has arrived in onDone.
     */
    public Map<String, Object> getResult() {
        return mResult;
    }
}
