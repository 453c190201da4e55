package com.lanmetro.base.ui.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Stand-in for the maker's UI library class QBU_TutorialWithToolbar: a toolbar activity that shows
 * the subclass's tutorial fragment.
 */
public abstract class QBU_TutorialWithToolbar extends QBU_Toolbar {

    /** The tutorial pages to show. */
    protected abstract Fragment getTutorialFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        if (savedInstanceState == null || getVisibleFragmentFromMainContainer() == null) {
            replaceFragmentToMainContainer(getTutorialFragment());
        }
        return true;
    }
}
