package com.lanmetro.base.ui.widget.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Stand-in for the maker's UI library class QBU_OnSingleClickListener: forwards a click to the
 * wrapped listener, dropping clicks that follow the last one within {@link #MIN_INTERVAL_MS}.
 */
public class QBU_OnSingleClickListener implements View.OnClickListener {
    public static final long MIN_INTERVAL_MS = 600;

    private final View.OnClickListener mListener;
    private long mLastClickTime = 0;

    public QBU_OnSingleClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        if (mListener != null) {
            mListener.onClick(v);
        }
    }
}
