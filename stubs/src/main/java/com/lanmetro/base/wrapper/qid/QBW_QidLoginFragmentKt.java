// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the web sign-in page of the maker's cloud account (not available in this build)
package com.lanmetro.base.wrapper.qid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.QBW_NoticeView;

/**
 * Plain stand-in: the web sign-in page of the maker's cloud account (not available in this build); it shows a short notice.
 */
public class QBW_QidLoginFragmentKt extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return QBW_NoticeView.create(inflater.getContext(), "Cloud account sign-in is not available.");
    }
}
