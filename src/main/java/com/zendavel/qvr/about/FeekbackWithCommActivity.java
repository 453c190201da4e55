package com.zendavel.qvr.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_FeedbackEditFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

/**
 * Hosts the feedback editor and supplies device details from intent extras, with "" for any that
 * are missing, in the same way as AboutQVRWithCommActivity.
 */
public class FeekbackWithCommActivity extends QBU_Toolbar implements QBU_INASDetailInfo
{
    protected QBU_FeedbackEditFragment mFeedbackFragment    = null;

    @Override
    protected boolean processBackPressed()
    {
        return false;
    }

    /**
     * Called when the back button is pressed.
     * Calls the superclass implementation, then enables the "Up" button
     * in the action bar.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.setActionBarDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean initBaseControl()
    {
        if(!super.initBaseControl())
        {
            return false;
        }
        // Lay the window out behind a transparent status bar.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A transparent colour only shows once the translucent flag above is cleared. The layout
        // flag lets content extend under the status bar.
        this.getWindow().setStatusBarColor(0x00000000);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return true;
    }

    /**
     * Initializes the control for the main frame of the activity.
     * This method sets up the QBU_FeedbackEditFragment as the main content of the activity.
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     * @return Always true.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Create a new instance of QBU_FeedbackEditFragment
        mFeedbackFragment = new QBU_FeedbackEditFragment();
        mFeedbackFragment.setIsGoToFeedback(false);
        mFeedbackFragment.setIsFromHelpFeedback(false);
        // Replace the content of the main container with the feedback fragment
        replaceFragmentToMainContainer(mFeedbackFragment);
        // Enable the "Up" button in the action bar
        setActionBarDisplayHomeAsUpEnabled(true);
        // Return true to indicate that the initialization was successful
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An exception from the chooser check is only logged, and the activity then stays open.
        try {
            // Check if the feedback fragment exists and if the chooser has been started.
            // If the chooser has been started, finish this activity.
            if (this.mFeedbackFragment != null && this.mFeedbackFragment.isChooserStarted()) {
                this.finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *      allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result closes this activity, whatever requestCode, resultCode or data it carries,
        // and the superclass is not called.
        this.finish();
    }

    @Override
    public String getFirmwareVersion()
    {
        // The keys must match the launcher's extras. A missing intent or extra yields "", never
        // null.
        if ((getIntent() != null) && (getIntent().getStringExtra("firmware") != null))
        {
            return getIntent().getStringExtra("firmware");
        }
        else
        {
            return "";
        }
    }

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
