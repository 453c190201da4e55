package com.lanmetro.base.ui.activity.qid;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Stand-in for the maker's UI library class QBU_QidLogin: a toolbar activity that shows the
 * subclass's QID sign-in fragment.
 */
public abstract class QBU_QidLogin extends QBU_Toolbar {

    /** The sign-in page. */
    protected abstract Fragment getQidLoginFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(R.string.qbu_qid_sign_in);
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null || getVisibleFragmentFromMainContainer() == null) {
            replaceFragmentToMainContainer(getQidLoginFragment());
        }
        return true;
    }
}
