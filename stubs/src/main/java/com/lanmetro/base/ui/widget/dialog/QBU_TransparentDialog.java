package com.lanmetro.base.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Stand-in for the maker's UI library class QBU_TransparentDialog: a dialog with a transparent
 * window, used for the loading and reconnecting overlays.
 */
public class QBU_TransparentDialog extends Dialog {

    public QBU_TransparentDialog(Context context, int themeResId) {
        super(context, themeResId);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Whether a touch outside the content cancels the dialog. */
    public void setDialogCanceledOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }
}
