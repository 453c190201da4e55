package com.lanmetro.base.ui.activity.debuglog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Stand-in for the maker's UI library class QBU_DevelopActivity: a toolbar activity that shows the
 * subclass's develop page, or its auto-test login page when it has no develop page.
 */
public abstract class QBU_DevelopActivity extends QBU_Toolbar {

    protected abstract Fragment getAutoTestLoginFragment();

    protected abstract Fragment getDevelopFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(R.string.qbu_develop);
        setActionBarDisplayHomeAsUpEnabled(true);
        Fragment page = getDevelopFragment();
        if (page == null) {
            page = getAutoTestLoginFragment();
        }
        if (page != null && (savedInstanceState == null || getVisibleFragmentFromMainContainer() == null)) {
            replaceFragmentToMainContainer(page);
        }
        return true;
    }
}
