package com.zendavel.qvr.about;

import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.about.QBU_AboutWithToolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

/**
 * Hosts AboutFragment and answers the device-detail queries made in
 * AboutFragment.useCustomerPortal, reading them from the launching intent's extras.
 */
public class AboutQVRWithCommActivity extends QBU_AboutWithToolbar implements QBU_INASDetailInfo
{
    /**
     * Initializes the base control components and lays the window out
     * behind a transparent status bar.
     * @return {@code true} if the initialization is successful, {@code false} otherwise.
     */
    @Override
    protected boolean initBaseControl()
    {
        if(!super.initBaseControl())
        {
            return false;
        }
        // The translucent-status flag has to be cleared for the status bar colour set next to take
        // effect. LAYOUT_FULLSCREEN then lets content draw under the status bar.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().setStatusBarColor(0x00000000);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return true;
    }

    @Override
    protected Fragment getAboutFragment()
    {
        return new AboutFragment();
    }

    /**
     * Retrieves the firmware version of the NAS from the intent.
     * This method checks the intent for the "firmware" extra and returns its value.
     * If the intent or the extra is not available, an empty string is returned.
     * @return The firmware version string, or an empty string if not found.
     */
    @Override
    public String getFirmwareVersion()
    {
        // The extra keys here must match the ones the launching code puts.
        // FeekbackWithCommActivity reads the same five keys.
        if ((getIntent() != null) && (getIntent().getStringExtra("firmware") != null))
        {
            return getIntent().getStringExtra("firmware");
        }
        else
        {
            return "";
        }
    }

    /**
     * Retrieves the NAS model from the intent.
     * This method checks the intent for the "nasModel" extra and returns its value.
     * If the intent or the extra is not available, an empty string is returned.
     * @return The NAS model string, or an empty string if not found.
     */
    @Override
    public String getNASModel()
    {
        if ((getIntent() != null) && (getIntent().getStringExtra("nasModel") != null))
        {
            return getIntent().getStringExtra("nasModel");
        }
        else
        {
            return "";
        }
    }

    /**
     * Retrieves the NAS display name from the intent.
     * This method checks the intent for the "nasDisplay" extra and returns its value.
     * If the intent or the extra is not available, an empty string is returned.
     * @return The NAS display name string, or an empty string if not found.
     */
    @Override
    public String getNASDisplay()
    {
        if ((getIntent() != null) && (getIntent().getStringExtra("nasDisplay") != null))
        {
            return getIntent().getStringExtra("nasDisplay");
        }
        else
        {
            return "";
        }
    }

    /**
     * Retrieves the station name from the intent.
     * This method checks the intent for the "stationName" extra and returns its value.
     * If the intent or the extra is not available, an empty string is returned.
     * @return The station name string, or an empty string if not found.
     */
    @Override
    public String getStationName()
    {
        if ((getIntent() != null) && (getIntent().getStringExtra("stationName") != null))
        {
            return getIntent().getStringExtra("stationName");
        }
        else
        {
            return "";
        }
    }

    /**
     * Retrieves the station version from the intent.
     * This method checks the intent for the "stationVersion" extra and returns its value.
     * If the intent or the extra is not available, an empty string is returned.
     * @return The station version string, or an empty string if not found.
     */
    @Override
    public String getStationVersion()
    {
        if ((getIntent() != null) && (getIntent().getStringExtra("stationVersion") != null))
        {
            return getIntent().getStringExtra("stationVersion");
        }
        else
        {
            return "";
        }
    }
}
