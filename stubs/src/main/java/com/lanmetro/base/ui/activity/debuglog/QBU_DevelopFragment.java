package com.lanmetro.base.ui.activity.debuglog;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * Stand-in for the maker's UI library class QBU_DevelopFragment: base of the develop (debug log)
 * page; the subclass supplies the layout and its controls.
 */
public abstract class QBU_DevelopFragment extends QBU_BaseFragment {

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_develop);
    }
}
