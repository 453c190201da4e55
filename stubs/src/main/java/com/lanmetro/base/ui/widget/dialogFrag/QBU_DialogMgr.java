package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the maker's UI library class QBU_DialogMgr: builds a dialog of a
 * {@link QBU_DialogDef} kind step by step and shows it on the UI thread.
 */
public class QBU_DialogMgr {
    private static final QBU_DialogMgr sInstance = new QBU_DialogMgr();

    public static QBU_DialogMgr getInstance() {
        return sInstance;
    }

    /** Starts a dialog of the given kind for the activity. */
    public DialogBuilder createDialog(Activity activity, int dialogType) {
        return new DialogBuilder(activity, dialogType);
    }

    /** The settings of one dialog; {@link #show()} shows it. */
    public static class DialogBuilder {
        private final Activity mActivity;
        private final int mDialogType;
        private String mTitle = null;
        private String mMessage = null;
        private boolean mCancelable = true;
        private DialogInterface.OnCancelListener mCancelListener = null;
        private int mPositiveBtnStringResId = android.R.string.ok;
        private DialogInterface.OnClickListener mPositiveBtnClickListener = null;
        private boolean mShowPositiveBtn = false;

        DialogBuilder(Activity activity, int dialogType) {
            mActivity = activity;
            mDialogType = dialogType;
        }

        public DialogBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public DialogBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        public DialogBuilder setPositiveBtnStringResId(int resId) {
            mPositiveBtnStringResId = resId;
            return this;
        }

        public DialogBuilder setPositiveBtnClickListener(DialogInterface.OnClickListener listener) {
            mPositiveBtnClickListener = listener;
            return this;
        }

        public DialogBuilder setShowPositiveBtn(boolean show) {
            mShowPositiveBtn = show;
            return this;
        }

        /** Shows the dialog on the UI thread. */
        public void show() {
            QBU_DialogManagerV2.showOnUi(mActivity, () -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(mTitle)
                        .setMessage(mMessage)
                        .setCancelable(mCancelable)
                        .setOnCancelListener(mCancelListener);
                if (mShowPositiveBtn) {
                    builder.setPositiveButton(mPositiveBtnStringResId, mPositiveBtnClickListener);
                }
                return builder.create();
            });
        }
    }
}
