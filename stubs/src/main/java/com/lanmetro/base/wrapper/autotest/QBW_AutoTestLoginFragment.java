// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the developer page that runs the maker's automatic login tests (not part of this build)
package com.lanmetro.base.wrapper.autotest;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.fragment.app.Fragment;

/**
 * Plain stand-in: the developer page that runs the maker's automatic login tests (not part of this build); it shows a short notice.
 */
public class QBW_AutoTestLoginFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView notice = new TextView(inflater.getContext());
        notice.setGravity(Gravity.CENTER);
        int pad = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        notice.setPadding(pad, pad, pad, pad);
        notice.setText("Automatic login tests are not available.");
        return notice;
    }
}
