/*
 * Sends one of three push-pairing requests to a QVR station in the background and, when the update
 * flag is set, copies the reply into the stored server record. The constructor fixes the server,
 * action and flag. doWork picks the request by action. onDone or onError then passes the task
 * itself to the callback, which reads getResult. The static helpers getPairStatus and getPairID
 * scan the task's current result for the device-list entry whose identify_key matches the server's
 * unique ID.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DoPushNotificationTask extends QVRRequest<Map<String, Object>> {
    /**
     * These are the values for mAction; doWork returns null for any other value without calling
     * the server.
     */
    public final static int ACTION_GET_PAIR_STATUS = 0;
    public final static int ACTION_REMOVE_PAIR = 1;
    public final static int ACTION_UPDATE_PAIR_STATUS = 2;

    /** Max time to wait for an FCM token before deferring a pair request. */
    private static final long TOKEN_WAIT_MS = 10_000;

    private final QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private final QVRRequestCallback mCallback;
    private final QVRStationAPI mQVRStationAPI;
    /**
     * Starts as an empty map and is only ever replaced by a non-null map, so getResult and the
     * static helpers never see null.
     */
    private Map<String, Object> mResult = new HashMap<>();
    private final QCL_Server mServer;
    private final int mAction;
    /**
     * When false, the server is still called and its map returned, but the record is not saved,
     * except on the token-deferral path, which saves regardless.
     */
    private final boolean mUpdate;

    public DoPushNotificationTask(QCL_Server mServer, QVRRequestCallback callback, int action, boolean update) {
        this.mCallback = callback;
        this.mServer = mServer;
        this.mAction = action;
        this.mUpdate = update;
        this.mQVRStationAPI = new QVRStationAPI(mQVRServiceManager.getContext(), mServer);
    }

    public Map<String, Object> getResult() {
        return mResult;
    }

    public int getAction() {
        return mAction;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    @Override
    protected Map<String, Object> doWork() {
        // A missing server ends the task with a null result, which onDone ignores, so getResult
        // keeps its earlier map.
        if (mQVRStationAPI == null || mServer == null) {
            return null;
        }

        switch (mAction) {
            case ACTION_GET_PAIR_STATUS:
                Map<String, Object> pairStatus = mQVRStationAPI.getPairStatusFromServer(mServer, mControl);
                if (mUpdate && pairStatus != null && pairStatus.size() > 0) {
                    // mResult must hold the new map before the two helper calls below, because
                    // they read the device list through getResult rather than from pairStatus.
                    mResult = pairStatus;
                    mServer.setPairStatus(getPairStatus(this));
                    mServer.setPairID(getPairID(this));
                    mServer.setNeedToUpdatePairAtNextLogin(false);
                    mQVRServiceManager.getServerController().updateServerPairInfo(mServer.getUniqueID(), mServer);
                }
                return pairStatus;

            case ACTION_REMOVE_PAIR:
                Map<String, Object> condition = mQVRStationAPI.removePairStatusFromServer(mServer, mControl);
                if (mUpdate && condition != null && condition.size() > 0) {
                    mServer.setPairStatus(0);
                    mServer.setPairID("");
                    mServer.setNeedToUpdatePairAtNextLogin(false);
                    mQVRServiceManager.getServerController().updateServerPairInfo(mServer.getUniqueID(), mServer);
                }
                return condition;

            case ACTION_UPDATE_PAIR_STATUS:
                // Wait up to TOKEN_WAIT_MS for the FCM token before registering with the QVR server.
                String pushToken = QVRProFCMListenerService.blockingToken(
                        mQVRServiceManager.getContext(), TOKEN_WAIT_MS);
                // The token wait runs inside doWork, so this branch can hold the task for up to
                // ten seconds before any server request.
                if (pushToken.isEmpty()) {
                    // No token yet: defer the update to the next login.
                    mServer.setNeedToUpdatePairAtNextLogin(true);
                    mQVRServiceManager.getServerController().updateServerPairInfo(mServer.getUniqueID(), mServer);
                    DebugLog.log("[Pair] update_device_list deferred: no FCM token yet for " + mServer.getUniqueID());
                    // The callback still fires, with no new result; the deferral shows only in the
                    // record's need-to-update flag.
                    return null;
                }
                Map<String, Object> updateStatus = mQVRStationAPI.updatePairStatusFromServer(mServer, mControl);
                if (mUpdate && updateStatus != null && updateStatus.size() > 0) {
                    // A missing or non-string pair_id keeps the stored ID, and a non-boolean
                    // success keeps the retry flag, but the record is saved either way.
                    if (updateStatus.get("pair_id") instanceof String) {
                        mServer.setPairID((String) updateStatus.get("pair_id"));
                    }
                    if (updateStatus.get("success") instanceof Boolean) {
                        // Retry at next login only when the server reported failure.
                        mServer.setNeedToUpdatePairAtNextLogin(!(Boolean) updateStatus.get("success"));
                    }
                    mQVRServiceManager.getServerController().updateServerPairInfo(mServer.getUniqueID(), mServer);
                }
                return updateStatus;

            default:
                break;
        }
        return null;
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
    protected void onError(Exception error) {
        // Errors reach the same callback as successes; mResult is left as the empty map or
        // whatever doWork had already stored.
        super.onError(error);
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    /**
     * Returns the pair_id of the first entry whose identify_key equals the server's unique ID and
     * whose pair_id is a string. It returns the empty string for a blank ID, a missing list or no
     * match, and after printing any exception.
     */
    public static String getPairID(DoPushNotificationTask task) {
        String uuid;
        Map<String, Object> result;
        String pairID = "";
        try {
            uuid = task.mServer.getUniqueID();
            if (uuid == null || uuid.isEmpty()) {
                return pairID;
            }
            result = task.getResult();
            if (result.get("list") instanceof ArrayList) {
                ArrayList<Map<String, Object>> deviceList = (ArrayList<Map<String, Object>>) result.get("list");
                for (Map<String, Object> info : deviceList) {
                    if (info.get("identify_key") instanceof String) {
                        if (((String) info.get("identify_key")).equals(uuid)) {
                            if (info.get("pair_id") instanceof String) {
                                pairID = (String) info.get("pair_id");
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pairID;
    }

    /**
     * Example: for a matching entry, enabled 1 gives 1 and enabled 0 gives 2. It returns 0 for no
     * server, a blank ID, no match or an exception. A match whose enabled value is not an Integer
     * is skipped and the scan goes on.
     */
    public static int getPairStatus(DoPushNotificationTask task) {
        int status = 0;
        String uuid;
        Map<String, Object> result;
        try {
            if (task.mServer == null) {
                return status;
            }
            uuid = task.mServer.getUniqueID();
            if (uuid == null || uuid.isEmpty()) {
                return status;
            }
            result = task.getResult();
            if (result.get("list") instanceof ArrayList) {
                ArrayList<Map<String, Object>> deviceList = (ArrayList<Map<String, Object>>) result.get("list");
                for (Map<String, Object> info : deviceList) {
                    if (info.get("identify_key") instanceof String) {
                        if (((String) info.get("identify_key")).equals(uuid)) {
                            if (!(info.get("enabled") instanceof Integer)) {
                                continue;
                            }
                            status = (int) info.get("enabled") == 1 ? 1 : 2;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
}
