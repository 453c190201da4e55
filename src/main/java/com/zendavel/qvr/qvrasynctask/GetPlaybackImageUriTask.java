/*
 * Looks up a playback image URI for a GUID at a given timestamp in the background. It then returns
 * the URI to the snapshot callback with the caller's object, unless the task was cancelled.
 * setMethod chooses which API overload is used, so it must be called before the task runs.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qvrstreamtask.GetSnapshotImageUriTaskInterface;

public class GetPlaybackImageUriTask extends QVRAsyncTaskBase {
    protected String mGUID = "";
    protected long mTimestamp = 0;
    protected Object mObject = null;
    protected String mUri = "";
    protected GetSnapshotImageUriTaskInterface		mCallback	= null;
    protected int mMethod = 0;

    public GetPlaybackImageUriTask(
            String guid,
            long timestamp,
            Object object,
            QVRStationAPI qvrStationAPI,
            GetSnapshotImageUriTaskInterface callback ) {
        super(qvrStationAPI , callback);
        mGUID = guid;
        mTimestamp = timestamp;
        mObject = object;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... paramArrayOfParams) {
        try {
            if ( mQVRStationAPI != null ) {
                // Any value below 3, including the default 0 and negatives, uses the overload that
                // takes the method. A value of 3 or more uses the two-argument call.
                if (mMethod < 3) {
                    mUri = mQVRStationAPI.getPlaybackImageUri(mGUID, mTimestamp, mMethod);
                } else {
                    mUri = mQVRStationAPI.getPlaybackImageUri(mGUID, mTimestamp);
                }
            }
        } catch ( Exception e ) {

            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute( Void result ) {
        if ( mCallback != null && isCancelled() == false ) {
            // mObject is passed back unchanged with the timestamp. mUri is still empty if the API
            // was null or the lookup threw.
            mCallback.notifyGetSnapshotImageUri(mGUID, mTimestamp, mObject, mUri, mUri);
        }
        super.onPostExecute( result );
    }

    public void setMethod(int method) {
        mMethod = method;
    }
}
