/*
 * Loads one face profile and its detection history through QVRServiceManager and shows them in the
 * views. `doRefresh` resets the history fields and starts two queries. The queries are scoped to
 * the target server and subject when a server ID is set, and use the plain calls otherwise. Each
 * result comes back through `notifyTaskComplete`, which keeps it only if the task's profile ID
 * matches the current one. It stores the map and calls `onLoadData`, which redraws from both maps,
 * so whichever result arrives last completes the screen. A refresh runs on init, on resume, on
 * swipe, and when a returned result carries a new "faceProfileID".
 */
package com.zendavel.qvr.faceprofile;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileActivitiesTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.SnapshotURLCallback;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Display the detail information of a FaceProfile, including name, group, subject profile ID,
 * description, profile picture, created time, detected times and first/last detected time.
 * User can edit the FaceProfile in FaceProfileEditActivity by tapping on "Edit" action bar icon.
 */
public class FaceProfileDetailFragment extends QBU_BaseFragment implements QVRRequestCallback {

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected String mFaceProfileID = "";
    /**
     * Profile map from the query; `onLoadData` reads "name", "key", "group" (a map with "name"),
     * "description", "create_time", "faces" and "profile_id".
     */
    protected Map<String, Object> mFaceProfile = new HashMap<>();
    /**
     * Activity map from the query; it is expected to hold an "info" map with a "tasks" list and an
     * integer "count".
     */
    protected Map<String, Object> mFaceProfileActivitiesInfo = new HashMap<>();
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    private String mTargetServerId = "";
    private String mTargetSubject = "";

    private boolean hasTarget() {
        // A null or empty server ID selects the plain query overloads in `doRefresh`.
        return mTargetServerId != null && !mTargetServerId.isEmpty();
    }

    protected ImageView mIVProfile;
    protected TextView mTvName;
    protected TextView mTvGroup;
    protected TextView mTvProfile;
    protected TextView mTvDescription;
    protected TextView mTvHistory;
    protected TextView mTvCreatedTime;
    protected TextView mTvFirstDetected;
    protected TextView mTvLastDetected;

