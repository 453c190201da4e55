// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the page of the maker's software-update service (not available in this build)
package com.lanmetro.base.wrapper.softwareupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.QBW_NoticeView;

/**
 * Plain stand-in: the page of the maker's software-update service (not available in this build); it shows a short notice.
 */
public abstract class QBW_SoftwareUpdateFragment extends QBU_BaseFragment {
    /** The newest version the update service offers. */
    protected abstract String getNewVersion();

    /** Name of the app shown on the page. */
    protected abstract String getApplicationName();

    /** The page is built in code; there is no layout resource. */
    @Override
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return QBW_NoticeView.create(inflater.getContext(), "No update information is available.");
    }
}
