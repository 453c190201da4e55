/*
 * Shows a grid of cameras for one recording status taken from the "CameraStatus" intent extra,
 * optionally narrowed to one server by the "AutonomyId" extra. The header reads the status label
 * followed by the camera count. The grid's column count comes from LargeScreenMode and is
 * recomputed whenever the configuration changes, so rotation or resizing reflows the grid.
 */
package com.zendavel.qvr.dashboard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraRecyclerViewAdapter;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.Locale;

public class CameraSummaryActivity extends BaseActionBarActivity implements QVRServiceManager.QVRServiceManagerNotifyInterface {

    private RecyclerView mChannelList = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            // A missing intent or extra leaves status 0, which selects the recording label below.
            int cameraStatus = 0;
            if (getIntent() != null) {
                cameraStatus = getIntent().getIntExtra("CameraStatus", 0);
            }
            String autonomyIdFilter = null;
            if (getIntent() != null) {
                autonomyIdFilter = getIntent().getStringExtra("AutonomyId");
            }
            mChannelList = findViewById(R.id.channel_list);
            CameraRecyclerViewAdapter cameraRecyclerViewAdapter = new CameraRecyclerViewAdapter(this, null, cameraStatus);
                // An empty AutonomyId is treated like a missing one, so no server filter is
                // applied.
                if (autonomyIdFilter != null && !autonomyIdFilter.isEmpty()) {
                    cameraRecyclerViewAdapter.setServerFilter(autonomyIdFilter);
                }
            mChannelList.setLayoutManager(new GridLayoutManager(this, LargeScreenMode.cameraGridSpan(this)));
            mChannelList.setAdapter(cameraRecyclerViewAdapter);

            // Fixed size lets RecyclerView skip re-measuring itself when item contents change,
            // which is fine here because the list fills the layout area.
            mChannelList.setHasFixedSize(true);
            mChannelList.setItemAnimator(new DefaultItemAnimator());

            // Status 2 maps to the error label and 1 to not recording; 0 and any other value keep
            // the recording label.
            int title_id = R.string.recording_;
            if (cameraStatus == 2) {
                title_id = R.string.error;
            } else if (cameraStatus == 1) {
                title_id = R.string.not_recording;
            }

            // The count is read from the adapter once at setup, so for status 2 with five cameras
            // the header shows the error string followed by "(5)" and is not refreshed later.
            setActionBarTitle(getString(R.string.overview));
            ((TextView) findViewById(R.id.tvTitle)).setText(String.format(Locale.US, "%s (%d)", getString(title_id), cameraRecyclerViewAdapter.getItemCount()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup is printed and reported to the base class as false.
            return false;
        }
    }

    @Override protected boolean processBackPressed() { return false; }
    @Override protected boolean checkNetworkAvailable() { return true; }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_camera_summary;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list can still be null if setup threw before findViewById, hence the guard.
        if (mChannelList != null) {
            RecyclerView.LayoutManager lm = mChannelList.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).setSpanCount(LargeScreenMode.cameraGridSpan(this));
            }
        }
    }

    @Override
    protected int getListenerFlag() { return 0; }
    @Override
    public void notifyServerUpdate(int status, final Object session, final String serverUniqID) {}
}
