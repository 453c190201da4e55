/*
 * Stand-in for the maker's helpdesk library (com.zendavel.helpdesk.QHL_CustomerPortal): collects
 * the device details for a support request; the maker's helpdesk portal can't be reached, so
 * start() says so in a toast.
 */
package com.zendavel.helpdesk;

import android.content.Context;
import android.widget.Toast;

import com.lanmetro.debugtools.DebugLog;

public class QHL_CustomerPortal {
    private final int mPosition;
    private String mFirmware = "";
    private String mNasDisplay = "";
    private String mNasModel = "";
    private String mStationName = "";
    private String mStationVersion = "";
    private String mAppVersion = "";

    /** @param position the portal page to open (the menu row that asked for it) */
    public QHL_CustomerPortal(int position) {
        mPosition = position;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public void setNasDisplay(String nasDisplay) {
        mNasDisplay = nasDisplay;
    }

    public void setNasModel(String nasModel) {
        mNasModel = nasModel;
    }

    public void setStationName(String stationName) {
        mStationName = stationName;
    }

    public void setStationVersion(String stationVersion) {
        mStationVersion = stationVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    /** Opens the helpdesk portal; unavailable here. */
    public void start(Context context) {
        DebugLog.log("helpdesk page " + mPosition + " for " + mNasDisplay + "/" + mNasModel + " fw " + mFirmware
                + ", " + mStationName + " " + mStationVersion + ", app " + mAppVersion + ": portal unavailable");
        if (context != null)
            Toast.makeText(context, "Helpdesk portal is not available", Toast.LENGTH_SHORT).show();
    }
}
