// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the page that offers other security-login methods (the station API offers none)
package com.lanmetro.base.wrapper.securitylogin;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.fragment.app.Fragment;

/**
 * Plain stand-in: the page that offers other security-login methods (the station API offers none); it shows a short notice.
 */
public class QBW_VerifyAnotherWayFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView notice = new TextView(inflater.getContext());
        notice.setGravity(Gravity.CENTER);
        int pad = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        notice.setPadding(pad, pad, pad, pad);
        notice.setText("No other verification method is available.");
        return notice;
    }
}
