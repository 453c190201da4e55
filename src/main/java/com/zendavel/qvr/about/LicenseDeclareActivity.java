package com.zendavel.qvr.about;

import android.view.View;
import android.view.WindowManager;

import com.lanmetro.base.ui.activity.license.QBU_LicenseMain;

/**
 * License page started from AboutFragment.showLicensePage.
 */
public class LicenseDeclareActivity extends QBU_LicenseMain
{
    /**
     * Initializes the base control components for the activity and lays the
     * window out behind a transparent status bar.
     *
     * @return true if the initialization of the base control was successful, false otherwise.
     */
    @Override
    protected boolean initBaseControl()
    {
        if(!super.initBaseControl())
        {
            return false;
        }
        // The translucent flag is cleared so the transparent status bar colour is applied.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().setStatusBarColor(0x00000000);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return true;
    }

    @Override
    protected int[] getAPPLicenseList()
    {
        // A new array is built on each call, so a caller changing it does not affect later calls.
        return new int[]{3055, 3002, 3032, 3011, 3007, 3061};
    }

    /**
     * Retrieves the list of common module licenses to be displayed.
     *
     * @return An array of integers, where each value is a constant representing a common module license.
     */
    @Override
    protected int[] getCommonModuleList()
    {
        return new int[]{1000, 1002, 1006, 1007, 1008, 1009, 1011, 1012, 1013, 1016, 1019};
    }
}
