/*
 * Hosts the app's TutorialFragment in the base toolbar tutorial screen and, once base setup
 * succeeds, lays the window behind a transparent status bar.
 */
package com.zendavel.qvr.about;

import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialWithToolbar;

public class TutorialWithCommActivity extends QBU_TutorialWithToolbar
{
    /**
     * Holds the latest fragment from getTutorialFragment and is null until that runs.
     */
    private TutorialFragment tutorialFrag = null;

    @Override
    protected boolean initBaseControl()
    {
        if(!super.initBaseControl())
        {
            return false;
        }
        // Lay the window out behind a transparent status bar.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().setStatusBarColor(0x00000000);
        // Lets content draw under the status bar, which the transparent color shows through.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return true;
    }

    @Override
    protected Fragment getTutorialFragment()
    {
        tutorialFrag = new TutorialFragment();
        return tutorialFrag;
    }
}
