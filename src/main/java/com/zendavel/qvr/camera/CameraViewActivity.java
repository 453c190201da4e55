package com.zendavel.qvr.camera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;

import java.util.ArrayList;

/**
 * The single-view screen that QVRServiceManager.getSingleViewClass() names for app versions below
 * 2.0.0: the live and playback screen, which also remembers the channel it showed for the camera
 * list and lists that channel's events for EventRecyclerViewAdapter.
 */
public class CameraViewActivity extends LivePlaybackActivity {
    /** GUID of the channel this screen last showed; the camera list scrolls to it on return. */
    public static String mFocusChannel = "";

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        boolean result = super.initMainFrameControl(savedInstanceState);
        mFocusChannel = (mChannel != null) ? mChannel.getGUID() : "";
        return result;
    }

    /** Returns the buffered events of the shown channel. */
    public ArrayList<QVREventEntry> getEventList() {
        ArrayList<QVREventEntry> list = new ArrayList<>();
        for (QVREventEntry entry : mQVRServiceManager.getEventList()) {
            if (mChannel != null && mChannel.getGUID().equals(entry.getChannelGUID())) {
                list.add(entry);
            }
        }
        return list;
    }

    /** Opens the event's channel in playback at the event time, as the event log does. */
    public void OnEventClick(QVREventEntry eventInfo, boolean isSubMenuItem) {
        if (eventInfo == null) {
            return;
        }
        eventInfo.setUnRead(false);
        if (mQVRServiceManager.isOverPlayback(eventInfo.GetEventTime())) {
            Toast.makeText(this, R.string.license_warrning, Toast.LENGTH_SHORT).show();
            return;
        }
        QVRChannelEntry channel = mQVRServiceManager.getChannel(eventInfo.getChannelGUID());
        if (channel == null || !channel.isPlaybackAuthentication()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, mQVRServiceManager.getSingleViewClass());
        intent.putExtra("CHANNEL_GUID", channel.getGUID());
        intent.putExtra("PLAYBACK_START_TIME", eventInfo.GetEventTime());
        startActivity(intent);
    }
}
