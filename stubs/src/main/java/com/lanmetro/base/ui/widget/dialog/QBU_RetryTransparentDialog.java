package com.lanmetro.base.ui.widget.dialog;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Stand-in for the maker's UI library class QBU_RetryTransparentDialog: a transparent dialog that
 * can be dismissed with a tap anywhere when touch-dismiss is on.
 */
public class QBU_RetryTransparentDialog extends QBU_TransparentDialog {
    private boolean mTouchDismiss = false;

    public QBU_RetryTransparentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Whether a tap on the dialog dismisses it. */
    public void setTouchDismiss(boolean touchDismiss) {
        mTouchDismiss = touchDismiss;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchDismiss && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
