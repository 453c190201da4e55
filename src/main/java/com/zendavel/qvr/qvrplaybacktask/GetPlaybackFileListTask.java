/*
 * Fetches the list of recorded playback files for one camera guid over a start/end time range in
 * seconds. When a center session is logged in, each owner candidate is queried through qplay.cgi
 * and the JSON "list" array is turned into file entries; otherwise the call is handed to the
 * station API with the request's cancel control. onDone keeps a non-null result in
 * mPlaybackFileList and notifies the callback, and onError notifies it too. Callers then read
 * getPlaybackFileList or getFileCount, which see an empty list if no result ever arrived.
 */
package com.zendavel.qvr.qvrplaybacktask;

import com.zendavel.qdk.util.JsonParser;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterCgi;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRPlaybackFileEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetPlaybackFileListTask extends QVRRequest<ArrayList<QVRPlaybackFileEntry>>
{
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    private final String mGuid;
    private final int  mRecordingy_type;
    private final int  mData_type;
    private final long mStartTimeSeconds;
    private final long mEndTimeSeconds;

    /**
     * Starts as an empty list so getFileCount and getPlaybackFileList work before any result and
     * after a null result.
     */
    private ArrayList<QVRPlaybackFileEntry> mPlaybackFileList = new ArrayList<QVRPlaybackFileEntry>();

    public GetPlaybackFileListTask(String guid, int recordingy_type, int data_type, long startTimeSeconds, long endTimeSeconds, QVRStationAPI qVRStationAPI, QVRRequestCallback callback)
    {
        mQVRStationAPI = qVRStationAPI;
        mCallback = callback;
        mGuid = guid;
        mRecordingy_type = recordingy_type;
        mData_type = data_type;
        mStartTimeSeconds = startTimeSeconds;
        mEndTimeSeconds = endTimeSeconds;
    }

    @Override
    protected ArrayList<QVRPlaybackFileEntry> doWork()
    {
        // Center login is checked first, so the station API is consulted only outside center mode
        // and may be null there.
        if (CenterSessionStore.isLoggedIn()) return doCenterWork();
        if (mQVRStationAPI == null)
            return null;

        return mQVRStationAPI.getPlaybackFileList(mGuid, mRecordingy_type, mData_type, mStartTimeSeconds, mEndTimeSeconds, mControl);
    }

    /** Center playback-file search: asks each owner candidate in turn and
     *  returns the first non-empty list; otherwise the first candidate's
     *  result (which may be empty or null). */
    private ArrayList<QVRPlaybackFileEntry> doCenterWork()
    {
        List<CenterAutonomy> owners = CenterTopology.resolveOwnerCandidates(mGuid, mStartTimeSeconds);
        // With no candidates the result is null, which onDone ignores, so the task reports an
        // empty list.
        if (owners.isEmpty()) return null;
        ArrayList<QVRPlaybackFileEntry> fallback = null;
        // First non-empty result wins.
        for (CenterAutonomy owner : owners) {
            ArrayList<QVRPlaybackFileEntry> list = searchOn(owner);
            if (list != null && !list.isEmpty()) return list;
            // Only a null fallback is replaced, so it ends up holding the first non-null (empty)
            // list. Example: A gives null, B an empty list, C an empty list, so B's list is
            // returned; if C had two entries, C's list would be returned instead.
            if (fallback == null) fallback = list;
        }
        return fallback;
    }

    /** One file-search call on {@code node}; null on transport failure. */
    private ArrayList<QVRPlaybackFileEntry> searchOn(CenterAutonomy node)
    {
        CenterCgi.Result result = CenterCgi.get(node, "/apis/qplay.cgi",
                CenterStreamUrls.playbackSearchFileQuery(mGuid, mRecordingy_type, mData_type, mStartTimeSeconds, mEndTimeSeconds), mControl);
        // Null here means no usable HTTP answer, which the caller keeps apart from an empty list
        // meaning no files.
        if (result == null || !result.isHttpOk() || result.body == null) return null;
        // The list is created before parsing, so a parse exception still returns the entries added
        // so far (possibly none) instead of null.
        ArrayList<QVRPlaybackFileEntry> list = new ArrayList<QVRPlaybackFileEntry>();
        try {
            JsonParser json = new JsonParser(result.body);
            // Entries are read only when the "return" tag is exactly "0" and a "list" array
            // exists; any other reply yields an empty list.
            if ("0".equals(json.getTagValue("return")) && json.getJsonArray("list") != null) {
                JSONArray array = json.getJsonArray("list");
                for (int i = 0; i < array.length(); i++) {
                    QVRPlaybackFileEntry fileEntry = new QVRPlaybackFileEntry();
                    // Each JSON object is flattened into a map that becomes the entry's file
                    // prototype.
                    fileEntry.setFilePrototype(CommonFunctions.jsonToMap(array.getJSONObject(i)));
                    list.add(fileEntry);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return list;
    }

    @Override
    protected void onDone(ArrayList<QVRPlaybackFileEntry> result)
    {
        // A null result leaves the previous list in place rather than clearing it.
        if (result != null)  mPlaybackFileList = result;
        if (mCallback != null)
        {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception error)
    {
        // The callback fires on the error path as well, so a listener cannot tell success from
        // failure by the notification alone and must inspect the list.
        super.onError(error);
        if (mCallback != null) mCallback.notifyTaskComplete(this);
    }

    public String getGuid()
    {
        return mGuid;
    }
    public int getRecordingy_type()
    {
        return mRecordingy_type;
    }
    public boolean isAlarmOnly()
    {
        return mRecordingy_type == 1;
    }
    public int getData_type()
    {
        return mData_type;
    }
    public long getStartTimeSeconds()
    {
        return mStartTimeSeconds;
    }
    public long getEndTimeSeconds()
    {
        return mEndTimeSeconds;
    }

    public int getFileCount()
    {
        return mPlaybackFileList.size();
    }
    public ArrayList<QVRPlaybackFileEntry> getPlaybackFileList()
    {
        // Returns the task's own list object, so changes made by the caller are seen through
        // getFileCount.
        return mPlaybackFileList;
    }
}
