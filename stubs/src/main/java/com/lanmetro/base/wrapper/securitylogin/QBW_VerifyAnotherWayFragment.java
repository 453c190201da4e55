// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the page that offers other security-login methods (the station API offers none)
package com.lanmetro.base.wrapper.securitylogin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.QBW_NoticeView;

/**
 * Plain stand-in: the page that offers other security-login methods (the station API offers none); it shows a short notice.
 */
public class QBW_VerifyAnotherWayFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return QBW_NoticeView.create(inflater.getContext(), "No other verification method is available.");
    }
}
