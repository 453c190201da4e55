package com.zendavel.qvr.about;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopActivity;
import com.lanmetro.base.wrapper.autotest.QBW_AutoTestLoginFragment;

/**
 * An activity to handle automated testing for the application.
 * It provides the auto-test login fragment and no develop mode fragment.
 */
public class QVRAutoTestActivity extends QBU_DevelopActivity
{
    /**
     * Returns the fragment to be used for the auto-test login screen.
     *
     * @return A new instance of {@link QBW_AutoTestLoginFragment}.
     */
    @Override
    protected Fragment getAutoTestLoginFragment()
    {
        // A new fragment on every call; no instance is kept here.
        return new QBW_AutoTestLoginFragment();
    }

    /**
     * This activity has no develop mode fragment.
     *
     * @return null
     */
    @Override
    protected Fragment getDevelopFragment()
    {
        return null;
    }

    @Override
    protected boolean processBackPressed()
    {
        // Returns false for every back press, as the other activities in this package do.
        return false;
    }
}
