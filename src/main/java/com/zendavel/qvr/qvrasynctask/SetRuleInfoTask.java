/*
 * Sends one rule change to the station, made up of a GUID, an index, an item number and an enable
 * flag, and records whether it succeeded. doWork makes the call, onDone stores the outcome, and
 * the callback is told only that the task has finished.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

public class SetRuleInfoTask extends QVRRequest<Boolean> {

    /**
     * Defaults to false, so getResult reports failure after an error, before completion or when
     * there is no API.
     */
    private boolean mResult = false;
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mGUID;
    private final int mIndex;
    private final int mItem;
    private final boolean mEnable;

    public SetRuleInfoTask(QVRStationAPI QVRStationAPI, String GUID, int index, int item, boolean enable, QVRRequestCallback callback) {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mGUID = GUID;
        mIndex = index;
        mItem = item;
        mEnable = enable;
    }

    @Override
    protected Boolean doWork() {
        // A missing API counts as a plain failure, not an error, so onDone runs with false.
        if (mQVRStationAPI == null)
            return false;
        else
            return mQVRStationAPI.setRuleInfo(mGUID, mIndex, mItem, mEnable);
    }

    @Override
    protected void onDone(Boolean result) {
        // Checking for null keeps a null Boolean from being unboxed into the primitive field,
        // which would throw a NullPointerException.
        if (result != null)
            mResult = result;
        if(mCallback != null){
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if(mCallback != null){
            mCallback.notifyTaskComplete(this);
        }
    }

    public boolean getResult(){
        return mResult;
    }
}
