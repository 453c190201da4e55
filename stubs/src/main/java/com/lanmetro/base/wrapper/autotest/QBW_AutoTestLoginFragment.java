// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the developer page that runs the maker's automatic login tests (not part of this build)
package com.lanmetro.base.wrapper.autotest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.QBW_NoticeView;

/**
 * Plain stand-in: the developer page that runs the maker's automatic login tests (not part of this build); it shows a short notice.
 */
public class QBW_AutoTestLoginFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return QBW_NoticeView.create(inflater.getContext(), "Automatic login tests are not available.");
    }
}
