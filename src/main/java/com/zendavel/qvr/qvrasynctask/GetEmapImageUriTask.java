/*
 * Looks up an image URI for one GUID and hash through QVRStationAPI, then reports it through
 * GetEmapImageUriTaskInterface. doWork returns null when no API object was supplied, and onDone
 * then keeps the empty default, so the listener receives an empty string rather than null. The
 * success path and the error path both send the GUID with the URI first and then signal
 * completion, in that order.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

public class GetEmapImageUriTask extends QVRRequest<String> {
    private final QVRStationAPI mQVRStationAPI;
    private final GetEmapImageUriTaskInterface mCallback;
    private final String mGUID;
    private final String mHash;
    /**
     * Starts empty so that onError, which never assigns it, still reports "" for the GUID.
     */
    private String mUri = "";

    public GetEmapImageUriTask(String GUID, String Hash, QVRStationAPI qvrStationAPI, GetEmapImageUriTaskInterface callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mGUID = GUID;
        mHash = Hash;
    }

    @Override
    protected String doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }
        return mQVRStationAPI.getEmapImageUri(mGUID, mHash);
    }

    @Override
    protected void onDone(String s) {
        if (s != null) {
            mUri = s;
        }

        if (mCallback != null) {
            mCallback.notifyGetEmapImageUri(mGUID, mUri);
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            mCallback.notifyGetEmapImageUri(mGUID, mUri);
            mCallback.notifyTaskComplete(this);
        }
    }

    public interface GetEmapImageUriTaskInterface extends QVRRequestCallback {
        void notifyGetEmapImageUri(String GUID, String URI);
    }
}
