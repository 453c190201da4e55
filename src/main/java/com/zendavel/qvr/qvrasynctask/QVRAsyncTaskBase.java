/*
 * A base AsyncTask that holds a station API and a completion callback. It notifies the callback
 * after a normal finish. When the task is cancelled, it marks the shared cancel controller, so
 * requests that were given mControl can see the cancel.
 */
package com.zendavel.qvr.qvrasynctask;

import android.os.AsyncTask;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.common.QVRStationAPI;

public abstract class QVRAsyncTaskBase extends AsyncTask<Void, Void, Void> {

    /**
     * Task's Interface, that will be called once the task completes
     */
    public interface QVRAsyncTaskInterface {
        void notifyTaskComplete(QVRAsyncTaskBase task);
    }

    protected QVRAsyncTaskInterface mCallback = null;
    protected QVRStationAPI mQVRStationAPI = null;
    protected QtsHttpCancelController mControl = new QtsHttpCancelController();

    /**
     * The constructor
     *
     * @param qvrStationAPI
     * @param callback
     */
    public QVRAsyncTaskBase(QVRStationAPI qvrStationAPI, QVRAsyncTaskInterface callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
        try {
            // Skipped for cancelled tasks. An exception thrown by the callback is printed and not
            // passed on.
            if (mCallback != null && !this.isCancelled()) {
                mCallback.notifyTaskComplete(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both cancel overloads mark the controller, whichever one the platform calls. With the
     * default AsyncTask code, this one also reaches the no-argument version, so setCancel can run
     * twice.
     */
    @Override
    protected void onCancelled(Void result) {
        if (mControl != null)
            mControl.setCancel();
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        if (mControl != null)
            mControl.setCancel();
        super.onCancelled();
    }
}
