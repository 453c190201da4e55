package com.lanmetro.base.ui.activity.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Stand-in for the maker's UI library class QBU_AboutWithToolbar: a toolbar activity that shows
 * the subclass's about fragment.
 */
public abstract class QBU_AboutWithToolbar extends QBU_Toolbar {

    /** The about page. */
    protected abstract Fragment getAboutFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(R.string.qbu_about);
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null || getVisibleFragmentFromMainContainer() == null) {
            replaceFragmentToMainContainer(getAboutFragment());
        }
        return true;
    }
}
