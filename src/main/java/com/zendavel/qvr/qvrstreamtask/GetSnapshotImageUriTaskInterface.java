/*
 * Callback contract for snapshot image URI lookups, keyed by GUID, timestamp and a caller-supplied
 * object. The shown tasks report results through notifyGetSnapshotImageUri.
 */
package com.zendavel.qvr.qvrstreamtask;

import com.zendavel.qvr.qvrasynctask.QVRAsyncTaskBase;

public interface GetSnapshotImageUriTaskInterface extends QVRAsyncTaskBase.QVRAsyncTaskInterface
{
    void notifyGetSnapshotImageUri(String guid, long timestamp, Object object, String imageUri, String url);    
    void notifyGetSnapshotImageUriStart(String guid, long timestamp, Object object);
    void notifyGetSnapshotImageUriError(String guid, long timestamp, Object object);    
}
