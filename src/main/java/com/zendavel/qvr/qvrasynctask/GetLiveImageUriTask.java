/*
 * Looks up a live image URI for one GUID in doInBackground and stores it in mUri. onPostExecute
 * then passes it to the snapshot callback unless the task was cancelled.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qvrstreamtask.GetSnapshotImageUriTaskInterface;

public class GetLiveImageUriTask extends QVRAsyncTaskBase {

    protected String					mGUID = "";
    protected String					mUri = "";
    protected GetSnapshotImageUriTaskInterface	mCallback = null;

    public GetLiveImageUriTask(
        String guid, 
        QVRStationAPI qvrStationAPI, 
        GetSnapshotImageUriTaskInterface callback ) {
        super(qvrStationAPI , callback);

        mGUID = guid;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... paramArrayOfParams) {
        try {
            if ( mQVRStationAPI != null ) {
                // If the API is null or this call throws, mUri stays empty and the callback still
                // receives that empty string.
                mUri = mQVRStationAPI.getLiveImageUri( mGUID );
            }
        } catch ( Exception e ) {

            e.printStackTrace();
        }

        return null;
    }    

    @Override
    protected void onPostExecute( Void result ) {
        if ( mCallback != null && isCancelled() == false ) {
            // A live image has no timestamp or caller object, so 0 and null fill those slots, and
            // the one URI fills both imageUri and url.
            mCallback.notifyGetSnapshotImageUri(mGUID, 0, null, mUri, mUri);
        }
        super.onPostExecute( result );
    }

}