    @Override
    protected boolean init(ViewGroup v) {
        try {
            // If the host is not FaceProfileDetailActivity, the ID stays "", and only tasks
            // reporting "" are accepted in `notifyTaskComplete`.
            mFaceProfileID = (getActivity() instanceof FaceProfileDetailActivity) ? ((FaceProfileDetailActivity) getActivity()).getFaceProfileID() : "";
            // Capture the optional target server and subject from the hosting activity
            if (getActivity() instanceof FaceProfileDetailActivity) {
                mTargetServerId = ((FaceProfileDetailActivity) getActivity()).getTargetServerId() != null
                        ? ((FaceProfileDetailActivity) getActivity()).getTargetServerId() : "";
                mTargetSubject = ((FaceProfileDetailActivity) getActivity()).getTargetSubject() != null
                        ? ((FaceProfileDetailActivity) getActivity()).getTargetSubject() : "";
            }
            mIVProfile = (ImageView) v.findViewById(R.id.iv_face_profile);
            mTvName = (TextView) v.findViewById(R.id.tv_name);
            mTvGroup = (TextView) v.findViewById(R.id.tv_group);
            mTvProfile = (TextView) v.findViewById(R.id.tv_id);
            mTvDescription = (TextView) v.findViewById(R.id.tv_description);
            mTvCreatedTime = (TextView) v.findViewById(R.id.tv_time);
            mTvHistory = (TextView) v.findViewById(R.id.tv_detected_times);
            mTvFirstDetected = (TextView) v.findViewById(R.id.tv_first_detected_time);
            mTvLastDetected = (TextView) v.findViewById(R.id.tv_last_detected_time);
            mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    doRefresh();
                }
            });
            // Both init and onResume call `doRefresh`, so the queries can be issued more than once
            // while the screen opens.
            doRefresh();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.faceprofile_detail_fragment;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onResume() {
        super.onResume();
        doRefresh();
    }

    protected void doRefresh() {
        // Loading shows in both the swipe spinner and the host's dialog; `onLoadData` hides both
        // when either result arrives, even if the other is still pending.
        showLoadingDialog(true);
        // The history fields go back to 0 and "--" and keep those values unless an activity result
        // with at least one task replaces them.
        mTvHistory.setText(String.format(getString(R.string.detected_d_times), 0));
        mTvFirstDetected.setText("--");
        mTvLastDetected.setText("--");
        if (hasTarget()) {
            // Both requests are in flight together, and their completion order is not fixed.
            mQVRServiceManager.queryFaceProfile(mTargetServerId, mTargetSubject, mFaceProfileID, this);
            mQVRServiceManager.queryFaceProfileActivities(mTargetServerId, mTargetSubject, mFaceProfileID, this);
            return;
        }
        mQVRServiceManager.queryFaceProfile(mFaceProfileID, this);
        mQVRServiceManager.queryFaceProfileActivities(mFaceProfileID, this);
    }

    @Override
    public String getActionBarTitleString() {
        if (mFaceProfile.containsKey("name")) {
            // Once a profile has loaded, the title is the details string, " - ", then the
            // profile's name.
            return String.format("%s - %s", getString(R.string.profile_details), (String) mFaceProfile.get("name"));
        }
        return getString(R.string.profile_details);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    protected void showLoadingDialog(boolean show) {
        // Sets the swipe spinner directly, separately from the host dialog below.
        mSwipeRefreshLayout.setRefreshing(show);
        try {
            if (getActivity() instanceof BaseActionBarActivity) {
                ((BaseActionBarActivity) getActivity()).showLoadingDialog(show, true);
            }
        } catch (Exception e) {
            // Failures from the host's dialog are printed and ignored.
            e.printStackTrace();
        }
    }

    protected void onLoadData() {
        try {
            showLoadingDialog(false);
            // The profile map stays empty until the profile query returns, so an earlier activity
            // result only hides the loading indicator.
            if (mFaceProfile.isEmpty()) {
                return;
            }
            mTvName.setText((String) mFaceProfile.get("name"));
            mTvProfile.setText((String) mFaceProfile.get("key"));
            // If "group" is absent, this cast chain throws, and the catch leaves the fields below
            // unchanged.
            mTvGroup.setText((String) ((Map)mFaceProfile.get("group")).get("name"));
            mTvDescription.setText((String) mFaceProfile.get("description"));
            mTvCreatedTime.setText((String) mFaceProfile.get("create_time"));
            // The title is refreshed here because it depends on the name that just loaded.
            refreshActionBarTitle();
            // Only the first face's face_id is used for the profile picture.
            ArrayList<Map<String, Object>> faces = (ArrayList<Map<String, Object>>) mFaceProfile.get("faces");
            if (faces != null && faces.size() > 0) {
                // An empty target server falls back to the local server.
                mQVRServiceManager.getFaceProfileImageUri(mTargetServerId, mTargetSubject,
                        (String) mFaceProfile.get("profile_id"),
                        (String) faces.get(0).get("face_id"), new SnapshotURLCallback() {
                            @Override
                            public void onGetSnapshotURL(String snapshotURL) {
                                // The returned URL goes through getServerUrlWrapper before Glide
                                // loads it as a circle-cropped bitmap.
                                GlideApp.with(mIVProfile)
                                        .asBitmap()
                                        .circleCrop()
                                        .load(mQVRServiceManager.getServerUrlWrapper(snapshotURL))
                                        .into(mIVProfile);
                            }
                        });
            } else {
                // Cancels any pending Glide load first, so a late image can't replace the empty
                // placeholder.
                GlideApp.with(mIVProfile).clear(mIVProfile);
                mIVProfile.setImageResource(R.drawable.ic_profile_empty);
            }
            if (mFaceProfileActivitiesInfo.containsKey("info") &&
                    mFaceProfileActivitiesInfo.get("info") instanceof Map) {
                if (((Map)mFaceProfileActivitiesInfo.get("info")).containsKey("tasks")) {
                    ArrayList<Map<String, Object>> tasks = (ArrayList<Map<String, Object>>)((Map)mFaceProfileActivitiesInfo.get("info")).get("tasks");
                    // The count comes from "info", but the first and last times come only from the
                    // first task.
                    if (tasks != null && tasks.size() > 0) {
                        mTvHistory.setText(String.format(getString(R.string.detected_d_times),
                                ((Integer) ((Map) mFaceProfileActivitiesInfo.get("info")).get("count")).intValue()));
                        mTvFirstDetected.setText((String) tasks.get(0).get("first"));
                        mTvLastDetected.setText((String) tasks.get(0).get("last"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> qnapRequest) {
        if (qnapRequest instanceof QueryFaceProfileTask) {
            QueryFaceProfileTask task = (QueryFaceProfileTask) qnapRequest;
            // The ID check drops results for a previous profile after `onActivityResult` has
            // switched the ID.
            if (task.getFaceProfileID() != null && task.getFaceProfileID().equals(mFaceProfileID)) {
                mFaceProfile = task.getResult();
                onLoadData();
            }
        } else if (qnapRequest instanceof QueryFaceProfileActivitiesTask) {
            QueryFaceProfileActivitiesTask task = (QueryFaceProfileActivitiesTask) qnapRequest;
            if (task.getFaceProfileID() != null && task.getFaceProfileID().equals(mFaceProfileID)) {
                mFaceProfileActivitiesInfo = task.getResult();
                onLoadData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned intent carrying "faceProfileID" switches the profile shown and reloads,
        // whatever the request and result codes are.
        if (data != null && data.hasExtra("faceProfileID")) {
            mFaceProfileID = data.getStringExtra("faceProfileID");
            doRefresh();
        }
    }
}
