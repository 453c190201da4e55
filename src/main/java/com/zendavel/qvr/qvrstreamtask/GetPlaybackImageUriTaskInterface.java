/*
 * Callback contract for a task with two outcomes: a success callback carrying two SDP strings, or
 * an error callback carrying a code.
 */
package com.zendavel.qvr.qvrstreamtask;

import com.zendavel.qvr.qvrasynctask.QVRAsyncTaskBase;

public interface GetPlaybackImageUriTaskInterface extends QVRAsyncTaskBase.QVRAsyncTaskInterface {
    /**
     * The audio SDP comes last, after the timestamp and object, not next to the video SDP.
     */
    void notifyGetPlaybackImageUri(String videoSdp , long timstamp,Object object , String audioSdp);
    void notifyGetPlaybackImageUriError(String errorcode , long timstamp,Object object);
}
