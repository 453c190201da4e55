// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the web sign-in page of the maker's cloud account (not available in this build)
package com.lanmetro.base.wrapper.qid;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.fragment.app.Fragment;

/**
 * Plain stand-in: the web sign-in page of the maker's cloud account (not available in this build); it shows a short notice.
 */
public class QBW_QidLoginFragmentKt extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView notice = new TextView(inflater.getContext());
        notice.setGravity(Gravity.CENTER);
        int pad = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        notice.setPadding(pad, pad, pad, pad);
        notice.setText("Cloud account sign-in is not available.");
        return notice;
    }
}
